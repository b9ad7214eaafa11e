package com.elvalia.store;

import com.elvalia.sticker.StickerManager;

public class StickerImageStore {
	/**
	 * The bitmap cache key of a pack's icon: its folder and icon file, since packs may name their
	 * icons alike. For folder "7" and icon "icon.png" it is "7/icon.png".
	 */
	public static String getIconKey(StickerManager type) {
		return type.folder + "/" + type.iconKey;
	}
}
