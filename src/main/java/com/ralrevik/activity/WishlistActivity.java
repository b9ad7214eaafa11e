/*
 * Displays a wishlist as a pull-to-refresh grid of product cells. Requests go through
 * requestWishlist, which uses requestHandler to wait until playeService is bound, and results come
 * back through msgCallback, which turns the WishlistData into ProductRow2 items for
 * WishlistAdapter. The adapter asks for thumbnails through adapterCallback. loadImage serves them
 * from the bitmap cache, decodes a cached file, or asks the service to download it, and each
 * finished download evicts its cache entry and redraws the grid. Tapping a product asks the
 * service for its details, and the reply opens ProductPageActivity with the detail and wishlist
 * handed over through PlayeApp.instance.
 */
package com.ralrevik.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.customview.HalfWidthImage;
import com.ralrevik.customview.LoadingImage;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.data.WishlistData;
import com.ralrevik.model.ProductRow2;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.user.UserProfile2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WishlistActivity extends BaseFrameActivity implements OnClickListener {

	PullToRefreshGridView gridView;
	WishlistAdapter adapter;

	WishlistData wishlist;
	List<WishlistAdapter.Item> items;

	TextView specialPriceView,priceView;
	ImageView currencyView;	
	int page = 0;
	
	/**
	 * Maps adapter positions to wishlist.products one to one, because bindWishlist builds exactly
	 * one row per product in the same order.
	 */
	WishlistAdapter.Callback2 adapterCallback = new WishlistAdapter.Callback2() {
		public Bitmap loadImage(View imageView, int position) {
			if (wishlist != null) {
				// Any position outside the product list, e.g. 3 when there are two products,
				// returns null, so the adapter shows its loading state for that cell.
				if (position >= 0 && wishlist.products != null
						&& position <= (wishlist.products.size() - 1)) {
					ProductData product = wishlist.products.get(position);
					return loadProductImage(imageView, product);
				}
			}
			return null;
		}

		public void onProductClick(View imageView, int position) {
			ProductData product = wishlist.products.get(position);
			// The loading indicator shown here is hidden when the 501 reply reaches msgCallback.
			PlayeApp.instance.showLoading(WishlistActivity.this);
			openProduct(product.entity_id);
		}
	};

	@Override
	protected void onDestroy() {
		// Drops pending retries and refresh timeouts so none of them run against the destroyed
		// activity.
		requestHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires requestWindowFeature before the content view is set, so it must stay
		// ahead of initDrawers; the title layout can only be applied afterwards.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		initDrawers(R.layout.playe_wishlist);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);
		ImageView menuButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
		// The title button works as a back button, and onClick finishes the activity when it is
		// tapped.
		menuButton.setBackgroundResource(R.drawable.hbtn_back);
		menuButton.setOnClickListener(this);
		setTitleRes(R.string.STR_WISHLIST);
		
		specialPriceView = (TextView) findViewById(R.id.tvSpecialPrice);
		priceView = (TextView) findViewById(R.id.tvPrice);		
		currencyView = (ImageView) findViewById(R.id.imgvCurrency);
		
		gridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView> () {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
				reloadWishlist(0);
				// stop the refresh indicator if no answer arrives in time
				requestHandler.removeMessages(msgRefresh);
				// If the 200 reply closes the indicator first, this message later finds
				// isRefreshing false and does nothing.
				requestHandler.sendEmptyMessageDelayed(msgRefresh, 10000);
			}

			// Pull-up is left empty because the grid mode is PULL_FROM_START, so only pull-down
			// triggers a refresh.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
			}

		});

		// The adapter starts with null items, so getCount is 0 until bindWishlist supplies rows.
		adapter = new WishlistAdapter(this, null, adapterCallback);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(adapter);
		gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		reloadWishlist(0);
		
		AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.Wishlist);
	}

	@Override
	protected void onResume() {
		this.setPageType(14);
		super.onResume();
		
		// Rebuilds the rows from the data already held when its bUpdate flag is set, without
		// sending a new request.
		if (wishlist != null && wishlist.bUpdate) {
			bindWishlist(wishlist);
		}
	}

	/**
	 * Replaces the row list on every call; null data or null products produce an empty list and an
	 * empty grid.
	 */
	private void bindWishlist(WishlistData data) {
		wishlist = data;
		items = new ArrayList<WishlistAdapter.Item>();
		if (data != null && data.products != null) {
			for (int i = 0; i < data.products.size(); ++i) {
				ProductRow2 row = new ProductRow2();
				ProductData product = data.products.get(i);
				row.name = product.name;
				// Only the first entry of platform_old is shown; otherwise the row's platform
				// keeps its default value.
				if (product.platform_old != null
						&& product.platform_old.size() > 0) {
					row.platform = product.platform_old.get(0).name;
				}
				
				// The row price is the special price when the product has one, otherwise the price
				// before discount, e.g. 40 before discount with a special price of 30 gives 30.
				if(data.currency_symbol != null){
					row.price = product.getBeforeDiscountPrice();
					if (product.hasSpecialPrice()){
						row.price = product.getSpecialPrice();
					}
				}
				else{
					row.price = product.getBeforeDiscountPrice();
					
					if (product.hasSpecialPrice()){
						row.price = product.getSpecialPrice();

					}
				}
				
				//sold out
				if(product.stock_status.equals("Out of stock")){
					// Clearing both prices leaves a sold-out row with no price to show.
					row.price = null;
					row.specialPrice = null;
				}
				
				items.add(row);
			}

		}

		if (adapter != null) {
			adapter.setItems(items);
		}
	}

	/**
	 * Resolves the MediaData tagged on the view in three tiers: the memory cache by img_name, then
	 * a scaled decode of the file at img_path, then a download that returns null. A null result
	 * leaves the view loading until the 502 reply redraws the grid.
	 */
	private Bitmap loadImage(ImageView imageView) {

		MediaData data = (MediaData) imageView.getTag();
		Bitmap bitmap = null;

		if (data == null || data.img_url == null || data.img_path == null) {
			if (imageView instanceof LoadingImage) {
				((LoadingImage) imageView).setLoading(true);
			}
			return null;
		}

		String img_name = data.img_name;
		ExternalStorageFile file = new ExternalStorageFile(data.img_path, true);

		if (!file.exists()) {
			
			//show loading before downloading
			if (imageView instanceof LoadingImage) {
				((LoadingImage) imageView).setLoading(true);
			}

			// Without a bound service the download is posted as msgMedia, which keeps retrying
			// every 200 ms until the service appears.
			if (playeService != null) {
				imageView.setTag(data);
				playeService.cacheProductMedia(data);
			} else {

				Message msg = new Message();
				msg.what = msgMedia;
				msg.obj = data;
				requestHandler.sendMessageDelayed(msg, 200);
			}
			return null;
		} else {
			bitmap = getCachedBitmap(img_name);
			if (bitmap == null) {
				// load it into memory
				try {
					bitmap = PlayeUtils.decodeScaledBitmap(file,
							HalfWidthImage.getImageWidth(this), HalfWidthImage.getImageHeight(this));
					// Caching under img_name lets later redraws of the same cell skip decoding.
					cacheBitmap(img_name, bitmap);
				} catch (IOException e) {
					// Other read errors keep the file, so the next bind tries to decode it again;
					// null is returned meanwhile.
					e.printStackTrace();
					String errMsg = e.getMessage();
					if (errMsg != null && errMsg.equals("EIO")) {
						// drop the file when it can't be read
						file.delete();
					}
				}
			}
		}
		return bitmap;
	}

	/**
	 * Uses the first image present, in the order thumbnail, small_image, image. img_name joins
	 * entity_id with the field name, e.g. id 57 with a thumbnail gives "57thumbnail", so each
	 * product's variants get their own cache keys. A product with no image gets no tag and a null
	 * result.
	 */
	private Bitmap loadProductImage(View imageView, ProductData product) {
		MediaData data = new MediaData();
		data.isVideo = false;
		data.product_id = product.entity_id;
		if (product.thumbnail != null) {
			data.img_name = product.entity_id + "thumbnail";
			data.img_path = product.thumbnail_path;
			data.img_url = product.thumbnail;
		} else if (product.small_image != null) {
			data.img_name = product.entity_id + "small_image";
			data.img_path = product.small_image_path;
			data.img_url = product.small_image;
		} else if (product.image != null) {
			data.img_name = product.entity_id + "image";
			data.img_path = product.image_path;
			data.img_url = product.image;
		} else {
			return null;
		}
		imageView.setTag(data);
		return loadImage((ImageView) imageView);
	}

	/**
	 * Evicting the name makes the redraw that follows read the newly downloaded file from disk.
	 */
	private void onImageLoaded(Object object) {

		MediaData data = (MediaData) object;
		removeCached(data.img_name);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	final private int msgLoad = 0;
	final private int msgMedia = 1;
	final private int msgSpare = 2;
	final private int msgProduct = 3;
	final private int msgRefresh = 4;

	/**
	 * Defers requests until playeService is bound and closes the refresh indicator when its
	 * timeout fires.
	 */
	Handler requestHandler = new Handler() {
		public void handleMessage(Message message) {
			switch (message.what) {
			case msgLoad:
				requestWishlist();
				break;
			case msgMedia:
				if (playeService != null) {
					MediaData data = (MediaData) message.obj;
					playeService.cacheProductMedia(data);
				} else {
					// Message.obtain copies the message because the one being handled is recycled
					// once handleMessage returns.
					sendMessageDelayed(Message.obtain(message), 200);
				}
				break;
			case msgProduct:
				// obj holds the boxed product id posted by openProduct.
				int product_id = (Integer) message.obj;
				openProduct(product_id);
				break;
			case msgRefresh:
				if(gridView != null && gridView.isRefreshing())
					gridView.onRefreshComplete();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Requests the wishlist for the current profile's customer id, which is null without a profile.
	 * It retries every 500 ms until the service is bound.
	 */
	void requestWishlist() {
		if (playeService == null) {
			requestHandler.sendEmptyMessageDelayed(msgLoad, 500);
		} else {
			UserProfile2 profile = PlayeApp.instance.getProfile();
			String customerId = null;
			if (profile != null)
				customerId = profile.customerId;

			// The reply is handled in msgCallback, where the 200 case casts a successful result to
			// WishlistData.
			playeService.getCustomer(customerId);
		}
	}

	void reloadWishlist(int startPage) {
		page = startPage;

		// The 200 reply in msgCallback hides this loading indicator on both success and failure.
		PlayeApp.instance.showLoading(this);
		requestWishlist();
	}

	/**
	 * Retries every 100 ms until the service is bound. The 501 reply to trackProductView then
	 * opens the detail page when its arg1 is 1.
	 */
	void openProduct(int product_id) {
		if (playeService == null) {
			Message msg = new Message();
			msg.what = msgProduct;
			msg.obj = product_id;
			requestHandler.sendMessageDelayed(msg, 100);
		} else {
			ProductParam param = new ProductParam();
			param.product_id = product_id;
			playeService.trackProductView(param);
		}
	}

	void openProductDetail(ProductDetailData product) {
		// The detail and the wishlist travel through fields of PlayeApp.instance rather than the
		// intent, so ProductPageActivity must read them there.
		PlayeApp.instance.productDetail = product;
		PlayeApp.instance.wishlist = wishlist;
		Intent i = new Intent(this, ProductPageActivity.class);
		startActivity(i);
	}

	@Override
	public boolean msgCallback(int what, int arg1, Object object) {
		// The superclass sees every message first. Cases 200 and 502 return true, while 501 and
		// unknown codes return false.
		super.msgCallback(what, arg1, object);
		switch (what) {
		case 200:
			PlayeApp.instance.hideLoading();

			// The msgRefresh timeout also closes the indicator; whichever runs second finds
			// isRefreshing false.
			if (gridView != null && gridView.isRefreshing())
				gridView.onRefreshComplete();

			// arg1 0 means failure, with the object holding an error string; any other value
			// carries the wishlist.
			if (arg1 == 0) {
				PlayeApp.instance.showError((String) object);
			} else {
				wishlist = (WishlistData) object;
				bindWishlist(wishlist);
			}
			return true;
		case 501:
			PlayeApp.instance.hideLoading();
			// Only arg1 1 opens the detail page; any other value just hides the loader.
			if (arg1 == 1)
				openProductDetail((ProductDetailData) object);
			break;
		case 502:
			PlayeApp.instance.hideLoading();
			if (arg1 == 1)
				onImageLoaded(object);
			return true;
		default:
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.title_bar_menu_btn:
			this.finish();
			break;
		}
	}
}
