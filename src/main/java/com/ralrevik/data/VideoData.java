package com.ralrevik.data;

import com.google.a.a.c_2;

/**
 * One video entry. sort_order is stored as given and is not applied anywhere in this class.
 */
public class VideoData {
	
	@c_2(a = "id")
    public int id;
	
    @c_2(a = "img_path")
    public String img_path;
	
    @c_2(a = "sort_order")
    public int sort_order;

	@c_2(a = "thumbnail_image")
	public String thumbnail_image;

	@c_2(a = "video_url")
	public String video_url;

	@c_2(a = "youtube_key")
	public String youtube_key;
}
