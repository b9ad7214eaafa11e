package com.elvalia.callback;

import com.elvalia.sticker.StickerManager;

/**
 * What the sticker grids report: a sticker picked (its pack folder and file name), an emoji
 * picked (its index), or a pack to be fetched.
 */
public interface StickerCallback {
	void onStickerPathChanged(String url, String name);

	void onStickerIndexChanged(int index);

	void onStickerPackChanged(StickerManager type);
}
