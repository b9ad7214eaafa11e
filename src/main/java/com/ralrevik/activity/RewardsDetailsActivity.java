/*
 * Shows one reward product picked on the rewards list and lets the user redeem it. It takes the
 * ProductDetailData left on PlayeApp.instance, closes at once if there is none, then fills in the
 * name, points, description and image. The image comes from the bitmap cache or the stored file;
 * otherwise the service is asked to fetch it, and a later reply reloads it. A handler retries
 * service calls every 200 ms until playeService is bound, and points replies update both the bar
 * and the shared rewards list.
 */
package com.ralrevik.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.customview.GcBarView;
import com.ralrevik.customview.LoadingImage;
import com.ralrevik.customview.PopupDialog;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.item.PlaceholderItem;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.storage.ExternalStorageFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RewardsDetailsActivity extends BaseFrameActivity implements View.OnClickListener {	
    private ImageView imageView;

    /**
     * Created on first use and reused on later taps.
     */
    PopupDialog cartDialog;

    ProductDetailData productDetail;
    GcBarView pointsBar;

    TextView nameView;
    TextView stateView;
    TextView platformView;
    TextView pointsView;
    TextView priceView;
    TextView detailsView;
    TextView wishlistButton;
    
    @Override
    protected void onDestroy() {
        // Drops queued retries so none run after the activity is destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Android only accepts window features requested before the content view is set, so this
        // call stays ahead of the layout setup.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        
        initDrawers(R.layout.playe_rewards_details);

        // Customize the title bar
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);
        
        ImageView imgvBack = (ImageView) this.findViewById(R.id.title_bar_menu_btn);
        imgvBack.setBackgroundResource(R.drawable.hbtn_back);
        imgvBack.setOnClickListener(this);
        
        TextView tv = (TextView)findViewById(R.id.title_bar_name);
        setTitleRes(R.string.STR_REWAREDS);
        tv.setOnClickListener(this);

        Button btnRedeemNow = (Button) this.findViewById(R.id.btnRedeemNow);
        btnRedeemNow.setOnClickListener(this);
        
        wishlistButton = (TextView) this.findViewById(R.id.tvAddtoWishlist);
        wishlistButton.setOnClickListener(this);
        
        // The list screen places the chosen product here before starting this activity; without it
        // there is nothing to show, so the screen closes and returns.
        productDetail = PlayeApp.instance.productDetail;
        if (productDetail == null || productDetail.productDetail == null) {
        	finish();
        	return;
        }
        
        nameView = (TextView)findViewById(R.id.tvName);
        platformView = (TextView)findViewById(R.id.tvPlatform);
        priceView = (TextView)findViewById(R.id.tvPrice);
        stateView = (TextView)findViewById(R.id.tvState);
        pointsView = (TextView)findViewById(R.id.tvItemGcCount);
        detailsView = (TextView)findViewById(R.id.tvDetails);
        
        nameView.setText(productDetail.productDetail.name);
        // points is a String, so it is shown as text and not looked up as a resource id.
        pointsView.setText(productDetail.productDetail.points);
        
        initPointsBar();      
        
        buildPlaceholderItems();

        imageView = (ImageView)findViewById(R.id.imgvIcon);
        loadProductImage(imageView);

        // Description and short description are joined with br tags and parsed as HTML, so markup
        // inside them is rendered; a null field appears as the text null.
        String desc = getString(R.string.STR_DESCRIPTION) + "<br>"+productDetail.productDetail.description;
        String info = getString(R.string.STR_INFO)+"<br>"+productDetail.productDetail.short_description;
        
        String tips = desc + "<br><br>" + info;
        
        detailsView.setText(Html.fromHtml(tips));
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (handler != null) {
        	// Only one MSG_REFRESH is kept queued. It retries checkConnection every 200 ms until the
        	// service is bound.
        	handler.removeMessages(MSG_REFRESH);
        	handler.sendEmptyMessage(MSG_REFRESH);
        }
    }

    void buildPlaceholderItems() {
        List<PlaceholderItem> items = new ArrayList<PlaceholderItem>();
        for (int i = 0; i < 10; i++) {
            PlaceholderItem item = new PlaceholderItem();
            item.value = 0;
            items.add(item);
        }
    }



    /**
     * Starts the bar from the points held in the shared list, if there is one; a later points
     * reply updates it.
     */
    void initPointsBar() {
        pointsBar = new GcBarView(this);
        pointsBar.refresh(this);
        pointsBar.setTipsRes(R.string.STR_REWARDS_TIPS);
        if (PlayeApp.instance.rewards != null) {
        	pointsBar.setCount(PlayeApp.instance.rewards.iRewardPoints);
        }
    }
    
    private final int MSG_REFRESH		= 5;
    private final int MSG_LOAD_IMAGE	= 1;
    
    /**
     * MSG_LOAD_IMAGE and MSG_REFRESH both re-post themselves every 200 ms while playeService is
     * null.
     */
    Handler handler = new Handler() {
    	@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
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
            case MSG_REFRESH: {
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

    // asks before adding an item that is already in the cart
    private void confirmAddToCart() {
        // The dialog and its listener are built once; the message is set again on each call.
        if (cartDialog == null) {
        	cartDialog = new PopupDialog(this);
        	cartDialog.setTitleRes(R.string.STR_ADD_TO_CART);
        	cartDialog.setButtonLabels(R.string.STR_CONTINUE_CAP, R.string.STR_CANCEL_CAP);
            cartDialog.setConfirmListener(new PopupDialog.ConfirmListener() {

                @Override
                public boolean onConfirm(boolean confirmed) {
                	// Only a confirmed choice adds the item; cancelling leaves the cart unchanged.
                	if (confirmed) {
                		addToCart(productDetail);
                	}
                    return true;
                }
            	
            });
        }
        cartDialog.setMessageRes(R.string.STR_ITEM_EXIST_IN_CART);
        cartDialog.show();
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_bar_menu_btn:
                finish();
                break;
            case R.id.title_bar_name:
                finish();
                break;
            // Redeeming an item already in the cart asks the user first; otherwise it is added at
            // once.
            case R.id.btnRedeemNow:
            {
            	if (isInCart(productDetail)) {
                    confirmAddToCart();
            	}
            	else {
                    addToCart(productDetail);
            	}
            }
        }
    }	

    @Override
    public boolean msgCallback(int msgType, int result, Object obj)  {
    	// Both 301 and 502 replies are treated as image results; refreshImage ignores any reply
    	// whose object is not the MediaData tagged on this screen's image.
    	super.msgCallback(msgType, result, obj);
    	switch (msgType) {
    	case 305: // reward points
            if (result == 1 && obj instanceof Integer) {
            	Integer p = (Integer) obj;
            	if (pointsBar != null) {
            		pointsBar.setCount(p.intValue());
            	}
            	// The shared list is the same object the list screen holds, so that screen shows
            	// the new balance as well.
            	if (PlayeApp.instance.rewards != null)
            		PlayeApp.instance.rewards.iRewardPoints = p;
            }
            return false;
    	case 301:
    	case 502:
           	if (result == 1) {
        	    refreshImage(obj);
           	}
            return true;
    	}
        return false;
    }
       
    /**
     * Takes thumbnail, then small_image, then image, and keys the cache by the file name of the
     * chosen URL. With none of them, no tag is set and nothing loads.
     */
    private void loadProductImage(ImageView img) {
    	String image_name;
    	String image_path;
    	String image_url;
    	
  	 	MediaData media = new MediaData();
  	 	media.isVideo = false;
    	
  	 	ProductData data = productDetail.productDetail;
  	 	
    	if(data.thumbnail!=null)
    	{
    		image_name = com.elvalia.mechat.CommonUtils.getFileName(data.thumbnail);
            image_path = data.thumbnail_path;
            image_url = data.thumbnail;
    	}
    	else if(data.small_image!=null)
    	{
    		image_name = com.elvalia.mechat.CommonUtils.getFileName(data.small_image);
            image_path = data.small_image_path;
            image_url = data.small_image;
    	}
    	else if(data.image!=null)
    	{
    		image_name = com.elvalia.mechat.CommonUtils.getFileName(data.image);
            image_path = data.image_path;
            image_url = data.image;
    	}
    	else
    	{
    		return;
    	}
  	 	
  	 	media.img_name = image_name;
  	 	media.img_url = image_url;
  	 	media.img_path = image_path;
  	 	
        img.setTag(media);
    	loadImage((ImageView)img);
	}
    
    
    /**
     * Unlike the grid version, this sets the bitmap on the view itself, decoding with both bounds
     * set to 320. If the file is missing or decoding fails, the view shows loading and the service
     * is asked to fetch the file.
     */
    private void loadImage(ImageView img) {
    	if (img == null) {
    		return;
    	}
        MediaData media = (MediaData)img.getTag();
        Bitmap bitmap = null;
        if(media != null && media.img_url != null && media.img_path != null) {
            String key = media.img_name;
			ExternalStorageFile imgFile = new ExternalStorageFile(media.img_path, true);
			if(imgFile.exists()){
				bitmap = getCachedBitmap(key);
	        	if(bitmap == null)
	        	{
	        		try {
		            	int maxSize = 320;
	        			bitmap = PlayeUtils.decodeScaledBitmap(imgFile, maxSize, maxSize);
	    				cacheBitmap(key, bitmap);
	    			} 
	    			catch (IOException e) {
	    				e.printStackTrace();
	    				String message = e.getMessage();
	    				// Deleting the file makes the next load find it missing and request it
	    				// again.
	    				if (message != null && message.equals("EIO")) {
	    					imgFile.delete();
	    				}
	    			}
	        	}
	        }
        	if (bitmap != null) {
        		img.setImageBitmap(bitmap);
        	}
            else
        	{
        		if (img instanceof LoadingImage) {
        			((LoadingImage) img).setLoading(true);
        		}
        		img.setTag(media);
        		requestImage(media);
        	}
        }
           	else {
    		if (img instanceof LoadingImage) {
    			((LoadingImage) img).setLoading(true);
    		}
    	}
        
    }
    

    /**
     * Asks the service to fetch the file. While it is unbound, a queued MSG_LOAD_IMAGE keeps
     * retrying every 200 ms.
     */
    private void requestImage(MediaData media) {
		if (playeService != null) {
    		playeService.cacheProductMedia(media);
		} else {
    		Message msg = new Message();
            msg.what = MSG_LOAD_IMAGE;
            msg.obj = media;
            handler.sendMessageDelayed(msg, 200);
		}
	}
    
    /**
     * Identity check: only the exact MediaData object tagged on imageView matches, so a reply for
     * any other object is ignored. On a match, the cached copy is evicted and the image is rebuilt
     * from the file.
     */
    private boolean refreshImage(Object o) {
        if (imageView.getTag() == o) {
        	MediaData m = (MediaData) o;
        	removeCached(m.img_name);
        	loadProductImage(imageView);
        	return true;
        }
        return false;
    }
    

}
