/*
 * Feeds a ViewPager with image pages built from a flat item list, where each page shows one, two
 * or three images depending on layoutMode. The constructor deals the items by index into up to
 * three parallel lists, and the number of pages is the size of primaryItems. With more than one
 * page, the pager count becomes Integer.MAX_VALUE and every position is taken modulo that size, so
 * paging wraps around. Each image view carries its item as its tag and is handed to a
 * SliderItemListener to bind, recycle or handle clicks. Later lookups find images on a page by
 * that tag.
 */
package CalleLin;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.callback.ImageRecycleListener;
import com.ralrevik.customview.GifView;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.SliderData;
import com.ralrevik.playe.R;

import java.util.ArrayList;

public class SliderPagerAdapter extends PagerAdapter implements View.OnClickListener {
	public interface SliderItemListener {
		public void onImageBind(GifView imgRoot, boolean imgDivBind, int displayMode);

		public void onImageRecycle(GifView imgRoot);

		public void onItemClick(View itemView);
	}

	/**
	 * Holds getCount() as of the last notifyDataSetChanged; getItemPosition counts it down.
	 */
	private int cachedCount = 0;
	private SliderItemListener listener = null;// 回调
	private ArrayList<Object> sourceItems = null;
	private LayoutInflater inflater = null;
	private int layoutMode = 0;
	private int displayMode = 0;
	/**
	 * Page p shows primaryItems[p] on the left, with secondaryItems[p] and tertiaryItems[p] in the
	 * other slots when they exist.
	 */
	private ArrayList<Object> primaryItems = new ArrayList<Object>();
	private ArrayList<Object> secondaryItems = new ArrayList<Object>();
	private ArrayList<Object> tertiaryItems = new ArrayList<Object>();
	/**
	 * When true, getCount returns Integer.MAX_VALUE instead of the page count.
	 */
	private boolean looping = true;
	Context context;
	/**
	 * Invoked when a GifView reports being recycled; binds it again so that onImageBind receives
	 * true as its second argument.
	 */
	private ImageRecycleListener recycleCallback = new ImageRecycleListener() {

		@Override
		public void onRecycled(View v) {
			bindRecycle((GifView) v, true);
		}
	};

	/**
	 * 展示模式
	 * 
	 * @param layoutMode
	 *            1 2 3 <br/>
	 *            1-- 单个展示 <br/>
	 *            2-- 成对展示 <br/>
	 *            3-- 三个展示
	 * @param displayMode
	 *            单个展示时的图片比例 (宽 X 高)<br/>
	 *            1 -- 960 X 1143 <br/>
	 *            3 -- 960 X 360<br/>
	 *            4 -- 10 X 9<br/>
	 */
	public SliderPagerAdapter(Context context, ArrayList<Object> items,
			SliderItemListener listener, int layoutMode, int displayMode) {
		this.sourceItems = items;
		this.listener = listener;
		this.inflater = LayoutInflater.from(context);
		this.layoutMode = layoutMode;
		this.displayMode = displayMode;
		this.context = context;

		// Looping is on only when there is more than one page: more than one item in mode 1, more
		// than two in mode 2, more than three in mode 3. Any other layoutMode leaves all three
		// lists empty.
		if (layoutMode == 1) {
			if (items != null && items.size() > 1) {
				looping = true;
			} else {
				looping = false;
			}
			for (int i = 0; items != null && i < items.size(); i++) {
				primaryItems.add(items.get(i));
			}
		} else if (layoutMode == 2) {
			if (items != null && items.size() > 2) {
				looping = true;
			} else {
				looping = false;
			}

			// Example: five items in mode 2 give primary [0, 2, 4] and secondary [1, 3], so three
			// pages, the last one without a right item.
			for (int i = 0; items != null && i < items.size(); i++) {
				if (i % 2 == 0)
					primaryItems.add(items.get(i));
				else
					secondaryItems.add(items.get(i));
			}
		} else if (layoutMode == 3) {
			if (items != null && items.size() > 3) {
				looping = true;
			} else {
				looping = false;
			}
			// Example: seven items in mode 3 give primary [0, 3, 6], secondary [1, 4] and tertiary
			// [2, 5], so three pages.
			for (int i = 0; items != null && i < items.size(); i++) {
				if (i % 3 == 0)
					primaryItems.add(items.get(i));
				else if (i % 3 == 1)
					secondaryItems.add(items.get(i));
				else
					tertiaryItems.add(items.get(i));
			}
		}
	}

	@Override
	public int getCount() {
		if (looping) {
			return Integer.MAX_VALUE;
		} else {
			return primaryItems != null ? primaryItems.size() : 0;
		}
	}

	@Override
	public void notifyDataSetChanged() {
		cachedCount = getCount();
		super.notifyDataSetChanged();
	}

