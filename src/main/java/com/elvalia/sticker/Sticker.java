package com.elvalia.sticker;

public class Sticker {

	public String name;
	/**
	 * Used as the bitmap cache key: the name followed by StickerManager.thumbFolder.
	 */
	public String getFileName() {
		return name + StickerManager.thumbFolder;
	}
}
