/*
 * Shows one product's media in a swipeable slider with a row of page dots, plus its description
 * and title. The product detail and media list are read from shared app state; without them the
 * activity closes at once. The pager starts far into its repeated pages, so a page position is
 * reduced modulo the media count to pick the dot. Each bound image comes from a decoded-bitmap
 * cache, then from its file on external storage, and otherwise is handed to the service for
 * caching, retrying every 200 ms while the service is absent.
 */
package com.ralrevik.activity;

import CalleLin.SliderPagerAdapter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.ralrevik.customview.GifView;
import com.ralrevik.customview.LoadingImage;
import com.ralrevik.customview.ProductDescriptionView;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.storage.ExternalStorageFile;

import java.util.ArrayList;

public class ProductDetailPageActivity extends BaseFrameActivity implements View.OnClickListener {
	private ArrayList<Object> mediaList = new ArrayList<Object>();
	private ProductDetailData detailData;
	private ProductData product;
	private ProductDescriptionView detailController;
	private ImageView backButton;

	private ViewPager viewPager;
	private ImageView[] dots;
	private SliderPagerAdapter pagerAdapter;
	private ViewGroup dotContainer;
	VideoView videoView;
	int selectedIndex = 0;

    @Override
    protected void onDestroy() {
        // Drops pending retry messages so the handler stops re-posting once the activity is gone.
        mediaHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Android requires window features to be requested before content is set, so this comes
    	// ahead of initDrawers; setFeatureInt then fills the title with the title bar layout.
    	requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
    	initDrawers(R.layout.playe_product_detail);
    	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);

    	mediaList = PlayeApp.instance.pendingObjects;
    	detailData = PlayeApp.instance.productDetail;
    	if (mediaList == null || detailData == null || detailData.productDetail == null) {
    		finish();
    		return;
    	}
    	
    	product = detailData.productDetail;
		Intent intent = getIntent();

		if (intent.hasExtra("item")) {
			// Optional index of the media item to open first; it defaults to 0.
			selectedIndex = intent.getIntExtra("item", 0);
		}

