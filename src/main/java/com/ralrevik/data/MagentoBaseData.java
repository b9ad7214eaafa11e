/*
 * Generic response envelope: Gson fills data with a payload of type T, plus a numeric code and a
 * message.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

public class MagentoBaseData<T> {
	@SerializedName("data") public T data;
    @SerializedName("code") public int code;
    @SerializedName("message") public String message;
}
