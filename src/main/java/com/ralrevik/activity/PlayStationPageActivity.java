/*
 * Shows a pull-to-refresh list with one featured store and a set of browse stores, built from the
 * app-wide browserStoreList. A private Handler defers category requests, product list requests and
 * media caching, re-posting them every 200 ms until playeService is bound. A refresh requests two
 * category sets and arms a 10-second timeout, and the lists are rebuilt only after msgCallback
 * reports both sets ready. Tapping a store opens the rewards page or requests the store's product
 * list, and that result opens the sales page. Images are decoded from local files into a bitmap
 * cache, or requested from the service and re-bound when message 502 reports them ready.
 */
package com.ralrevik.activity;

import CalleLin.PlaystationListAdapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralrevik.customview.LoadingImage;
import com.ralrevik.data.BrowseStoreData;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductListData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.ProductLoader;
import com.ralrevik.playe.R;
import com.ralrevik.storage.ExternalStorageFile;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;

public class PlayStationPageActivity extends BaseFrameActivity implements OnClickListener {
    int screenWidth,screenHeight;
    
    private String title;
    private ArrayList<Object> featuredItems;
    private ArrayList<Object> browseItems;
    private ImageView menuButton;
	private PullToRefreshListView listView;
    private PlaystationListAdapter adapter;
    private int categoryId;
    private String categoryName;
    /**
     * Each flag becomes 1 when its category request succeeds. The lists are rebuilt only once both
     * are 1, and requestCategories resets both to 0.
     */
    private int featureReady = 0;
    private int listReady = 0;
    long lastUpdateTime = 0;
    final long refreshDelay = 5000;
    /**
     * Set by openStore and read later by handler message 3, so the most recent tap decides what is
     * requested.
     */
    private ProductParam productParam;
    
    @Override
    protected void onDestroy() {
        // Clears every pending message, which stops the self-rescheduling 200 ms retries and the
        // refresh timeout from running after destruction.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initDrawers(R.layout.playe_playstation);

    	
		WindowManager wm = getWindowManager();
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();
    	
    	Intent i = getIntent();
    	if (i != null) {
    		title = i.getStringExtra("title");
    		setTitle(title);
        }
    	
		// Both lists are built before initListView because the adapter is constructed with them.
		// If the store data is missing, they stay null.
		buildFeaturedItems();
		buildBrowseItems();
		initMenuButton();
		initListView();
    }
    