		initViews();
	}

	private void initViews() {
		detailController = new ProductDescriptionView(this);
		detailController.bind(product);

		backButton = (ImageView)findViewById(R.id.title_bar_menu_btn);
		backButton.setBackgroundResource(R.drawable.btn_back);
		backButton.setOnClickListener(this);
		
		setTitleAndShow(product.name);
		viewPager = (ViewPager) findViewById(R.id.product_img);
		dotContainer = (ViewGroup) findViewById(R.id.viewGroup);
		dotContainer.removeAllViews();
		// One dot per media item; only the first starts active.
		dots = new ImageView[mediaList.size()];
		ImageView image;
		LinearLayout.LayoutParams params;
		for (int i = 0; i < dots.length; i++) {
			image = new ImageView(this);
			image.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
			dots[i] = image;
			if (i == 0) {
				dots[i].setBackgroundResource(R.drawable.icon_dot_active);
			} else {
				dots[i].setBackgroundResource(R.drawable.icon_dot_inactive);
			}
			params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)); 
			params.leftMargin = 5;
			params.rightMargin = 5;
			dotContainer.addView(dots[i], params);
		}
		ViewGroup.LayoutParams pagerParams = viewPager.getLayoutParams();
		// The pager is square-ish at 90% of screen width, e.g. 1080 px wide gives 972 px high.
		pagerParams.height = MainPageActivity.screenWidth*9/10;
		pagerParams.width = MainPageActivity.screenWidth;
		viewPager.setLayoutParams(pagerParams);
		pagerAdapter = new SliderPagerAdapter(this, mediaList, mediaCallbacks, 1, 4);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOnPageChangeListener(new PageChangeListener());
		
		if (mediaList.size() == 1) {
			viewPager.setCurrentItem(0);
		} else {
			// start far into the repeated pages so the slider can be swiped both ways
			selectedIndex += (dots.length > 1)? dots.length * 100 : 0;
			viewPager.setCurrentItem(selectedIndex);
		}
	}

	/**
	 * Resolves the image for the MediaData stored in the view's tag, showing the loading state
	 * whenever no bitmap can be set.
	 */
	private void loadImage(ImageView imgView) {
        MediaData media = (MediaData)imgView.getTag();
        if (media == null || media.img_url == null || media.img_path == null) {
			if (imgView instanceof LoadingImage) {
				((LoadingImage)imgView).setLoading(true);
			}
        	return;
        }
        String path = media.img_path;
        ExternalStorageFile file = new ExternalStorageFile(path, true);
        if (file.exists()) {
			String name = media.img_name;
            // Bitmaps are cached by img_name, so a cache hit skips decoding the file.
            Bitmap bmp = getCachedBitmap(name);
            PlayeUtils.debugLog("[showImage]name:"+ media.product_id + " bmp:"+ bmp);
			try {
	            if (bmp == null) {
					// Decodes scaled to 960 x 960 bounds to limit memory before caching.
					bmp = PlayeUtils.decodeScaledBitmap(file, 960, 960);
					cacheBitmap(name, bmp);
	            }
	            if (bmp != null) {
					imgView.setImageBitmap(bmp);
					return;
	            }
			} catch (Exception e) {
				String msg = e.getMessage();
				if (msg != null && msg.equals("EIO")) {
					// An "EIO" failure deletes the file, and control falls through to request a
					// fresh copy from the service.
					file.delete();
				}
			}
        }
        
		if (imgView instanceof LoadingImage) {
			((LoadingImage)imgView).setLoading(true);
		}

		if (playeService != null) {
			imgView.setTag(media);
			playeService.cacheProductMedia(media);
		} else {
	        Message msg = new Message();
	        msg.what = 2;
	        msg.obj = media;
	        mediaHandler.sendMessageDelayed(msg, 200);
		}
	}

	/**
	 * Marks only the dot at index as active; an index outside the array leaves every dot inactive.
	 */
	private void selectDot(int index) {
		for (int i = 0; i < dots.length; i++) {
			if (i == index) {
				dots[i].setBackgroundResource(R.drawable.icon_dot_active);
			} else {
				dots[i].setBackgroundResource(R.drawable.icon_dot_inactive);
			}
		}
	}

    Handler mediaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	// Message 1 starts video playback; message 2 carries a MediaData to hand to the
        	// service.
        	switch(msg.what) {
        	case 1:
        		videoView.start();
        		videoView.requestFocus();
        		break;
        		
        	case 2:
        		if (playeService != null) {
        			playeService.cacheProductMedia((MediaData)msg.obj);
        		} else {
        			// retry until the service is available
        	        mediaHandler.sendMessageDelayed(Message.obtain(msg), 200);
        		}
        		break;
        	}
        }
    };

	private SliderPagerAdapter.SliderItemListener mediaCallbacks = new SliderPagerAdapter.SliderItemListener() {
		@Override
		public void onItemClick(final View view) {
			MediaData media = (MediaData)view.getTag();
			if(!media.isVideo) {
			}
		}

		@Override
		public void onImageBind(GifView imgView, boolean isGif, int pageCount) {
			loadImage(imgView);
		}
		
		@Override
		public void onImageRecycle(GifView imgView) {
			// Frees the recycled page's bitmap from the cache, keyed by the same img_name
			// loadImage uses.
			MediaData media = (MediaData)imgView.getTag();
			removeCached(media.img_name);
			PlayeUtils.debugLog("[removeImage]name:"+ media.product_id);
		}
	};
	
	class PageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageSelected(int position) {
			final int size = mediaList.size();
			if (size > 0) {
				// Reduces the virtual page number to the real item index, matching the offset set
				// in initViews.
				position %= size;
				selectDot(position);
			}
		}
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.title_bar_menu_btn: {
				finish();
				break;
			}
		}
	}
}
