/*
 * Gson model for one product gallery image: file, label, position and disabled flag, their
 * _default counterparts, the owning product id and an image path.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

public class ImageData {

    @SerializedName("value_id") public int value_id;
    @SerializedName("file") public String file;
    @SerializedName("label") public String label;
    @SerializedName("position") public int position;
    /**
     * disabled and disabled_default are ints, not booleans, so the JSON must carry numbers for
     * them.
     */
    @SerializedName("disabled") public int disabled;
    @SerializedName("label_default") public String label_default;
    @SerializedName("position_default") public int position_default;
    @SerializedName("disabled_default") public int disabled_default;
    @SerializedName("product_id") public int product_id;
    @SerializedName("img_path") public String img_path;

}
