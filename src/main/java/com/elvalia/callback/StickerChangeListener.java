package com.elvalia.callback;

/**
 * The listener of a whole StickerPanel: the grid callbacks, and the pack requests of the category
 * strip.
 */
public interface StickerChangeListener extends StickerCallback {
}
