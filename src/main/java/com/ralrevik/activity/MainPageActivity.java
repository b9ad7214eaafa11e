package com.ralrevik.activity;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralrevik.customview.GifView;
import com.ralrevik.data.ProductListData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.data.SliderData;
import com.ralrevik.data.SliderListData;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.ProductLoader;
import com.ralrevik.playe.R;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.SafeFileOutputFactory;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The app's main page (page type 4): the left menu, and the sliders of group 1 in four sections,
 * each a pager with its own row of page dots. The sliders saved on the app are shown at once; a
 * start from the splash ("bRefresh") or a pull-down asks the service for new ones, and the reply
 * (type 400) rebuilds the sections. It also holds the screen width and two image helpers that the
 * profile page uses for its avatar.
 */
public class MainPageActivity extends BaseFrameActivity implements View.OnClickListener {

	/**
	 * Width of the screen in pixels, set when the main page is created. The slider adapters and
	 * the product detail page size their images from it.
	 */
	public static int screenWidth = 0;

	/**
	 * Per section (1 to 4, at index 0 to 3): the pager and dot row ids, the adapter's layout mode
	 * (1 one slider a page, 2 a pair) and display mode, and the pager height as a ratio of the
	 * screen width.
	 */
	private static final int[] PAGER_IDS = {R.id.viewpage_one, R.id.viewpage_two, R.id.viewpage_three, R.id.viewpage_four};
	private static final int[] DOT_ROW_IDS = {R.id.viewGroup, R.id.viewGroup2, R.id.viewGroup3, R.id.viewGroup4};
	private static final int[] LAYOUT_MODES = {1, 2, 1, 2};
	private static final int[] DISPLAY_MODES = {1, 2, 3, 4};
	private static final int[] HEIGHT_NUM = {1143, 360, 360, 360};
	private static final int[] HEIGHT_DEN = {960, 477 * 2, 960, 477 * 2};

	private ViewPager[] pagers = new ViewPager[4];
	private CalleLin.SliderPagerAdapter[] adapters = new CalleLin.SliderPagerAdapter[4];
	private ImageView[][] dots = new ImageView[4][];
	private ArrayList<ArrayList<Object>> sections = new ArrayList<ArrayList<Object>>();

	private PullToRefreshScrollView refreshScrollView;
	private ProductParam productParam;
	private int lastCategoryId = 0;
	private int currentIndex = 0;
	private boolean started = false;

