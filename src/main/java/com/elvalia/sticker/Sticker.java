package com.elvalia.sticker;

public class Sticker {

	public String name;
	/**
	 * The name followed by StickerManager.thumbFolder; with the pack folder, the bitmap cache key.
	 */
	public String getFileName() {
		return name + StickerManager.thumbFolder;
	}
}
