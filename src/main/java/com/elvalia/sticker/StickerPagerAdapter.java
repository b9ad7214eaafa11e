/*
 * Feeds a ViewPager with sticker grids over a large virtual count, so positions wrap around the
 * page list by modulo and the user can swipe a long way in either direction. Page index 0 gets an
 * EmojiAdapter grid and every other index a StickerItemAdapter for that StickerPage; all grids
 * share one bitmap LruCache that recycles what it evicts. Grid taps become StickerCallback calls.
 * setPages must be called when the page list changes so the cached count is recomputed.
 */
package com.elvalia.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.ralrevik.playe.R;
import com.elvalia.callback.StickerCallback;
import com.elvalia.chat.EmojiAdapter;
import com.elvalia.mechat.CommonUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StickerPagerAdapter extends PagerAdapter {
	StickerCallback listener = null;
	List<StickerPage> pages = null;
	Map<Integer, Object> viewCache = new HashMap<Integer, Object>();
	private int cachedCount = 0;
	private LayoutInflater inflater;
	private LruCache<String, Bitmap> bitmapCache;

	public StickerPagerAdapter(Context ctx, List<StickerPage> data,
			StickerCallback listener) {
		this.pages = data;
		inflater = LayoutInflater.from(ctx);
		this.listener = listener;
		if (bitmapCache == null) {
			// The cache budget is a sixth of CommonUtils.getMaxMemory(), measured in whatever
			// units CommonUtils.getBitmapSize returns per entry.
			int maxSize = (int) CommonUtils.getMaxMemory() / 6;
			CommonUtils.logDebug("StickerTypeAdpter getLruCache: create Cache Max size ="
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
					return CommonUtils.getBitmapSize(value);
				}

				// recycles evicted bitmaps and asks for a GC every few evictions
				protected void recycleEvicted(boolean evicted, String key,
						Bitmap oldValue, Bitmap newValue) {
					// Only true evictions, which include evictAll, recycle the bitmap; when a put
					// replaces a key or remove is called, evicted is false and nothing happens.
					// The post-increment test first passes with the counter at 21, so System.gc
					// runs on every 22nd eviction.
					if (evicted) {
						if (oldValue != null && !oldValue.isRecycled()) {
							oldValue.recycle();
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

	void setPages(List<StickerPage> pages2) {
		// The count must be reset before notifyDataSetChanged so the pager's next getCount is
		// based on the new page total.
		this.cachedCount = 0;
		this.pages = pages2;
		this.notifyDataSetChanged();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		// Needs a non-empty page list; getCount returns 0 when there are none, so the pager has no
		// position to request.
		final int index = position % this.getPageCount();
		Object obj = viewCache.get(index);
		if (obj == null) {
			final View view = inflater
					.inflate(R.layout.mechat_sticker_grid, null);
			GridView gridView = (GridView) view.findViewById(R.id.gvEmoji);
			if (index == 0) {
				gridView.setAdapter(new EmojiAdapter(container.getContext(),
						bitmapCache));
			} else {
				StickerPage pageinfo = pages.get(index);
				gridView.setAdapter(new StickerItemAdapter(view.getContext(),
						pageinfo, null, bitmapCache));
			}
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int pos, long id) {
					if (listener != null) {
						// The emoji grid reports the tapped position itself; sticker grids report
						// the pack folder and the name of the item at startIndex + pos, e.g. pos 3
						// on the page with pageIndex 1 is item 21.
						if (index == 0) {
							listener.onStickerIndexChanged(pos);
						} else {
							StickerPage pageInfo = pages.get(index);
							StickerManager category = pageInfo.category;
							Sticker sticker = category.items.get(pageInfo
									.getStartIndex() + pos);
							listener.onStickerPathChanged(category.folder,
									sticker.name);
						}
					}
				};
			});
			obj = view;
		}
		container.addView((View) obj);
		return obj;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object view) {
		// The grid's adapter is detached as the page leaves; instantiateItem sets a new adapter
		// when it inflates the page again.
		container.removeView((View) view);
		final GridView gridView = (GridView) ((View) view)
				.findViewById(R.id.gvEmoji);
		gridView.setAdapter(null);
	}

	public int getCenterPosition() {
		// Half the virtual count leaves about as many pages to the left as to the right.
		int position = this.getCount() / 2;
		// Rounded down to a multiple of the page count so that it lands on page 0. With 7 pages:
		// 9994 / 2 = 4997, and 4997 - 6 = 4991. With no pages it is 0.
		if (this.getPageCount() == 0) {
			return 0;
		}
		return position - position % this.pages.size();
	}

	public int getPageCount() {
		if (this.pages != null) {
			return this.pages.size();
		}
		return 0;
	}

	// a large virtual count lets the pager scroll around in circles
	@Override
	public int getCount() {
		// Computed once and kept until setPages. With 7 pages: 10000 - 1000 % 7 = 9994. With no
		// pages the count is 0.
		if (this.getPageCount() == 0) {
			return 0;
		}
		if (this.cachedCount == 0) {
			this.cachedCount = (10000 - 1000 % this.getPageCount());
		}
		return this.cachedCount;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the page view itself as its key object, so identity is the
		// match.
		return view == (View) object;
	}

	public void clearBitmapCache() {
		// evictAll reports each entry as evicted, so every cached bitmap is recycled, including
		// those the grids share.
		if (bitmapCache != null && bitmapCache.size() >= 1) {
			bitmapCache.evictAll();
		}
	}
}