	@Override
	protected void onDestroy() {
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageType(typeFour);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initDrawers(R.layout.playe_main);

		screenWidth = getResources().getDisplayMetrics().widthPixels;

		ImageView menuButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
		menuButton.setOnClickListener(this);
		showTitleImage(true);

		for (int i = 0; i < 4; i++) {
			sections.add(new ArrayList<Object>());
			pagers[i] = (ViewPager) findViewById(PAGER_IDS[i]);
			pagers[i].setOnPageChangeListener(new DotPageListener(i));
		}

		refreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview_main);
		refreshScrollView.setMode(Mode.PULL_FROM_START);
		refreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				requestSliders();
				// Ends the pull after 10 seconds in case no slider reply (type 400) arrives.
				handler.removeMessages(MSG_REFRESH_TIMEOUT);
				handler.sendEmptyMessageDelayed(MSG_REFRESH_TIMEOUT, 10000);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});

		// The group 1 sliders saved by the last reply are shown first.
		showSliders(PlayeApp.instance.getSliders());
		if (getIntent().getBooleanExtra("bRefresh", false) || sections.get(0).isEmpty()) {
			requestSliders();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		started = true;
		// Section one moves on by itself every 15 seconds while the page is started.
		handler.removeMessages(MSG_AUTO_SCROLL);
		handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 15000);
	}

	@Override
	protected void onResume() {
		setPageType(typeFour);
		// Visible items rebind their images when the user comes back to the page.
		for (CalleLin.SliderPagerAdapter adapter : adapters) {
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
		super.onResume();
	}

	@Override
	protected void onStop() {
		started = false;
		handler.removeMessages(MSG_AUTO_SCROLL);
		super.onStop();
	}

	/**
	 * Puts each slider into its section (sliders outside 1 to 4 are dropped), sorts each section
	 * by sort_order, and rebuilds the four pagers.
	 */
	private void showSliders(ArrayList<SliderData> sliders) {
		for (ArrayList<Object> section : sections) {
			section.clear();
		}
		if (sliders != null) {
			for (SliderData slider : sliders) {
				if (slider.section >= 1 && slider.section <= 4) {
					sections.get(slider.section - 1).add(slider);
				}
			}
		}
		for (int i = 0; i < 4; i++) {
			sortBySortOrder(sections.get(i));
			setupSection(i);
		}
	}

	/**
	 * Stable insertion sort by ascending sort_order, so equal orders keep their list order.
	 */
	private void sortBySortOrder(ArrayList<Object> sliders) {
		for (int i = 1; i < sliders.size(); i++) {
			Object item = sliders.get(i);
			int j = i - 1;
			while (j >= 0 && ((SliderData) sliders.get(j)).sort_order > ((SliderData) item).sort_order) {
				sliders.set(j + 1, sliders.get(j));
				j--;
			}
			sliders.set(j + 1, item);
		}
	}

	private void setupSection(int index) {
		ArrayList<Object> items = sections.get(index);
		int layoutMode = LAYOUT_MODES[index];
		// One dot a page: one slider a page in mode 1, a pair in mode 2 (rounded up, so 5 sliders
		// give 3 dots).
		int dotCount = (items.size() + layoutMode - 1) / layoutMode;

		ViewGroup dotRow = (ViewGroup) findViewById(DOT_ROW_IDS[index]);
		dotRow.removeAllViews();
		dots[index] = new ImageView[dotCount];
		int padding = (int) getResources().getDimension(R.dimen.DOT_PADDING);
		for (int i = 0; i < dotCount; i++) {
			ImageView dotView = new ImageView(this);
			dotView.setBackgroundResource(i == 0 ? R.drawable.icon_dot_active : R.drawable.icon_dot_inactive);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = padding;
			params.rightMargin = padding;
			dotRow.addView(dotView, params);
			dots[index][i] = dotView;
		}

		ViewPager pager = pagers[index];
		ViewGroup.LayoutParams layoutParams = pager.getLayoutParams();
		layoutParams.height = screenWidth * HEIGHT_NUM[index] / HEIGHT_DEN[index];
		layoutParams.width = screenWidth;
		pager.setLayoutParams(layoutParams);
		adapters[index] = new CalleLin.SliderPagerAdapter(this, items, itemListener, layoutMode, DISPLAY_MODES[index]);
		pager.setAdapter(adapters[index]);

		// The adapter pages endlessly when there are more sliders than fit on one page. The pager
		// then starts at a multiple of the dot count, so the first dot matches and the user can
		// page both ways.
		int firstItem = items.size() > layoutMode ? dotCount * 100 : 0;
		if (index == 0) {
			currentIndex = firstItem;
		}
		pager.setCurrentItem(firstItem);
	}

	private void selectDot(int index, int position) {
		ImageView[] row = dots[index];
		if (row == null || row.length == 0) {
			return;
		}
		position = position % row.length;
		for (int i = 0; i < row.length; i++) {
			row[i].setBackgroundResource(i == position ? R.drawable.icon_dot_active : R.drawable.icon_dot_inactive);
		}
	}

	private class DotPageListener implements ViewPager.OnPageChangeListener {
		private final int index;

		DotPageListener(int index) {
			this.index = index;
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float offset, int offsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			// The next auto-scroll of section one continues from the page the user moved to.
			if (index == 0) {
				currentIndex = position;
			}
			selectDot(index, position);
		}
	}

	/**
	 * Asks the service for the group 1 sliders; the reply arrives as type 400. Until the service
	 * is bound this retries every 200 ms.
	 */
	private void requestSliders() {
		if (playeService != null) {
			if (refreshScrollView == null || !refreshScrollView.isRefreshing()) {
				PlayeApp.instance.showLoadingDialog(this);
			}
			playeService.getSliders2(1, null);
		} else {
			handler.removeMessages(MSG_REQUEST_SLIDERS);
			handler.sendEmptyMessageDelayed(MSG_REQUEST_SLIDERS, 200);
		}
	}

	/**
	 * Shows the slider's image from its local file, decoded within 960 x 960 and cached under
	 * img_name. Without a local file the service downloads it, and type 401 tells when it is
	 * there.
	 */
	private void loadImage(ImageView imageView) {
		SliderData slider = (SliderData) imageView.getTag();
		if (slider == null || slider.img_url == null || slider.img_path == null) {
			return;
		}
		ExternalStorageFile file = new ExternalStorageFile(slider.img_path, true);
		if (file.exists()) {
			Bitmap bmp = getCachedBitmap(slider.img_name);
			if (bmp == null) {
				try {
					bmp = PlayeUtils.decodeScaledBitmap(file, 960, 960);
					cacheBitmap(slider.img_name, bmp);
				} catch (Exception e) {
					// An unreadable file is deleted, so the next bind downloads it again.
					if ("EIO".equals(e.getMessage())) {
						file.delete();
					}
					bmp = null;
				}
			}
			imageView.setImageBitmap(bmp);
		} else if (playeService != null) {
			playeService.cacheSliderImage(slider);
		} else {
			Message msg = handler.obtainMessage(MSG_DOWNLOAD_IMAGE, slider);
			handler.sendMessageDelayed(msg, 200);
		}
	}

	private void reloadImage(View view, SliderData slider) {
		if (view.getTag() instanceof SliderData && ((SliderData) view.getTag()).slider_id == slider.slider_id) {
			loadImage((ImageView) view);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				reloadImage(((ViewGroup) view).getChildAt(i), slider);
			}
		}
	}

	private CalleLin.SliderPagerAdapter.SliderItemListener itemListener = new CalleLin.SliderPagerAdapter.SliderItemListener() {

		@Override
		public void onImageBind(GifView imageView, boolean recycled, int displayMode) {
			loadImage(imageView);
		}

		@Override
		public void onImageRecycle(GifView imageView) {
			SliderData slider = (SliderData) imageView.getTag();
			if (slider != null) {
				removeCached(slider.img_name);
			}
		}

		@Override
		public void onItemClick(View child) {
			SliderData slider = (SliderData) child.getTag();
			if (slider == null) {
				return;
			}
			// A category opens its product list (reply 500), a product its page (reply 501), and
			// a linked group its own slider page through the base page's group request.
			if (slider.category_id > 0) {
				productParam = new ProductParam();
				productParam.category_id = slider.category_id;
				productParam.limit = 200;
				productParam.offset = 0;
				productParam.userObject = null;
				lastCategoryId = slider.category_id;
				PlayeApp.instance.showLoadingDialog(MainPageActivity.this);
				ProductLoader.getInstance().requestProductList(productParam);
			} else if (slider.product_id > 0) {
				PlayeApp.instance.showLoadingDialog(MainPageActivity.this);
				ProductLoader.getInstance().requestProductDetail(String.valueOf(slider.product_id));
			} else if (slider.link_group_id > 0) {
				setPendingAction(slider.link_group_id);
			}
		}
	};

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.title_bar_menu_btn && leftMenu != null) {
			leftMenu.toggleMenu();
		}
	}

	@Override
	public boolean msgCallback(int type, int result, Object data) {
		switch (type) {
		case 1:
			// The updater found a newer version: it is downloaded and handed to the installer.
			if (playeService != null) {
				playeService.installUpdate();
			}
			return true;
		case 400:
			PlayeApp.instance.dismissLoadingDialog();
			handler.removeMessages(MSG_REFRESH_TIMEOUT);
			if (refreshScrollView != null && refreshScrollView.isRefreshing()) {
				refreshScrollView.onRefreshComplete();
			}
			// Group 1 is this page's own: its sliders are shown here. Other groups go to the
			// base page, which opens their slider page.
			if (data instanceof SliderListData && ((SliderListData) data).group_id == 1) {
				SliderListData list = (SliderListData) data;
				if (result == 1 && list.sliders != null && list.sliders.size() > 0) {
					showSliders(list.sliders);
				}
				return true;
			}
			break;
		case 401:
			// A slider image finished downloading: its cached bitmap is dropped and the pagers
			// rebind.
			if (data instanceof SliderData) {
				removeCached(((SliderData) data).img_name);
			}
			for (CalleLin.SliderPagerAdapter adapter : adapters) {
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			// The adapter rebuilds only paging (looping) pagers; the views of a one-page section
			// load the new image here.
			if (data instanceof SliderData) {
				for (ViewPager pager : pagers) {
					reloadImage(pager, (SliderData) data);
				}
			}
			return true;
		case 500:
			PlayeApp.instance.dismissLoadingDialog();
			if (result == 1 && data instanceof ProductListData) {
				PlayeApp.instance.productList = (ProductListData) data;
				Intent intent = new Intent(this, SalesPageActivity.class);
				intent.putExtra("category_id", lastCategoryId);
				startActivity(intent);
			}
			return true;
		case 501:
			PlayeApp.instance.dismissLoadingDialog();
			if (result == 1) {
				startActivity(new Intent(this, ProductPageActivity.class));
			}
			return true;
		default:
			break;
		}
		return super.msgCallback(type, result, data);
	}

	private static final int MSG_AUTO_SCROLL = 1;
	private static final int MSG_REQUEST_SLIDERS = 2;
	private static final int MSG_DOWNLOAD_IMAGE = 3;
	private static final int MSG_REFRESH_TIMEOUT = 4;

	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_AUTO_SCROLL:
				// A section one that does not page endlessly stays where it is.
				if (started && sections.get(0).size() > 1) {
					currentIndex++;
					pagers[0].setCurrentItem(currentIndex);
				}
				if (started) {
					handler.sendEmptyMessageDelayed(MSG_AUTO_SCROLL, 15000);
				}
				break;
			case MSG_REQUEST_SLIDERS:
				requestSliders();
				break;
			case MSG_DOWNLOAD_IMAGE:
				if (playeService != null) {
					playeService.cacheSliderImage((SliderData) msg.obj);
				} else {
					handler.sendMessageDelayed(Message.obtain(msg), 200);
				}
				break;
			case MSG_REFRESH_TIMEOUT:
				if (refreshScrollView != null && refreshScrollView.isRefreshing()) {
					refreshScrollView.onRefreshComplete();
				}
				break;
			default:
				return false;
			}
			return true;
		}
	});

	/**
	 * The file-system path of an image Uri: a file Uri's own path, or the data column of a media
	 * content Uri (also behind a media document Uri). Returns null when there is none.
	 */
	public static String resolveUriPath(Context context, Uri uri) {
		if (uri == null) {
			return null;
		}
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		Uri contentUri = uri;
		String selection = null;
		String[] selectionArgs = null;
		if (DocumentsContract.isDocumentUri(context, uri)
				&& "com.android.providers.media.documents".equals(uri.getAuthority())) {
			// A document id like "image:42" names row 42 of the media store.
			String[] parts = DocumentsContract.getDocumentId(uri).split(":");
			if (parts.length < 2) {
				return null;
			}
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			selection = MediaStore.Images.Media._ID + "=?";
			selectionArgs = new String[] {parts[1]};
		}
		if (!"content".equalsIgnoreCase(contentUri.getScheme())) {
			return null;
		}
		String path = null;
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(contentUri,
					new String[] {MediaStore.Images.Media.DATA}, selection, selectionArgs, null);
			if (cursor != null && cursor.moveToFirst()) {
				int column = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
				if (column >= 0) {
					path = cursor.getString(column);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return path;
	}

	/**
	 * Reads the image at source, scales it down to fit 960 x 960, turns it upright from its EXIF
	 * orientation when rotate is true, and writes it to dest as a JPEG. Returns true when dest was
	 * written.
	 */
	public static boolean saveCompressedImage(Context context, Uri source, File dest, Boolean rotate) {
		if (source == null || dest == null) {
			return false;
		}
		InputStream input = null;
		FileOutputStream output = null;
		Bitmap bitmap = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			input = context.getContentResolver().openInputStream(source);
			BitmapFactory.decodeStream(input, null, options);
			input.close();
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return false;
			}
			int sampleSize = 1;
			while (options.outWidth / sampleSize > 960 || options.outHeight / sampleSize > 960) {
				sampleSize *= 2;
			}
			options = new BitmapFactory.Options();
			options.inSampleSize = sampleSize;
			input = context.getContentResolver().openInputStream(source);
			bitmap = BitmapFactory.decodeStream(input, null, options);
			input.close();
			input = null;
			if (bitmap == null) {
				return false;
			}
			if (rotate != null && rotate) {
				String path = resolveUriPath(context, source);
				int degrees = path != null ? PlayeUtils.getExifRotation(path) : 0;
				if (degrees != 0) {
					Matrix matrix = new Matrix();
					matrix.postRotate(degrees);
					Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
					if (rotated != bitmap) {
						bitmap.recycle();
						bitmap = rotated;
					}
				}
			}
			File parent = dest.getParentFile();
			if (parent != null && !parent.exists()) {
				parent.mkdirs();
			}
			output = new SafeFileOutputFactory(true).openOutputStream(dest);
			if (output == null) {
				return false;
			}
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
				if (output != null) {
					output.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
	}
}