	@Override
	public int getItemPosition(Object object) {
		// After a refresh while looping, cachedCount starts at Integer.MAX_VALUE, so each call
		// returns POSITION_NONE and the pager drops and rebuilds its pages. Without looping, or
		// before the first notifyDataSetChanged, cachedCount is zero and the default PagerAdapter
		// answer is used.
		if ((looping) && (cachedCount > 0)) {
			cachedCount--;

			return POSITION_NONE;
		} else {
			return super.getItemPosition(object);
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {

		if (primaryItems == null || primaryItems.size() == 0)
			return;

		// While looping, the raw pager position can be anything below Integer.MAX_VALUE; the
		// remainder maps it onto a real page.
		position = position % primaryItems.size();
		View pageView = (View) object;
		// Each image is tagged again with an item of this page before onImageRecycle, so the
		// listener receives every view with an item in its tag.
		if (layoutMode == 1) {
			GifView leftImage = (GifView) pageView.findViewById(R.id.left_img);
			leftImage.setTag(primaryItems.get(position));
			if (listener != null) {
				listener.onImageRecycle(leftImage);
			}
		} else if (layoutMode == 2) {
			GifView leftImage = (GifView) pageView.findViewById(R.id.left_img);
			GifView rightImage = (GifView) pageView.findViewById(R.id.right_img);
			leftImage.setTag(primaryItems.get(position));
			if (secondaryItems.size() > position)
				rightImage.setTag(secondaryItems.get(position));
			else
				rightImage.setTag(primaryItems.get(position));
			if (listener != null) {
				listener.onImageRecycle(leftImage);
				listener.onImageRecycle(rightImage);
			}
		} else if (layoutMode == 3) {
			GifView leftImage = (GifView) pageView.findViewById(R.id.left_img);
			GifView rightImage = (GifView) pageView.findViewById(R.id.right_img);
			GifView centerImage = (GifView) pageView.findViewById(R.id.center_img);

			// Visibility is reset first; slots without an item of their own are then hidden and
			// tagged with the page's primary item.
			rightImage.setVisibility(View.VISIBLE);
			centerImage.setVisibility(View.VISIBLE);

			leftImage.setTag(primaryItems.get(position));
			if (position < secondaryItems.size()) {
				centerImage.setTag(secondaryItems.get(position));

				if (position < tertiaryItems.size())
					rightImage.setTag(tertiaryItems.get(position));
				else {
					rightImage.setTag(primaryItems.get(position));
					rightImage.setVisibility(View.GONE);
				}
			} else {
				centerImage.setTag(primaryItems.get(position));
				rightImage.setTag(primaryItems.get(position));
				centerImage.setVisibility(View.GONE);
				rightImage.setVisibility(View.GONE);
			}
			if (listener != null) {
				listener.onImageRecycle(leftImage);
				listener.onImageRecycle(rightImage);
				listener.onImageRecycle(centerImage);
			}
		}
		container.removeView(pageView);
	}

	View currentView;

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (primaryItems == null || primaryItems.size() == 0)
			return null;

		// 页面标记保存未取模的位置
		int rawPosition = position;
		position = position % primaryItems.size();
		// Inflated without a parent and added to the container here, since a PagerAdapter's
		// instantiateItem must add its own page view.
		View pageView = inflater.inflate(R.layout.layout_image, null);
		currentView = pageView;
		container.addView(pageView);
		pageView.setTag(rawPosition);
		ImageView divImg = (ImageView) pageView.findViewById(R.id.divider_img);
		GifView leftImage = (GifView) pageView.findViewById(R.id.left_img);
		// All three images get setDestory(false) whatever the layout mode, before any binding.
		leftImage.setDestory(false);
		GifView rightImage = (GifView) pageView.findViewById(R.id.right_img);
		rightImage.setDestory(false);
		GifView centerImage = (GifView) pageView.findViewById(R.id.center_img);
		centerImage.setDestory(false);
		if (layoutMode == 1) {
			switch (displayMode) {
			case 1:
				ViewGroup.LayoutParams params1 = leftImage.getLayoutParams();
				// Heights scale with the screen width, multiplying before dividing to keep integer
				// precision: a width of 1080 gives 1080 * 1143 / 960 = 1285 here, 405 for mode 3
				// and 972 for mode 4.
				params1.height = MainPageActivity.screenWidth * 1143 / 960;
				params1.width = MainPageActivity.screenWidth;
				leftImage.setLayoutParams(params1);
				leftImage.setTag(primaryItems.get(position));
				break;
			case 3:
				ViewGroup.LayoutParams params3 = leftImage.getLayoutParams();
				params3.height = MainPageActivity.screenWidth * 360 / 960;
				params3.width = MainPageActivity.screenWidth;
				leftImage.setLayoutParams(params3);
				leftImage.setTag(primaryItems.get(position));
				break;
			case 4:
				ViewGroup.LayoutParams params4 = leftImage.getLayoutParams();
				params4.height = MainPageActivity.screenWidth * 9 / 10;
				params4.width = MainPageActivity.screenWidth;
				leftImage.setLayoutParams(params4);
				leftImage.setTag(primaryItems.get(position));

				if (((MediaData) primaryItems.get(position)).isVideo) {
				}

				break;

			default:
				break;
			}
			bindRecycle(leftImage, false);
		} else if (layoutMode == 2) {
			divImg.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams leftParams = leftImage.getLayoutParams();
			// Each image is half the screen wide; with a width of 1080 the height is 1080 * 360 /
			// 477 / 2 = 407 and the width is 540.
			leftParams.height = MainPageActivity.screenWidth * 360 / 477 / 2;
			leftParams.width = MainPageActivity.screenWidth / 2;
			leftImage.setLayoutParams(leftParams);
			rightImage.setVisibility(View.VISIBLE);
			ViewGroup.LayoutParams rightParams = rightImage.getLayoutParams();
			rightParams.height = MainPageActivity.screenWidth * 360 / 477 / 2;
			rightParams.width = MainPageActivity.screenWidth / 2;
			rightImage.setLayoutParams(rightParams);

			leftImage.setTag(primaryItems.get(position));
			if (position < secondaryItems.size()) {
				rightImage.setTag(secondaryItems.get(position));
				bindRecycle(leftImage, false);
				bindRecycle(rightImage, false);
			} else {
				bindRecycle(leftImage, false);
			}
		} else if (layoutMode == 3) {
			rightImage.setVisibility(View.VISIBLE);
			centerImage.setVisibility(View.VISIBLE);

			leftImage.setTag(primaryItems.get(position));
			if (position < secondaryItems.size()) {
				centerImage.setTag(secondaryItems.get(position));
				if (position < tertiaryItems.size())
					rightImage.setTag(tertiaryItems.get(position));
				else {
					// A short last page shows the last three items instead. Example: eight items
					// give primary [0, 3, 6], secondary [1, 4, 7] and tertiary [2, 5], so page 2
					// shows items 5, 6 and 7.
					if (position > 0) {
						rightImage.setTag(secondaryItems.get(position));
						centerImage.setTag(primaryItems.get(position));
						leftImage.setTag(tertiaryItems.get(position - 1));
					}
				}
			} else {
				// Example: seven items give page 2 the tags secondary[1], tertiary[1] and
				// primary[2], which are items 4, 5 and 6; at position 0 only the left image is
				// tagged.
				if (position > 0) {
					leftImage.setTag(secondaryItems.get(position - 1));
					centerImage.setTag(tertiaryItems.get(position - 1));
					rightImage.setTag(primaryItems.get(position));
				}
			}

			bindRecycle(leftImage, false);
			bindRecycle(rightImage, false);
			bindRecycle(centerImage, false);
		}

		switch (0) {
		case 1:
		case 2:
		case 3:
		case 4:
			divImg.setVisibility(View.GONE);
			break;

		default:
			break;
		}

		return pageView;
	}

	/**
	 * Connects an image to the adapter's recycle callback and click handler, then passes it to
	 * onImageBind with the adapter's displayMode.
	 */
	private void bindRecycle(GifView image, boolean isRecycle) {
		image.setRecycleCb(recycleCallback);
		image.setOnClickListener(this);

		if (listener != null) {
			listener.onImageBind(image, isRecycle, displayMode);
		}
	}

	@Override
	public void onClick(View v) {
		if (listener != null) {
			listener.onItemClick(v);
		}
	}

	/**
	 * Calls setDisplaying(false) and invalidate on whichever of the three image views exist in the
	 * given page; a null page does nothing.
	 */
	public void stopDisplaying(View parentView) {
		if (parentView != null) {

			GifView iView = (GifView) parentView.findViewById(R.id.left_img);
			if (iView != null) {
				iView.setDisplaying(false);
				iView.invalidate();
			}
			GifView rView = (GifView) parentView.findViewById(R.id.right_img);
			if (rView != null) {
				rView.setDisplaying(false);
				rView.invalidate();
			}
			GifView cView = (GifView) parentView.findViewById(R.id.center_img);
			if (cView != null) {

				cView.setDisplaying(false);
				cView.invalidate();
			}
		}
	}

	/**
	 * Returns the view's tag only when it is a SliderData; any other tag, including null, gives
	 * null.
	 */
	public SliderData getSlider(View v) {
		SliderData sData = null;
		Object oTag = v.getTag();
		if (oTag instanceof SliderData) {
			sData = (SliderData) oTag;
		}
		return sData;
	}

	/**
	 * Checks the left, right and center images in that order and returns the first whose
	 * SliderData tag has the given slider_id, or null if none matches or parentView is null.
	 */
	public GifView findSliderView(View parentView, int sliderID) {
		GifView targetView = null;
		if (parentView != null) {

			GifView iView = (GifView) parentView.findViewById(R.id.left_img);
			if (iView != null) {
				SliderData sData = getSlider(iView);
				if (sData != null && sData.slider_id == sliderID) {
					targetView = iView;
					return targetView;
				}
			}
			GifView rView = (GifView) parentView.findViewById(R.id.right_img);
			if (rView != null) {
				SliderData sData = getSlider(rView);
				if (sData != null && sData.slider_id == sliderID) {
					targetView = rView;
					return targetView;
				}
			}
			GifView cView = (GifView) parentView.findViewById(R.id.center_img);
			if (cView != null) {
				SliderData sData = getSlider(cView);
				if (sData != null && sData.slider_id == sliderID) {
					targetView = cView;
					return targetView;
				}
			}
			targetView = null;
		}

		return targetView;
	}

}
