/*
 * Fills one sticker grid page: each cell maps its position through the StickerPage to an item of
 * the pack's list. Its bitmap comes from a cache passed in from outside, keyed by pack folder and
 * file name. On a miss getView loads the bitmap through StickerManager, trying the three-argument
 * loadBitmap first and the two-argument one if that gives null, and caches any result. Cells with
 * no bitmap are cleared so a recycled view does not keep an old image.
 */
package com.elvalia.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.ralrevik.playe.R;
import com.elvalia.callback.StickerCallback;

import java.util.ArrayList;

public class StickerItemAdapter extends BaseAdapter {

	private ArrayList<Sticker> stickers;
	private LayoutInflater inflater;
	private LruCache<String, Bitmap> cache;
	private StickerPage page = null;
	private StickerCallback listener = null;

	public StickerItemAdapter(Context context, StickerPage page,
			StickerCallback listener, LruCache<String, Bitmap> cache) {
		inflater = LayoutInflater.from(context);
		this.page = page;
		this.listener = listener;
		this.stickers = page.category.items;
		this.cache = cache;
	}

	@Override
	public int getCount() {
		// stickers is the pack list captured at construction; when it is null the grid is empty,
		// otherwise the count is this page's slice, at most StickerPage.itemsPerPage, e.g. page 2
		// with index 5 shows item 41.
		if (stickers == null) {
			return 0;
		}
		return page.getItemCount();
	}

	public Sticker getSticker(int index) {
		return page.getSticker(index);
	}

	@Override
	public Object getItem(int index) {
		return getSticker(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * An entry already stored under the key is kept, not replaced.
	 */
	public void putBitmap(String key, Bitmap bmp) {
		if (getBitmap(key) == null) {
			cache.put(key, bmp);
		}
	}

	public Bitmap getBitmap(String key) {
		return cache.get(key);
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mechat_sticker_item, parent,
					false);
		}
		ImageView imgvFace = (ImageView) convertView
				.findViewById(R.id.imgvFace);
		Sticker sticker = getSticker(index);
		// The cache is shared by every pack's grid, so the key names the pack's folder too.
		String key = page.category.folder + "/" + sticker.getFileName();
		Bitmap bitmap = getBitmap(key);
		if (bitmap == null) {
			bitmap = StickerManager.loadBitmap(page.category, sticker, true);
			if (bitmap == null) {
				bitmap = StickerManager.loadBitmap(page.category, sticker);
			}
			if (bitmap != null) {
				putBitmap(key, bitmap);
			}
		}

		if (bitmap != null) {
			imgvFace.setImageBitmap(bitmap);
		} else {
			imgvFace.setImageDrawable(null);
		}

		return convertView;
	}
}
