/*
 * Gson model for a gallery: an array of images and an array of string values.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

public class MediaGalleryData {
	@SerializedName("images") public ImageData[] images;
	@SerializedName("values") public String[] values;
}
