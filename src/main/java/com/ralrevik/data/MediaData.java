/*
 * Holds one gallery entry, image or video, with its paths, URL, name, product id and featured
 * flag.
 */
package com.ralrevik.data;

public class MediaData {
	public ImageData imageData;
	public String img_path;
	public String img_url;
	public String img_name;
	public Boolean isVideo;
	public int product_id;
	public VideoData videoData;
	public Boolean isFeatured;
}
