/*
 * Shows one category's products in two pull-to-refresh views, a grid and a list, toggled by two
 * buttons. Each view has its own adapter, and both are fed rows built from the same product list.
 * Every request is posted to uiHandler. The handler retries every 200 ms while playeService is
 * still null, and otherwise hands the static productParam to the loader or service at the moment
 * the message fires. Results come back through msgCallback, which rebuilds rows, ends refresh
 * state, opens the product page, evicts a downloaded image from the bitmap cache or shows the
 * header image. Thumbnails are decoded from files on external storage and cached by name, and a
 * missing file triggers a download through the service.
 */
package com.ralrevik.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.ralrevik.customview.HalfWidthImage;
import com.ralrevik.customview.LoadingImage;
import com.ralrevik.customview.SortMenu;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductListData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.model.ProductRow2;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.ProductLoader;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.elvalia.mechat.CommonUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SalesPageActivity extends BaseFrameActivity implements
		View.OnClickListener {

	private PullToRefreshGridView pullGridView;
	private PullToRefreshListView pullListView;
	private WishlistAdapter gridAdapter, listAdapter;
	/**
	 * Replaced by a new list on each buildProductRows call. After a list result, both adapters
	 * hold this same object.
	 */
	private List<WishlistAdapter.Item> productRows;
	/**
	 * Starts as PlayeApp.instance.productList and is replaced by the loaded object when a list
	 * result returns a different instance.
	 */
	private ProductListData productList;
	private Boolean hasLoaded = false;

	/**
	 * Static, so it is shared by every instance of this activity and recreated in each onCreate.
	 * Callers fill its fields and then post message 2 or 3, which reads it only when the message
	 * fires.
	 */
	private static ProductParam productParam;
	private ImageView gridModeButton;
	private ImageView listModeButton;
	private String imageUrl;
	/**
	 * Caps the header-image download retry in msgCallback at one per activity instance.
	 */
	private boolean headImageRetried = false;

	/**
	 * Stays 1 when the launching intent has no "category_id" extra.
	 */
	private int categoryId = 1;
	private String categoryName = null;
	private int pendingState = 0;
	private ImageView backButton, titleImage;
	private ImageView headImage;
	private SortMenu sortDialog;

	/**
	 * Copied into productParam.sSortFilter on every list request, so null means no sort field is
	 * sent.
	 */
	private String sortField = null;
	private int sortOrder = 0;

	/**
	 * Values 0 to 5 are written to productParam.sort. For example, choosing price high-to-low
	 * sends 3.
	 */
	private final int sortCodeClear = 0;
	private final int sortCodeAToZ = sortCodeClear + 1;
	private final int sortCodeReleaseDate = sortCodeClear + 2;
	private final int sortCodePriceHighToLow = sortCodeClear + 3;
	private final int sortCodePriceLowToHigh = sortCodeClear + 4;
	private final int sortCodeDefault = sortCodeClear + 5;

	long lastTimestamp = 0;

	/**
	 * 刷新超时时间
	 */
	final long refreshTimeout = 10 * 1000;

	/**
	 * Set to 1 by a sort-menu pick and back to 0 by any pull. While it is 1, a list result
	 * re-attaches both adapters.
	 */
	private int sortChanged = 0;
	/**
	 * Messages 1, 2, 3 and 5 need playeService and re-post themselves after 200 ms until it
	 * exists. Message 4 ends any running pull-refresh.
	 */
	private Handler uiHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// 圖片加載
			case 1:
				if (playeService != null) {
					playeService.cacheProductMedia((MediaData) msg.obj);
				} else {
					// A copy is posted because the original message is recycled after dispatch and
					// cannot be queued again.
					Message message = Message.obtain(msg);
					uiHandler.sendMessageDelayed(message, 200);
				}
				break;
			// 加載商品列表
			case 2:
				if (playeService != null) {
					// 网络连接请求
					if ((pullGridView == null || !pullGridView.isRefreshing())
							&& (pullListView == null || !pullListView.isRefreshing())) {
						PlayeApp.instance.showLoading(SalesPageActivity.this);
					}
					ProductLoader.getInstance().requestProductList(productParam); // 加載商品列表
				} else {
					uiHandler.sendEmptyMessageDelayed(2, 200);
				}
				break;
			// 加載商品詳情
			case 3:
				if (playeService != null) {
					PlayeApp.instance.showLoading(SalesPageActivity.this);
					playeService.trackProductView(productParam);
				} else {
					uiHandler.sendEmptyMessageDelayed(3, 200);
				}
				break;

			// 結束刷新狀態
			case 4:
				if (pullGridView != null && pullGridView.isRefreshing()) {
					pullGridView.onRefreshComplete();
				}
				if (pullListView != null && pullListView.isRefreshing()) {
					pullListView.onRefreshComplete();
				}
				break;

			// 加載頭圖
			case 5:
				if (playeService == null) {
					uiHandler.sendEmptyMessageDelayed(5, 200);
				} else {
					playeService.cacheUrlImage(imageUrl);
				}
				break;

			default:
				break;
			}
			// Returning false lets Handler run its own handleMessage as well.
			return false;
		}
	});

	@Override
	protected void onDestroy() {
		// Drops pending retries and refresh timeouts so none fire on a destroyed activity.
		uiHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before any content is set, so this precedes
		// initDrawers.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initDrawers(R.layout.playe_console);
		productParam = new ProductParam();

		gridModeButton = (ImageView) findViewById(R.id.imageGrid);
		listModeButton = (ImageView) findViewById(R.id.imageList);
		gridModeButton.setVisibility(View.VISIBLE);
		listModeButton.setVisibility(View.VISIBLE);
		((LinearLayout) findViewById(R.id.rl_gl))
				.setVisibility(View.VISIBLE);
		gridModeButton.setOnClickListener(this);
		listModeButton.setOnClickListener(this);

		Intent intent = getIntent();
		categoryId = intent.getIntExtra("category_id", 1);
		if (intent.hasExtra("category_name")) {
			categoryName = intent.getStringExtra("category_name");
		}

		headImage = (ImageView) findViewById(R.id.head_iv);

		// The header image appears only when the intent has "notify". Its cached copy lives under
		// the Playe directory's ".other" folder, named after the URL's file name.
		if (intent.hasExtra("notify")) {
			headImage.setVisibility(View.VISIBLE);
			// 讀取緩存的頭圖，沒有則請求下載
			if (intent.hasExtra("url")) {
				imageUrl = intent.getStringExtra("url");
				if (!TextUtils.isEmpty(imageUrl)) {
					String cacheDir = PlayeDirectory.ensurePlayeDir();
					ExternalStorageFile file = new ExternalStorageFile(cacheDir
							+ "/.other", CommonUtils.getFileName(imageUrl),
							true);
					Bitmap headBitmap = null;
					if (file.exists()) {
						try {
							headBitmap = PlayeUtils.decodeScaledBitmap(file, 960,
									960);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					// No file, or a failed decode, leads to a download request through message 5.
					// The result arrives as code 1705.
					if (headBitmap == null) {
						uiHandler.sendEmptyMessageDelayed(5, 200);
					} else {
						headImage.setImageBitmap(headBitmap);
					}
				}
			}
		}

		productList = PlayeApp.instance.productList;
		// Without an app-wide product list the activity closes at once and no views are built.
		// onResume's null checks cover this path.
		if (productList == null) {
			finish();
		} else {
			AnalyticsTracker.trackCategoryView(categoryId + "");
			setupSortMenu();
			initTitleBar();
			initGridView();
			initListView();
		}
	}

	@Override
	protected void onResume() {
		setPageType(12);
		super.onResume();
		// Redraws rows so thumbnails that finished downloading while the activity was paused get
		// loaded.
		if (gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	// 建立排序菜單
	void setupSortMenu() {
		List<SortMenu.SortOption> sortOptions = new ArrayList<SortMenu.SortOption>();
		sortOptions.add(SortMenu.SortOption.ENUM_SORT_CLEAR);
		sortOptions.add(SortMenu.SortOption.ENUM_SORT_A_TO_Z);
		sortOptions.add(SortMenu.SortOption.ENUM_SORT_RELEASE_DATE);
		sortOptions.add(SortMenu.SortOption.ENUM_SORT_PRICE_HIGHT_TO_LOW);
		sortOptions.add(SortMenu.SortOption.ENUM_SORT_PRICE_LOW_TO_HIGHT);
		sortDialog = new SortMenu(this, sortOptions);
		sortDialog.setSelectListener(new SortMenu.OnSortSelectedListener() {

			@Override
			public void onSortSelected(SortMenu.SortOption sortOption) {
				// A null option is ignored and leaves sortChanged untouched.
				if (sortOption != null) {
					sortChanged = 1; // 选择后表示排序随之改变
					switch (sortOption) {
					case ENUM_SORT_CLEAR:
						sortField = null;
						sortOrder = 0;
						requestFirstPage();
						// This comes after requestFirstPage but still takes effect, because the
						// load is posted with a 200 ms delay and reads productParam later.
						productParam.sort = sortCodeClear;
						break;
					case ENUM_SORT_A_TO_Z:
						sortField = "name";
						sortOrder = 0;
						productParam.sort = sortCodeAToZ;
						requestFirstPage();
						break;
					case ENUM_SORT_RELEASE_DATE:
						sortField = "release_at";
						sortOrder = 1;
						productParam.sort = sortCodeReleaseDate;
						requestFirstPage();
						break;
					case ENUM_SORT_PRICE_HIGHT_TO_LOW:
						sortField = "price";
						sortOrder = 1;
						productParam.sort = sortCodePriceHighToLow;
						requestFirstPage();
						break;
					case ENUM_SORT_PRICE_LOW_TO_HIGHT:
						sortField = "price";
						sortOrder = 0;
						productParam.sort = sortCodePriceLowToHigh;
						requestFirstPage();
						break;
					default:
						break;
					}
				}
			}
		});
	}

	/**
	 * Maps each product, in order, to one ProductRow2. Platform is the first platform_old entry's
	 * name, price is the pre-discount price, and specialPrice is set only when hasSpecialPrice is
	 * true. An empty product list gives an empty row list, and a null productList leaves
	 * productRows as it was.
	 */
	private void buildProductRows() {
		if (productList != null) {
			productRows = new ArrayList<WishlistAdapter.Item>();
			for (int idx = 0; idx < productList.products.size(); idx++) {
				// 需要更新列表顯示的數據
				ProductRow2 item = new ProductRow2();
				ProductData product = productList.products.get(idx);
				item.name = product.name;

				// 平台字段存放在platform_old中
				if (product.platform_old != null
						&& product.platform_old.size() > 0) {
					item.platform = product.platform_old.get(0).name;
				}
				item.typeId = product.type_id;
				item.price = product.getBeforeDiscountPrice();
				// 如果有特別優惠
				if (product.hasSpecialPrice()) {
					item.specialPrice = product.getSpecialPrice();
				}

				productRows.add(item);
			}
		}
	}

	private void initGridView() {
		if (productList != null) {
			// initGridView and initListView each call buildProductRows, so the two adapters begin
			// with separate but equal lists.
			buildProductRows();
			// 根據控件id尋找
			pullGridView = (PullToRefreshGridView) findViewById(R.id.console_gridview);
			// 設置下拉刷新
			pullGridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			pullGridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {
				@Override
				public void onPullDownToRefresh(
						PullToRefreshBase<GridView> refreshView) {
					// removeMessages(4) before re-posting keeps only one 10-second timeout
					// pending, counted from the latest pull.
					requestFirstPage();
					uiHandler.removeMessages(4);
					uiHandler.sendEmptyMessageDelayed(4, refreshTimeout);
					sortChanged = 0;

				}

				@Override
				public void onPullUpToRefresh(
						PullToRefreshBase<GridView> refreshView) {
					// Do work to pull more data for you
					productParam.pullType = 2;
					productParam.category_id = categoryId;
					productParam.limit = 200;
					// The next page starts after the rows already loaded. For example, with 200
					// products loaded, offset 200 and limit 200 ask for items 200 to 399.
					productParam.offset = productList.products.size();
					productParam.sSortFilter = sortField;
					productParam.userObject = productList;
					uiHandler.sendEmptyMessageDelayed(2, 200);
					uiHandler.removeMessages(4);
					uiHandler.sendEmptyMessageDelayed(4, refreshTimeout);
					sortChanged = 0;
				}
			});
			gridAdapter = new WishlistAdapter(this, productRows, itemCallback);
			gridAdapter.halfWidth = true; // 圖片
			pullGridView.setAdapter(gridAdapter);
			pullGridView.setOnItemClickListener(gridAdapter);
		}
	}

	/**
	 * Requests page one, with offset 0 and limit 200, in the current category and sort field.
	 * productParam.sort is not touched here, so a pull-down keeps the last chosen sort code.
	 */
	private void requestFirstPage() {
		productParam.pullType = 1;
		productParam.category_id = categoryId;
		productParam.limit = 200;
		productParam.offset = 0;
		productParam.sSortFilter = sortField;
		productParam.userObject = null;
		uiHandler.sendEmptyMessageDelayed(2, 200);
	}

	// 加載圖片
	private Bitmap loadThumbnail(ImageView imageView) {
		Bitmap bm = null;
		// 獲取ImageView的tag
		MediaData mediaData = (MediaData) imageView.getTag();
		// 如果沒有找到tag
		if (mediaData == null || mediaData.img_url == null
				|| mediaData.img_path == null) {
			// 沒有圖片信息時顯示加載中
			if (imageView instanceof LoadingImage) {
				((LoadingImage) imageView).setLoading(true);
			}
		} else {
			// 緩存用的圖片名
			String name = mediaData.img_name;
			// 獲取圖片存放的位置
			ExternalStorageFile file = new ExternalStorageFile(mediaData.img_path, true);
			// 如果文件存在
			if (file.exists()) {
				// 從緩存讀取圖片
				bm = getCachedBitmap(name);
				if (bm == null) {
					try {
						bm = PlayeUtils.decodeScaledBitmap(file,
								HalfWidthImage.getImageWidth(this),
								HalfWidthImage.getImageHeight(this));
						cacheBitmap(name, bm);
					} catch (IOException ex) {
						ex.printStackTrace();
						// 文件存在但是讀取時發生IO異常
						String msg = ex.getMessage();
						// An IOException whose message is exactly "EIO" deletes the file. The next
						// call then finds no file and downloads it again.
						if (msg != null && msg.equals("EIO")) {
							file.delete();
						}
					}
				}
			} else {
				// 文件不存在 連接網絡下載圖片
				if (imageView instanceof LoadingImage) {
					((LoadingImage) imageView).setLoading(true);
				}
				// Without the service, message 1 carries the MediaData and is retried until the
				// service can cache it.
				if (playeService != null) {
					imageView.setTag(mediaData);
					playeService.cacheProductMedia(mediaData);
				} else {
					Message msg = new Message();
					msg.what = 1;
					msg.obj = mediaData;
					uiHandler.sendMessageDelayed(msg, 200);
				}
			}
		}
		return bm;
	}

	/**
	 * 加載產品縮略圖
	 * 
	 * @param view
	 *            顯示圖片的視圖
	 * @param product
	 *            產品
	 */
	private Bitmap loadProductThumbnail(View view, ProductData product) {

		MediaData mediaData = new MediaData();

		// 是圖像不是video
		mediaData.isVideo = false;

		mediaData.product_id = product.entity_id;

		// 找到縮略圖
		if (product.thumbnail != null) {
			mediaData.img_name = product.entity_id + "thumbnail";
			mediaData.img_path = product.thumbnail_path;
			mediaData.img_url = product.thumbnail;
		} else if (product.small_image != null) {
			mediaData.img_name = product.entity_id + "small_image";
			mediaData.img_path = product.small_image_path;
			mediaData.img_url = product.small_image;
		} else if (product.image != null) {
			mediaData.img_name = product.entity_id + "image";
			mediaData.img_path = product.image_path;
			mediaData.img_url = product.image;
		} else {
			return null;
		}
		view.setTag(mediaData);
		return loadThumbnail((ImageView) view);
	}

	private WishlistAdapter.Callback2 itemCallback = new WishlistAdapter.Callback2() {
		@Override
		public Bitmap loadImage(View view, int position) {
			// Only positions 0 through size minus 1 load an image. Anything else, or a missing
			// list, returns null.
			if (productList != null && position >= 0
					&& productList.products != null
					&& position <= productList.products.size() - 1) {
				ProductData product = productList.products
						.get(position);
				return loadProductThumbnail(view, product);
			}
			return null;
		}

		@Override
		public void onProductClick(View view, int position) {
			// The product id comes from the product at this position in the current list.
			if (productList == null || productList.products == null
					|| position < 0 || position >= productList.products.size()) {
				return;
			}
			// The selected id travels in productParam. Message 3 then starts the product-view
			// tracking, whose result is code 501.
			productParam.product_id = productList.products.get(position).entity_id;
			uiHandler.sendEmptyMessageDelayed(3, 200);
		}
	};

	// 刷新圖片
	private void refreshImage(Object obj) {
		MediaData mediaData = (MediaData) obj;
		removeCached(mediaData.img_name);
		if (gridAdapter != null) {
			gridAdapter.notifyDataSetChanged();
		}
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
		}
	}

	private void initTitleBar() {
		// 返回按鈕
		backButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
		backButton.setBackgroundResource(R.drawable.btn_back);
		titleImage = (ImageView) findViewById(R.id.title_img);
		titleImage.setOnClickListener(this);
		// A non-empty category name replaces the title image with text. An empty or missing name
		// keeps the image.
		if (categoryName != null && categoryName.length() > 0) {
			setTitle(categoryName);
			showTitleImage(false);
		} else {
			showTitleImage(true);
		}

		backButton.setOnClickListener(this);
	}

	private void initListView() {
		if (productList != null) {
			buildProductRows();
			// 根據控件id尋找
			pullListView = (PullToRefreshListView) findViewById(R.id.console_listview);
			// 設置下拉刷新
			pullListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			pullListView
					.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
						@Override
						public void onPullDownToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							requestFirstPage();
							uiHandler
									.removeMessages(4);
							uiHandler.sendEmptyMessageDelayed(
									4,
									refreshTimeout);
							sortChanged = 0;
						}

						@Override
						public void onPullUpToRefresh(
								PullToRefreshBase<ListView> refreshView) {
							// Do work to pull more data for you
							productParam.pullType = 2;
							productParam.category_id = categoryId;
							productParam.limit = 200;
							productParam.offset = productList.products
									.size();
							productParam.sSortFilter = sortField;
							productParam.userObject = productList;
							uiHandler.sendEmptyMessageDelayed(
									2, 200);
							uiHandler
									.removeMessages(4);
							uiHandler.sendEmptyMessageDelayed(
									4,
									refreshTimeout);
							sortChanged = 0;
						}
					});
			listAdapter = new WishlistAdapter(this, productRows, itemCallback);
			// Same rows as the grid adapter, but with halfWidth off.
			listAdapter.halfWidth = false; // 文本
			pullListView.setAdapter(listAdapter);
			pullListView.setOnItemClickListener(listAdapter);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.title_bar_menu_btn:
			finish();
			break;
		case R.id.title_img:
			finish();
			break;
		case R.id.imageList:
			pullListView.setVisibility(View.VISIBLE);
			gridModeButton.setBackgroundResource(R.drawable.icon_grid);
			listModeButton
					.setBackgroundResource(R.drawable.icon_listing_highlight);
			pullGridView.setVisibility(View.GONE);
			break;
		case R.id.imageGrid:
			pullGridView.setVisibility(View.VISIBLE);
			gridModeButton
					.setBackgroundResource(R.drawable.icon_grid_highlight);
			listModeButton.setBackgroundResource(R.drawable.icon_listing);
			pullListView.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean msgCallback(int msgIdx, int msgParam, Object msgObj) {
		// The base class sees every result before this switch handles it.
		super.msgCallback(msgIdx, msgParam, msgObj);
		switch (msgIdx) {
		// 商品列表加載結果
		case 500:
			PlayeApp.instance.hideLoading();
			if (msgParam == 1 && msgObj instanceof ProductListData) {
				if (msgObj != productList) {
					productList = (ProductListData) msgObj;
				}

				// Rows are rebuilt even when the same list object came back, so both adapters
				// receive a fresh row list.
				buildProductRows();
				gridAdapter.setItems(productRows);
				listAdapter.setItems(productRows);

				// After a sort change, each view's adapter is detached and set again, with
				// halfWidth reapplied.
				if (sortChanged == 1) {
					pullGridView.setAdapter(null);
					pullGridView.invalidate();
					gridAdapter.halfWidth = true;
					pullGridView.setAdapter(gridAdapter);

					pullListView.setAdapter(null);
					pullListView.invalidate();
					listAdapter.halfWidth = false;
					pullListView.setAdapter(listAdapter);
				}
			}
			// Refresh state ends whether or not the load succeeded, before the 10-second message 4
			// would.
			pullGridView.onRefreshComplete();
			pullListView.onRefreshComplete();
			break;
		// 商品詳情加載結果
		case 501:
			PlayeApp.instance.hideLoading();
			if (msgParam == 1) {
				// Opened only on success. The intent carries no extras.
				Intent productPage = new Intent(this, ProductPageActivity.class);
				startActivity(productPage);
			}
			break;
		// 圖片加載結果
		case 502:
			PlayeApp.instance.hideLoading();
			if (msgParam == 1) {
				refreshImage(msgObj);
			}
			break;

		// 頭圖加載結果
		case 1705:
			Bitmap bitmap = null;
			if (msgParam == 1) {
				// On success msgObj is the path of the downloaded header image, which is decoded
				// at up to 960 by 960.
				String cachePath = msgObj.toString();
				ExternalStorageFile file = new ExternalStorageFile(
						cachePath, true);
				if (file.exists()) {
					try {
						bitmap = PlayeUtils.decodeScaledBitmap(file, 960, 960);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			// A failed decode retries the download once while a non-empty URL is set.
			if (bitmap == null) {
				if (!headImageRetried && !TextUtils.isEmpty(imageUrl)) {
					headImageRetried = true;
					uiHandler.sendEmptyMessageDelayed(5, 200);
				}
			} else {
				headImage.setImageBitmap(bitmap);
			}
			break;
		default:
			break;
		}
		return false;
	}

}
