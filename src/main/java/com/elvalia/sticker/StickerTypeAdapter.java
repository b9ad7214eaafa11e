/*
 * Backs the strip of pack icons: position 0 shows a smile icon decoded from resources, and every
 * other position shows the icon of the StickerManager at that index. Icons come from a private
 * LruCache keyed by StickerImageStore.getIconKey and are loaded through StickerManager.loadIcon on
 * a miss; when no icon can be loaded, the listener is asked for that pack. selectedIndex, set
 * directly or by selectType, decides which cell gets the highlight color, and callers must call
 * notifyDataSetChanged afterwards.
 */
package com.elvalia.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrevik.playe.R;
import com.elvalia.store.StickerImageStore;
import com.elvalia.mechat.CommonUtils;

import java.util.ArrayList;

public class StickerTypeAdapter extends BaseAdapter {
	private ArrayList<StickerManager> types;
	private LayoutInflater inflater;
	private LruCache<String, Bitmap> bitmapCache;
	private StickerTypeListener listener = null;
	float density;
	private int selectedIndex = 0;
	int selectedColor = 0;
	int transparentColor = 0;

	public StickerTypeAdapter(Context ctx, ArrayList<StickerManager> lst,
			StickerTypeListener listener) {
		this.listener = listener;
		inflater = LayoutInflater.from(ctx);
		this.types = lst;
		density = ctx.getResources().getDisplayMetrics().density;
		if (ctx != null) {
			selectedColor = ctx.getResources().getColor(R.color.COLOR_BACKGROUND);
			transparentColor = ctx.getResources().getColor(
					android.R.color.transparent);
		}
		if (bitmapCache == null) {
			// 1024 * 100 * 128 = 13,107,200, in the units CommonUtils.getBitmapSize returns.
			int maxSize = 1024 * 100 * 128;
			CommonUtils
					.logDebug("StickerTypeAdptergetLruCache: create Cache Max size ="
							+ maxSize);
			bitmapCache = new LruCache<String, Bitmap>(maxSize) {

				private int evictCount = 0;

				@Override
				protected void entryRemoved(boolean evicted, String key,
						Bitmap oldValue, Bitmap newValue) {
					recycleEvicted(evicted, key, oldValue, newValue);
				}

				@Override
				protected int sizeOf(String key, Bitmap value) {

					return sizeOfEntry(key, value);
				}

				protected int sizeOfEntry(String key, Bitmap value) {
					final int size = CommonUtils.getBitmapSize(value);
					return size;
				}

				protected void recycleEvicted(boolean evicted, String key,
						Bitmap oldValue, Bitmap newValue) {
					// As in the pager's cache, only evictions, including evictAll, recycle the
					// bitmap, and System.gc runs on every 22nd eviction because the post-increment
					// test first passes with the counter at 21.
					if (evicted) {
						if (oldValue != null) {
							if (!oldValue.isRecycled()) {
								oldValue.recycle();
							}
						}
						if (evictCount++ > 20) {
							evictCount = 0;
							System.gc();
						}
					}
				}
			};
		}
	}

	/**
	 * Packs are matched by equal modifiedTime and the first match wins; with no match the
	 * selection stays as it was. category must be non-null.
	 */
	public void selectType(StickerManager category) {
		if (types != null) {
			for (int i = 0; i < types.size(); i++) {
				StickerManager cat = types.get(i);
				if (category.modifiedTime == cat.modifiedTime) {
					this.setSelectedIndex(i);
					break;
				}
			}
		}
	}

	public void setSelectedIndex(int index) {
		this.selectedIndex = index;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (types != null) {
			// The count equals the size of the type list, which includes the placeholder
			// StickerPanel puts at index 0; a null list gives 0.
			return 0 + types.size();
		}
		return count;
	}

	public StickerManager getType(int position) {
		return types.get(position);
	}

	@Override
	public Object getItem(int position) {
		return getType(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void putBitmap(String key, Bitmap bmp) {
		if (getBitmap(key) == null) {
			bitmapCache.put(key, bmp);
		}
	}

	public Bitmap getBitmap(String key) {
		return bitmapCache.get(key);
	}

	public void setTypes(ArrayList<StickerManager> lst) {
		// Callers pass the list rebuilt by StickerPanel.loadStickers; the adapter keeps that
		// reference rather than a copy.
		this.types = lst;
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.mechat_sticker_type_item,
					parent, false);
		}
		ImageView imgvIcon = (ImageView) convertView
				.findViewById(R.id.imgStickerIcon);
		LinearLayout select = (LinearLayout) convertView
				.findViewById(R.id.selectBG);
		// Each cell sets its background in both cases, since a recycled view may carry the
		// previous highlight.
		if (index == this.selectedIndex) {
			select.setBackgroundColor(selectedColor);

		} else {
			select.setBackgroundColor(transparentColor);
		}
		Bitmap bmp = null;
		if (index == 0) {
			// Decoded on each call, without going through the cache.
			bmp = BitmapFactory.decodeResource(convertView.getContext()
					.getResources(),
					R.drawable.btn_chat_smile);
		} else if (index == this.types.size() + 1) {
			bmp = BitmapFactory.decodeResource(convertView.getContext()
					.getResources(),
					R.drawable.hbtn_add);
		} else {
			// Index 0 of types is the emoji placeholder handled above, so this branch serves
			// indices 1 and up.
			StickerManager type = this.types.get(index);
			String k = StickerImageStore.getIconKey(type);
			bmp = getBitmap(k);

			if (bmp == null) {
				StickerImageStore.getIconKey(type);
				bmp = StickerManager.loadIcon(type);
				if (bmp != null) {
					putBitmap(k, bmp);
				} else {
					// A missing icon triggers onTypeRequested on every bind of that cell until
					// loading succeeds; StickerPanel forwards it as onStickerPackChanged.
					if (listener != null) {
						listener.onTypeRequested(type);
					}
				}
			}
		}
		if (bmp != null) {
			imgvIcon.setImageBitmap(bmp);
		} else {
			imgvIcon.setImageDrawable(null);
		}
		return convertView;
	}

	public interface StickerTypeListener {
		void onTypeRequested(StickerManager type);
	}

	View.OnTouchListener touchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Marks a tagged view as pressed on a finger lift; returning false lets the view still
			// handle the event itself.
			if (event.getAction() == MotionEvent.ACTION_UP
					&& v.getTag() != null) {
				v.setPressed(true);
			}
			return false;
		}
	};

	public void clearCache() {
		if (bitmapCache == null) {
			CommonUtils.logDebug("StickerType mMemoryCache is null");
			return;
		}
		// An empty cache is only logged; otherwise evictAll reports each entry as evicted, so
		// every cached icon is recycled.
		if (bitmapCache.size() < 1) {
			CommonUtils.logDebug("StickerType removeAllBmp mMemoryCache null");
			return;
		}
		bitmapCache.evictAll();
	}
}
