/*
 * Shows a pull-to-refresh grid of reward products and keeps it in step with a bound service.
 * loadRewards and requestRewards ask the service for up to 100 products, retrying through the
 * handler every 500 ms while playeService is null. The reply reaches msgCallback, which stores the
 * RewardsData, applies any points that came earlier, and passes it to showRewards to build the
 * adapter rows. Cell images come through itemImageProvider: from the bitmap cache, from the stored
 * file, or else fetched by the service, after which an image-loaded reply evicts the cache entry
 * and refreshes the grid. Tapping a product puts it and the list on PlayeApp.instance before
 * RewardsDetailsActivity starts, and that screen reads them from there.
 */
package com.ralrevik.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.customview.GcBarView;
import com.ralrevik.customview.HalfWidthImage;
import com.ralrevik.customview.LoadingImage;
import com.ralrevik.customview.SortMenu;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.data.RewardsData;
import com.ralrevik.item.ProductListItem;
import com.ralrevik.model.ProductRow2;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.storage.ExternalStorageFile;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RewardsActivity extends BaseFrameActivity implements View.OnClickListener, AdapterView.OnItemClickListener {	
    PullToRefreshGridView gridView;
    WishlistAdapter adapter;
    SortMenu    sortMenu;
    GcBarView pointsBar;
    /**
     * When this is 1, showRewards detaches and reattaches the adapter so the grid rebuilds every
     * cell; both refresh callbacks set it to 0.
     */
    private int refreshMode = 0;
    // points received before the rewards list arrived, -1 if none
    private int pendingPoints = -1;
    /**
     * Paging offset of the current request; requestRewards sends pullType 1 when it is 0 and 2
     * otherwise.
     */
    int offset;
    /**
     * Latest list from the service; the same object is also placed on PlayeApp.instance.rewards
     * for the details screen.
     */
    RewardsData rewards;
    List<WishlistAdapter.Item> productItems;
    /**
     * Hooks the adapter calls for each cell. Position indexes straight into rewards.products, so
     * the rows must keep the order that showRewards builds.
     */
    WishlistAdapter.Callback2 itemImageProvider = new WishlistAdapter.Callback2(){

		@Override
		public Bitmap loadImage(View v, int position) {
	        // Guards against a cell being drawn before any list arrives or after a shorter list
	        // replaced it; with 3 products, positions 0 to 2 load and position 3 returns null.
	        if (rewards != null && position >=0 && rewards.products != null && position <= rewards.products.size()-1) {
	        	ProductData product = rewards.products.get(position);
	        	return loadProductImage(v, product);
	        }
	        return null;
		}

		@Override
		public void onProductClick(View v, int position) {
	    	// The details screen reads this object from PlayeApp.instance rather than from the
	    	// Intent, so both shared fields are set before startActivity.
	    	ProductDetailData productDetail = new ProductDetailData();
	    	productDetail.store_id = 1;
	    	productDetail.currency_code = "NONE";
	    	productDetail.currency_symbol = "NONE";
	    	productDetail.productDetail = rewards.products.get(position);
	    	PlayeApp.instance.productDetail = productDetail;
	    	PlayeApp.instance.rewards = rewards;
	        Intent intent = new Intent(RewardsActivity.this, RewardsDetailsActivity.class);
	        startActivity(intent);
		}
    	
    };
    
    @Override
    protected void onDestroy() {
        // Drops queued retries and delayed image loads so the handler does not call into a
        // destroyed activity.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Android only accepts window features requested before the content view is set, so this
        // call stays ahead of the layout setup.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        initDrawers(R.layout.playe_rewards);

        // Customize the title bar
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);

        ImageView imgvBack = (ImageView) this.findViewById(R.id.title_bar_menu_btn);
        imgvBack.setBackgroundResource(R.drawable.hbtn_back);
        imgvBack.setOnClickListener(this);
        
        TextView tv = (TextView)findViewById(R.id.title_bar_name);
        setTitleRes(R.string.STR_REWAREDS);
        tv.setOnClickListener(this);
        
        initPointsBar();      
        initSortMenu();
        
        List<ProductListItem> blogItemList = new ArrayList<ProductListItem>();
        
        for (int i = 0; i < 11; i++) // Fake data
        {
        	ProductListItem bi = new ProductListItem();
        	bi.name = "sName"+i;
            bi.platform = "sPlatForm"+i;
        	blogItemList.add(bi);
        }
        
        gridView = (PullToRefreshGridView) findViewById(R.id.pull_refresh_grid);
        // A pull-down reloads from offset 0 and arms a 10-second MSG_STOP_REFRESH so the spinner
        // ends even if no reply comes; any earlier timeout is removed first so only one is
        // pending.
        gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

 			@Override
 			public void onPullDownToRefresh(PullToRefreshBase<GridView> refreshView) {
 				loadRewards(0);
 				handler.removeMessages(MSG_STOP_REFRESH);
 				handler.sendEmptyMessageDelayed(MSG_STOP_REFRESH, 10000);
 		        
 				refreshMode = 0; 
 			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> refreshView) {
				refreshMode = 0;
			}
         });
        // The adapter starts with no items; showRewards fills it once the service replies.
        adapter = new WishlistAdapter(this, null, itemImageProvider);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(adapter);
        gridView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        // First load from offset 0; the grid is not refreshing yet, so the loading overlay is
        // shown.
        loadRewards(0);
        
        AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.Rewards);
    }

    @Override
    protected void onResume() {
    	setPageType(15);
        super.onResume();
        // When the stored list carries bUpdate, the rows are rebuilt from it on return.
        if (rewards != null && rewards.bUpdate) {
        	showRewards(rewards);
        }
        // MSG_RESUME retries checkConnection every 200 ms until the service is bound; removing it
        // first keeps a single retry chain in the queue.
        if (handler != null) {
        	handler.removeMessages(MSG_RESUME);
        	handler.sendEmptyMessage(MSG_RESUME);
        }
    }  
    
    
  	/**
  	 * Rebuilds all adapter rows from the given list, one ProductRow2 per product in the same
  	 * order. A null list or null products gives an empty grid.
  	 */
  	private void showRewards(RewardsData rewards) {
    	this.rewards = rewards;
        productItems = new ArrayList<WishlistAdapter.Item>();
        if (rewards != null && rewards.products != null) {
        	for (int i=0; i < rewards.products.size(); i++) {
        		ProductRow2 ai = new ProductRow2();
        		
        		ProductData product = rewards.products.get(i);
        		
        		ai.name = product.name;
        		
        		// Only the first old platform entry is shown; with none, the row's platform stays
        		// unset.
        		if (product.platform_old != null && product.platform_old.size() > 0) {
        			ai.platform = product.platform_old.get(0).name;
        		}
        		// price holds the pre-discount amount; specialPrice is set only when the product
        		// has one.
        		ai.price = product.getBeforeDiscountPrice();
        		if (product.hasSpecialPrice())
        			ai.specialPrice = product.getSpecialPrice();
        		ai.setShowLeased(false);
                ai.setShowPoints(true);
                // points arrives as a string; Integer.parseInt throws NumberFormatException on
                // null or non-numeric text, which stops the whole rebuild.
                ai.points = Integer.parseInt(product.points);
                
                productItems.add(ai);
        	}
        }

        if(adapter!=null){
        	adapter.setItems(productItems);
            if (refreshMode == 1) {
            	// force the grid to rebuild its views
            	gridView.setAdapter(null);
            	gridView.invalidate();
            	gridView.setAdapter(adapter);
            }
        }
	}
    
    /**
     * Returns the bitmap for the MediaData tagged on img, or null while it is not available. It
     * needs a URL and a path; with the file on disk it takes the cached copy or decodes the file
     * to the half-width item size and caches it under img_name. A decode failure with message EIO
     * deletes the file, so the next call finds it missing and asks for it again.
     */
    private Bitmap loadImage(ImageView img) {
    	Bitmap bitmap = null;
        MediaData media = (MediaData)img.getTag();
        if(media != null && media.img_url != null && media.img_path != null)
        {
            String key = media.img_name;
    		ExternalStorageFile imgFile = new ExternalStorageFile(media.img_path, true);
    		if(imgFile.exists()){
    			bitmap = getCachedBitmap(key);
	        	if(bitmap == null)
	        	{
	        		try {
	    				bitmap = PlayeUtils.decodeScaledBitmap(imgFile, HalfWidthImage.getItemWidth(this), HalfWidthImage.getItemHeight(this));
	    				cacheBitmap(key, bitmap);
	    			} 
	    			catch (IOException e) {
	    				e.printStackTrace();
	    				String message = e.getMessage();
	    				if (message != null && message.equals("EIO")) {
	    					imgFile.delete();
	    				}
	    			}
	        	}
	        }
           	else {
    			if (img instanceof LoadingImage) {
    				((LoadingImage) img).setLoading(true);
    			}
    			if (playeService != null) {
	        		img.setTag(media);
	        		playeService.cacheProductMedia(media);
    			} else {
	        		Message msg = new Message();
	                msg.what = MSG_LOAD_IMAGE;
	                msg.obj = media;
	                handler.sendMessageDelayed(msg, 200);
    			}
    		}
        }
        else {
			if (img instanceof LoadingImage) {
				((LoadingImage) img).setLoading(true);
			}
        }
        
		return bitmap;
    	
    }
    
    /**
     * Takes the first present field among thumbnail, small_image and image, and keys the cache by
     * entity id plus the field name, so entity 42 with only small_image gives key 42small_image.
     * With none of them it returns null and the view's tag is left unchanged.
     */
    private Bitmap loadProductImage(View img, ProductData data) {
    	String image_name;
    	String image_path;
    	String image_url;
    	
  	 	MediaData media = new MediaData();
  	 	media.isVideo = false;
    	if(data.thumbnail!=null)
    	{
    		media.product_id = data.entity_id;
            image_name = data.entity_id+"thumbnail";
            image_path = data.thumbnail_path;
            image_url = data.thumbnail;
    	}
    	else if(data.small_image!=null)
    	{
    		media.product_id = data.entity_id;
            image_name = data.entity_id+"small_image";
            image_path = data.small_image_path;
            image_url = data.small_image;
    	}
    	else if(data.image!=null)
    	{
    		media.product_id = data.entity_id;
            image_name = data.entity_id+"image";
            image_path = data.image_path;
            image_url = data.image;
    	}
    	else
    	{
    		return null;
    	}
  	 	
  	 	media.img_name = image_name;
  	 	media.img_url = image_url;
  	 	media.img_path = image_path;
  	 	
	    // loadImage reads the MediaData back from this tag.
	    img.setTag(media);
    	return loadImage((ImageView)img);
	}
    
    
    /**
     * Runs after the service reports a fetched image: evicting the old entry makes the next pass
     * through loadImage decode the new file.
     */
    private void refreshImage(Object o) {
    	MediaData m = (MediaData) o;
    	removeCached(m.img_name);
        //Update the adapter
        if(adapter!=null)
        {
        	adapter.notifyDataSetChanged();
        }
    }
    
    private final int MSG_REFRESH		= 0;
    private final int MSG_LOAD_IMAGE	= 1;
    private final int MSG_STOP_REFRESH	= 4;
    private final int MSG_RESUME	= 5;
    
    /**
     * Handler on the thread that creates the activity. MSG_LOAD_IMAGE and MSG_RESUME re-post
     * themselves every 200 ms, and MSG_REFRESH retries through requestRewards every 500 ms, until
     * playeService is non-null.
     */
    Handler handler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_REFRESH:
            	requestRewards();
            	break;
            case MSG_LOAD_IMAGE: {
            	if (playeService != null) {
            		MediaData m = (MediaData) msg.obj;
            		playeService.cacheProductMedia(m);
            	}
            	else {
	            	// A new Message is built because the one being handled is recycled once
	            	// handleMessage returns.
	            	Message m = new Message();
	            	m.what = msg.what;
	            	m.obj = msg.obj;
	            	sendMessageDelayed(m, 200);
            	}
            	break;
            }
            case MSG_STOP_REFRESH: {
                // Pull-down timeout: ends the spinner only if the reply has not already done so.
                if (gridView != null && gridView.isRefreshing()) {
                	gridView.onRefreshComplete();
                }
                break;
            }
            case MSG_RESUME: {
            	if (playeService != null) {
            		playeService.checkConnection();
            	}
            	else {
	                sendEmptyMessageDelayed(msg.what, 200);
            	}
                break;
            }
            }
        }
    };

    // requests the rewards list, retrying until the service is bound
    void requestRewards() {
    	if (playeService == null) {
    		handler.sendEmptyMessageDelayed(MSG_REFRESH, 500);
    		return;
    	}
    	PlayeApp.instance.rewards = rewards;
        ProductParam pullData = new ProductParam();
        // Offset 0 gives pullType 1 and offset 100 gives pullType 2; each request asks for at most
        // 100 products.
        pullData.pullType = ((offset == 0) ? 1 : 2);
        pullData.limit = 100;
        pullData.offset = offset;
	    playeService.getFilteredProducts(pullData);
    }

    /**
     * The loading overlay is skipped during a pull-down because the grid already shows its own
     * spinner; msgCallback hides it when the list reply arrives.
     */
    void loadRewards(int offset) {
    	this.offset = offset;
        if (gridView == null || !gridView.isRefreshing()) {
        	PlayeApp.instance.showLoading(this);
        }
        
        requestRewards();
   }
    
    @Override
    public boolean msgCallback(int msgType, int result, Object obj)  {
    	super.msgCallback(msgType, result, obj);
    	switch (msgType) {
    	case 301: // rewards list
            if (gridView != null && gridView.isRefreshing()) {
            	gridView.onRefreshComplete();
            }
            // A result of 0 means failure and obj is the message to show; otherwise obj is the
            // RewardsData.
            if (result == 0) {
            	PlayeApp.instance.showToast((String)obj);
            }
            else {
            	rewards = (RewardsData) obj;
                // Points that arrived before this list are applied now and cleared, so an old
                // value is not reused on the next reload.
                if (pendingPoints >= 0) {
                	rewards.iRewardPoints = pendingPoints;
                	pendingPoints = -1;
                }
            	showRewards(rewards);
            }
            PlayeApp.instance.hideLoading();
            return true;
    	    
    	case 502: // image loaded
           	if (result == 1) {
        	    refreshImage(obj);
           	}
            return true;

    	case 305: // reward points
            // Points update the bar at once; if no list has arrived yet they wait in pendingPoints
            // until one does.
            if (result == 1 && obj instanceof Integer) {
            	Integer p = (Integer) obj;
            	if (pointsBar != null) {
            		pointsBar.setCount(p.intValue());
            	}
            	if (rewards != null)
            		rewards.iRewardPoints = p;
            	else
            		pendingPoints = p;
            }
            return false;
    	}
        return false;
    }
    
    /**
     * The bar is created in code, and its count is filled later by the points reply.
     */
    void initPointsBar() {
        pointsBar = new GcBarView(this);
        pointsBar.refresh(this);
        pointsBar.setTipsRes(R.string.STR_REWARDS_TIPS);
    }
    
    void initSortMenu() {
        List<SortMenu.SortOption> options = new ArrayList<SortMenu.SortOption>();
        options.add(SortMenu.SortOption.ENUM_SORT_CLEAR);
        options.add(SortMenu.SortOption.ENUM_SORT_A_TO_Z);
        options.add(SortMenu.SortOption.ENUM_SORT_PROMOTION_RELEASE_DATE);
        options.add(SortMenu.SortOption.ENUM_SORT_PRICE_HIGHT_TO_LOW);
        options.add(SortMenu.SortOption.ENUM_SORT_PRICE_LOW_TO_HIGHT);
        
        sortMenu = new SortMenu(RewardsActivity.this,options);
        
        sortMenu.setSelectListener(new SortMenu.OnSortSelectedListener() {

            @Override
            public void onSortSelected(SortMenu.SortOption sort) {
                if(sort != null){
                    switch (sort) {
                        case ENUM_SORT_CLEAR:
                            break;
                        case ENUM_SORT_A_TO_Z:
                            break;
                        case ENUM_SORT_PROMOTION_RELEASE_DATE:
                            break;
                        case ENUM_SORT_PRICE_HIGHT_TO_LOW:
                            break;
                        case ENUM_SORT_PRICE_LOW_TO_HIGHT:
                            break;

                        default:
                            break;
                    }
                }
            }
        });

        
        sortMenu.setVisibility(View.GONE);
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                finish();
                break;
        }
    }
 	   
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
	}

}
