/*
 * One video entry bound by Gson: id, sort order, image and thumbnail paths, a video URL and a
 * YouTube key.
 */
package com.ralrevik.data;

import com.google.gson.annotations.SerializedName;

public class VideoData {
	
	@SerializedName("id")
    public int id;
	
    @SerializedName("img_path")
    public String img_path;
	
    @SerializedName("sort_order")
    public int sort_order;

	@SerializedName("thumbnail_image")
	public String thumbnail_image;

	@SerializedName("video_url")
	public String video_url;

	@SerializedName("youtube_key")
	public String youtube_key;
}