	@Override
	protected void onResume() {
		setPageType(17);
		if (adapter != null) {
			// Re-binding the rows here makes each visible image go through loadImage again.
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}
    
    /**
     * Builds featuredItems. The same list is reused and holds at most one element.
     * When the data is missing, the list keeps whatever it already had.
     */
    private void buildFeaturedItems() {

		if (PlayeApp.instance.browserStoreList != null && PlayeApp.instance.browserStoreList.featureItem != null) {
			if (featuredItems == null) {
				featuredItems = new ArrayList<Object>();
			}
			featuredItems.clear();
			featuredItems.add(PlayeApp.instance.browserStoreList.featureItem);
		} else {
			PlayeUtils.debugLog("PlayeApp.mInstance.sBrowserStoreListData == null? " + (PlayeApp.instance.browserStoreList == null));
			if (PlayeApp.instance.browserStoreList != null)
				PlayeUtils.debugLog("featureItem == null");
		}
    }    
    
    /**
     * Builds browseItems. Only non-null entries are copied, so a source of 3
     * with one null gives 2 items.
     */
    private void buildBrowseItems() {
		if (PlayeApp.instance.browserStoreList != null && PlayeApp.instance.browserStoreList.list != null) {
			if (browseItems == null) {
				browseItems = new ArrayList<Object>();
			}
			browseItems.clear();
			BrowseStoreData store;
			for (int i=0; i<PlayeApp.instance.browserStoreList.list.size(); i++) {				
				store = PlayeApp.instance.browserStoreList.list.get(i);
				if (store != null) {
					browseItems.add(store);
				}
			}
		}
    }
    
	private void initListView() {
		listView = (PullToRefreshListView) findViewById(R.id.playstation_gridview);
		// Only a pull from the top starts a refresh, so the second callback is left empty.
		listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);

		adapter = new PlaystationListAdapter(this, featuredItems, browseItems, imageLoadListener);
		listView.setAdapter(adapter);
		
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void a(PullToRefreshBase<ListView> refreshView) {
				requestCategories();
				// Any earlier timeout is removed before a new one is armed, so the spinner is
				// forced to stop 10 s after the latest pull even if no reply arrives.
				handler.removeMessages(2);
				handler.sendEmptyMessageDelayed(2, 10000);
			}

			@Override
			public void b(PullToRefreshBase<ListView> refreshView) {
			}
		});
		
		adapter.setOnItemClickListener(new PlaystationListAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(View v, Object item) {
				if (item instanceof BrowseStoreData) {
					BrowseStoreData b = (BrowseStoreData) item;
					// A store whose url_key is "redeemable", in any letter case, opens the rewards
					// page instead of a product list.
					if (b.url_key.equalsIgnoreCase("redeemable")) {
						Intent intent = new Intent(PlayStationPageActivity.this, RewardsActivity.class);
						startActivity(intent);
					} else {
						openStore(b);
					}
				}
			}
			
		});
		
	}

	private void requestCategories() {
		if (playeService != null) {
			// Both flags are reset before the two requests so the rebuild waits for two fresh
			// replies.
			featureReady = 0;
			listReady = 0;
			ProductLoader.getInstance().requestCategories(0);
			ProductLoader.getInstance().requestCategories(1);			
		} else {
			// Without the service, message 4 calls this method again after 200 ms, repeating until
			// the service is bound.
			handler.sendEmptyMessageDelayed(4, 200);
		}
	}

	private void finishRefresh() {
		handler.removeMessages(2);
		if (listView != null && listView.isRefreshing()) {
			// Completes the refresh only while it is still showing, so a late reply after the
			// timeout does nothing here.
			listView.onRefreshComplete();
		}
	}

	private void openStore(BrowseStoreData b) {
 		if (b != null) {
 			productParam = new ProductParam();
 			productParam.category_id = b.entity_id;
 			categoryId = productParam.category_id;
 			categoryName = b.name;
 			// Requests up to 200 products from the start of the category.
 			productParam.limit = 200;
 			productParam.offset = 0;
 			productParam.userObject = null;
 			// The request goes through handler message 3, which waits for the service before
 			// showing the dialog and calling the loader.
 			handler.sendEmptyMessageDelayed(3, 200);
		}
	}
    
    private void initMenuButton() {
		menuButton = (ImageView)findViewById(R.id.title_bar_menu_btn);
		menuButton.setBackgroundResource(R.drawable.btn_back);
		menuButton.setOnClickListener(this);
    }
    
    
	private void loadImage(ImageView v, MediaData media){ 
		// With no media, URL or path, the view only shows its loading state and no download is
		// requested.
		if (media == null || media.img_url == null || media.img_path == null) {
			if (v instanceof LoadingImage) {
				((LoadingImage)v).setLoading(true); 
			}
			return;
		} 		
		
		// The bitmap cache is keyed by img_name, not by the image URL.
		String img_url = media.img_name; 
		ExternalStorageFile exFile = new ExternalStorageFile(media.img_path, true);
		// A missing file falls through to the download request below.
		if (!exFile.exists()) {	//file not found, we need download the file
		} else {
			Bitmap bitmap = getCachedBitmap(img_url);
			if (bitmap == null) {
				try {
					// Featured images are decoded within 480 by 480 and thumbnails within 240 by
					// 240.
					if (media.isFeatured) {
						bitmap = PlayeUtils.decodeScaledBitmap(exFile, 480, 480);
					} else {
						bitmap = PlayeUtils.decodeScaledBitmap(exFile, 240, 240);
					}
					cacheBitmap(img_url, bitmap);
				} catch(IOException e) {
					e.printStackTrace();
					String info = e.getMessage();
					// An IOException whose message is "EIO" deletes the file so the next bind
					// downloads it again. Other errors keep the file.
					if (info != null && info.equals("EIO")) {
						exFile.delete();
					}
				} 
			}
			if (bitmap != null) {
				v.setImageBitmap(bitmap);
				return;
			}
		}

		// Reached when the file is missing or no bitmap could be decoded. Without the service,
		// handler message 1 retries the caching request every 200 ms.
		if (v instanceof LoadingImage) {
			((LoadingImage)v).setLoading(true); 
		}
		if (playeService != null) {
			playeService.cacheProductMedia(media);
		} else {
			Message msg = new Message();
			msg.what = 1; 
			msg.obj= media; 
			handler.sendMessageDelayed(msg, 200);
		}
	}
	
	PlaystationListAdapter.OnImageBindListener imageLoadListener = new PlaystationListAdapter.OnImageBindListener() {
		
		@Override
		public void onBindImage(View v, boolean isFeature) {
			requestImage(v, isFeature);
		}
	};
	
	private void requestImage(View v, boolean isFeature) {
		// Expects the row view's tag to hold the BrowseStoreData being bound.
		BrowseStoreData b = (BrowseStoreData) (v.getTag());
		MediaData m = new MediaData();
		m.isFeatured = isFeature;
		m.isVideo = false;
		if (isFeature) {
			// For entity_id 42 the names are "42image" and "42thumbnail", so featured and
			// thumbnail bitmaps are cached apart.
			m.img_name = b.entity_id + "image";
			m.img_path = b.img_path;
			m.img_url = b.image;
		} else {
			m.img_name = b.entity_id + "thumbnail";
			m.img_path = b.thumbnail_path;
			m.img_url = b.thumbnail;
		}
		
		loadImage((ImageView)v, m);
	}
	
	private void onMediaReady(Object obj) {
		MediaData m = (MediaData) obj;
		// Dropping the cached bitmap makes the next bind, triggered by notifyDataSetChanged,
		// decode the freshly stored file.
		removeCached(m.img_name);
		if (adapter != null) adapter.notifyDataSetChanged();
	}
	
	private Handler handler = new Handler()
	{
		
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case 1: 
				if (playeService != null) {
					playeService.cacheProductMedia((MediaData)msg.obj);
				} else {
					// A copy is posted because the message being handled cannot be queued again
					// while it is still in use.
					Message mg = Message.obtain(msg);
					handler.sendMessageDelayed(mg, 200);
				}
				break;	
			case 2:
				finishRefresh();
				break;
			case 3:
				if (playeService != null) {
					PlayeApp.instance.showLoadingDialog(PlayStationPageActivity.this);
					ProductLoader.getInstance().requestProductList(productParam);
				} else {
					handler.sendEmptyMessageDelayed(3, 200);
				}
				break;
			case 4:
				requestCategories();
				break;
			default:
				break;
			}
		}
	
	};

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.title_bar_menu_btn:
			finish();
			break;
		}
	}
	
	@Override
	public boolean msgCallback(int pMessageType, int arg1, Object arg2) {
    	// The base handler runs first, but its return value is ignored.
    	super.msgCallback(pMessageType, arg1, arg2);

		boolean result = true;
		switch (pMessageType) {
		case 500:
			PlayeApp.instance.dismissLoadingDialog();
			if (arg1 == 1) {
				// On success the product list is stored app-wide and the sales page opens with the
				// category saved by openStore.
				if (arg2 instanceof ProductListData) {
					ProductListData productList = (ProductListData) arg2;
					PlayeApp.instance.productList = productList;
					Intent i = new Intent(PlayStationPageActivity.this, SalesPageActivity.class);
					i.putExtra("category_id", categoryId);
					i.putExtra("category_name", categoryName);
					startActivity(i);
				}
			}
			break;
		case 700:
			PlayeApp.instance.dismissLoadingDialog();
			// arg2 must be an Integer. Type 1 marks the featured set ready and any other value
			// marks the list. For example, a type 1 success followed by a type 0 success sets both
			// flags to 1 and triggers the rebuild. A failure on either stops the spinner without
			// rebuilding.
			int type = (Integer) arg2;
			if (arg1 == 1) {
				if (type == 1) {
					featureReady = 1;
				} else {
					listReady = 1;
				}
				if (featureReady == 1 && listReady == 1) {
					finishRefresh();
					buildFeaturedItems();
					buildBrowseItems();
					if (adapter != null) {
						adapter.updateData(featuredItems, browseItems);
					}
				}
			} else {
				finishRefresh();
			}
			break;
		case 502:
			PlayeApp.instance.dismissLoadingDialog();
			if (arg1 == 1) {
				// arg2 is cast to MediaData in onMediaReady, so message 502 must carry one.
				onMediaReady(arg2);
			}
			break;
		case 1702:
			// Message 1702 is consumed with no action, while unhandled types return false.
			break;
		default:
			result = false;
			break;
		}
		return result;
	}
}
