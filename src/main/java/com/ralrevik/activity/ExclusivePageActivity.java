/*
 * Shows four image carousels (ViewPagers) filled from the shared slider list in PlayeApp. Each
 * slider goes to a carousel by its section number 1 to 4 and is ordered by sort_order. Every pager
 * has its own row of indicator dots. Pager one also advances on its own every 15 seconds: a
 * scheduler thread bumps currentIndex and posts to uiHandler, and it shares that index with the
 * page listener under a lock on pagerOne. Images come from local files through the bitmap cache,
 * or else are downloaded by the service. Service replies reach msgCallback, which rebuilds the
 * pagers, refreshes images or opens the sales or product pages, and uiHandler retries any request
 * made while the service is still unbound.
 */
package com.ralrevik.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ralrevik.customview.GifView;
import com.ralrevik.customview.LoadingImage;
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
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.simonvt.menudrawer.MenuDrawer;

public class ExclusivePageActivity extends BaseFrameActivity implements View.OnClickListener  {

	/**
	 * UI controls variables of ExclusivePageActivity.
	 */
	private ViewPager pagerOne,pagerTwo,pagerThree,pagerFour;
	/**
	 * Adapters built by the setupPager methods; they stay null until those run, which is why
	 * onResume and onSliderChanged check them.
	 */
	private CalleLin.SliderPagerAdapter adapterOne, adapterTwo, adapterThree, adapterFour;

	/**
	 * Indicator dots, one per page. Pagers one and three get one dot per slider; pagers two and
	 * four get one per pair of sliders.
	 */
	private ImageView[] dotsOne,dotsTwo,dotsThree,dotsFour;

	/**
	 * Layouts holding the dots; each is emptied before its dots are rebuilt, so a refresh never
	 * leaves stale dots behind.
	 */
	private ViewGroup dotContainerOne, dotContainerTwo, dotContainerThree, dotContainerFour;
	private ImageView askMikeImage;
	private ImageView backButton;
	private TextView titleView;

	/**
	 * Made anew in each onStart and shut down in onStop, so auto-scrolling only runs while the
	 * activity is started.
	 */
	private ScheduledExecutorService scheduler;
	private PullToRefreshScrollView refreshScrollView;

	/**
	 * Global variables of ExclusivePageActivity.
	 */
	private int currentIndex = 0;
	/**
	 * These four lists are filled by distributeSliders and handed to the adapters. They are
	 * cleared and refilled in place on refresh, so the adapters that hold them see the new
	 * contents.
	 */
	private ArrayList<Object> sectionOneSliders = new ArrayList<Object>();
	private ArrayList<Object> sectionTwoSliders = new ArrayList<Object>();
	private ArrayList<Object> sectionThreeSliders = new ArrayList<Object>();
	private ArrayList<Object> sectionFourSliders = new ArrayList<Object>();
	private LinearLayout menuLayout;
	private LinearLayout footerLayout;
	/**
	 * Taken from PlayeApp at creation; a pull-to-refresh reply is applied to the lists but not
	 * stored here.
	 */
	private SliderListData sliderList;
	/**
	 * Category of the last category slider tapped; the product list reply (type 500) passes it to
	 * SalesPageActivity.
	 */
	private int lastCategoryId=0;
	/**
	 * Request built by onItemClick and read later by the uiHandler product messages, so a second
	 * tap before the send replaces it.
	 */
	private ProductParam productParam;
	/**
	 * Used to size the pagers so their heights follow the screen width.
	 */
	int screenWidth;
	int screenHeight;
	private MenuDrawer menuDrawer;
	/**
	 * Group from the "group_id" extra, 0 if absent; pull-to-refresh only requests sliders when it
	 * is above 1.
	 */
	private int groupId=0;

	@Override
	protected void onDestroy() {
		// Drops every pending uiHandler message, including the 200 ms retry loops and the 10 s
		// refresh timeout, so none of them runs on a destroyed activity.
		uiHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The same page type is set again in onResume.
		setPageType(7);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initDrawers(R.layout.playe_exclusive);

		final WindowManager wm = getWindowManager();
		// Screen size is read before the pagers are built, since every pager height is derived
		// from screenWidth.
		screenWidth = wm.getDefaultDisplay().getWidth();
		screenHeight = wm.getDefaultDisplay().getHeight();

		askMikeImage = (ImageView)findViewById(R.id.imgvAskMike);
		// The back button is a menu button reshown with a back drawable; onClick finishes the
		// activity for it.
		askMikeImage.setVisibility(ImageView.GONE);

		backButton = (ImageView)findViewById(R.id.title_bar_menu_btn);
		backButton.setBackgroundResource(R.drawable.btn_back);
		backButton.setOnClickListener(this);
		
		backButton = (ImageView)findViewById(R.id.title_bar_menu_btn);
		backButton.setOnClickListener(this);

		Intent intent = getIntent();
		if(intent.hasExtra("group_id")){
			groupId = intent.getIntExtra("group_id", 0);
		}
		
		// With no cached list or no sliders, all four sections stay empty and the pagers are built
		// with no pages and no dots.
		sliderList = PlayeApp.instance.sliderList;
		if(sliderList!=null && sliderList.sliders!=null){
			distributeSliders(sliderList.sliders);
		}
		// Pull-to-refresh is set up before the pagers, but both only read views and fields already
		// set above.
		setupPullToRefresh();
		
		setupPagerOne();
		setupPagerTwo();
		setupPagerThree();
		setupPagerFour();
		// Reads the list from PlayeApp again rather than the field; both refer to the same object
		// at this point.
		showGroupName(PlayeApp.instance.sliderList);
	}

	@Override
	protected void onResume() {
		setPageType(7);
		if (adapterOne != null) {
			adapterOne.notifyDataSetChanged();
		}
		if (adapterTwo != null) {
			adapterTwo.notifyDataSetChanged();
		}
		if (adapterThree != null) {
			adapterThree.notifyDataSetChanged();
		}
		if (adapterFour != null) {
			adapterFour.notifyDataSetChanged();
		}
		super.onResume();
	}
	
	/**
	 * Clears all four sections and then buckets each slider by its section field, so rebuilding
	 * from a new list never mixes old and new entries. A section value outside 1 to 4 drops the
	 * slider. Each bucket is then sorted ascending by sort_order.
	 */
	private void distributeSliders(ArrayList<SliderData> sliders){
		sectionOneSliders.clear();
		sectionTwoSliders.clear();
		sectionThreeSliders.clear();
		sectionFourSliders.clear();
		
		if(sliders!=null){
			for(int i=0;i<sliders.size();++i){
				SliderData slider = sliders.get(i);
				switch(slider.section){
				case 1:
					sectionOneSliders.add(slider);
					break;
				case 2:
					sectionTwoSliders.add(slider);
					break;
				case 3:
					sectionThreeSliders.add(slider);
					break;
				case 4:
					sectionFourSliders.add(slider);
					break;
				default:
					break;
				}
			}
			
			sortBySortOrder(sectionOneSliders);
			sortBySortOrder(sectionTwoSliders);
			sortBySortOrder(sectionThreeSliders);
			sortBySortOrder(sectionFourSliders);
		}
	}
	
	/**
	 * A selection sort done in place. For each position i it scans the rest for the smallest
	 * sort_order, then moves that slider to i by removing and reinserting it. For example, orders
	 * [3,1,2]: at i=0 the scan picks 1, giving [1,3,2]; at i=1 it picks 2, giving [1,2,3].
	 */
	private void sortBySortOrder(ArrayList<Object> sliders){
		if(sliders!=null){
			int n = sliders.size();
			for(int i=0;i<n;++i){
				// find the slider with the smallest sort_order from position i on
				SliderData min = (SliderData) sliders.get(i);
				for(int j=i+1;j<n;++j){
					SliderData candidate = (SliderData) sliders.get(j);
					// On a tie the slider seen first stays the minimum, because the test uses
					// less-or-equal.
					if(min.sort_order<=candidate.sort_order){
						candidate = min;
					}
					min = candidate;
				}
				sliders.remove(min);
				sliders.add(i, min);
			}
		}
	}

	/**
	 * A non-null sName always wins as the title. Otherwise a few known group_id values map to
	 * string resources, and any other id shows the title image instead of text. A null list leaves
	 * the title untouched.
	 */
	private void showGroupName(SliderListData sliderList) {
		if (sliderList != null) {
			if(sliderList.sName!=null){
				
				setTitle(sliderList.sName);
			}else{
				switch (sliderList.group_id) {
				case 3:
					setTitleRes(R.string.STR_RAZER);
					break;
				case 13:
					setTitleRes(R.string.STR_SONY_PLAYSTATION);
					break;
				case 4:
					setTitleRes(R.string.STR_XM);
					break;
				case 10:
					setTitleRes(R.string.STR_WARGAMING);
					break;
				case 14:
					setTitleRes(R.string.STR_EA_DIGITAL);
					break;
				default:
					showTitleImage(true);
					break;
				}
			}
		}
	}

	private void setupPullToRefresh() {
		refreshScrollView = (PullToRefreshScrollView) findViewById(R.id.pull_refresh_scrollview_main);
		// Only pulling down from the top starts a refresh; onPullUpToRefresh is left empty.
		refreshScrollView.setMode(Mode.PULL_FROM_START);
		refreshScrollView.setOnRefreshListener(new OnRefreshListener2<ScrollView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ScrollView> refreshView) {
				// Groups 0 and 1 never fetch. Their spinner just waits for the timeout below.
				if(groupId>1){
					
					requestSliders();
				}
				// The 10 s timeout closes the spinner if no slider reply arrives; removing the old
				// one first keeps only a single timeout pending.
				uiHandler.removeMessages(MSG_END_REFRESH);
				uiHandler.sendEmptyMessageDelayed(MSG_END_REFRESH, 10000);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ScrollView> refreshView) {
			}
		});
	}
	
	/**
	 * Asks the service for the slider list of groupId under the current sName. The reply comes
	 * back to msgCallback as type 400. If the service is not bound yet, it retries every 200 ms
	 * through MSG_REQUEST_SLIDERS until it is.
	 */
	private void requestSliders(){
		if(playeService!=null){
			
			// The loading dialog is skipped during a pull refresh, since the refresh spinner
			// already shows progress.
			if(refreshScrollView==null||!refreshScrollView.isRefreshing()){
				
				PlayeApp.instance.showLoadingDialog(this);
			}
			String sName = null;
			if(PlayeApp.instance.sliderList!=null){
				sName = PlayeApp.instance.sliderList.sName;
			}
			playeService.getSliders2(groupId, sName);
		}else{
			uiHandler.sendEmptyMessageDelayed(MSG_REQUEST_SLIDERS, 200);
		}
	}
	
	private void setupPagerFour(){
		dotContainerFour = (ViewGroup) findViewById(R.id.viewGroup4);
		dotContainerFour.removeAllViews();
		// Dot count is the slider count halved and rounded up, e.g. 5 sliders give 3 dots and 4
		// give 2.
		int size = sectionFourSliders.size();
		if (size % 2 == 0) {
			dotsFour = new ImageView[size / 2];
		} else {
			dotsFour = new ImageView[size / 2 + 1];
		}
		for (int i = 0; i < dotsFour.length; i++) {
			ImageView dotView = new ImageView(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(10, 10);
			dotView.setLayoutParams(layoutParams);
			dotsFour[i] = dotView;

			if (i == 0) {
				dotsFour[i].setBackgroundResource(R.drawable.icon_dot_active);
			} else {
				dotsFour[i].setBackgroundResource(R.drawable.icon_dot_inactive);
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			params.leftMargin = (int) getResources().getDimension(R.dimen.DOT_PADDING);
			params.rightMargin = (int) getResources().getDimension(R.dimen.DOT_PADDING);

			dotContainerFour.addView(dotView, params);
		}

		pagerFour = (ViewPager) findViewById(R.id.viewpage_four);
		ViewGroup.LayoutParams layoutParams = pagerFour.getLayoutParams();
		// Multiplying before dividing keeps integer precision; for a 1080 px width, 1080*360 =
		// 388800, /477 = 815, /2 = 407 px.
		layoutParams.height = screenWidth * 360 / 477 / 2;
		layoutParams.width = screenWidth;
		pagerFour.setLayoutParams(layoutParams);
		adapterFour = new CalleLin.SliderPagerAdapter(this, sectionFourSliders, itemListener, 2, 4);
		pagerFour.setAdapter(adapterFour);
		pagerFour.setOnPageChangeListener(new PagerFourPageListener());

		// Starting at dots×100 puts the pager far from position 0 while position % dots is still
		// 0, so the first dot stays active. Here that only happens with more than 2 dots; with 1
		// or 2 dots it starts at 0.
		int firstItem = 0;
		if (dotsFour.length > 2) {
			firstItem = dotsFour.length * 100;
		}
		pagerFour.setCurrentItem(firstItem);
	}

	private void setupPagerThree(){
		dotContainerThree = (ViewGroup) findViewById(R.id.viewGroup3);
		dotContainerThree.removeAllViews();
		// One dot per slider in this section.
		dotsThree = new ImageView[sectionThreeSliders.size()];
		for (int i = 0; i < dotsThree.length; i++) {
			ImageView dotView = new ImageView(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(10, 10);
			dotView.setLayoutParams(layoutParams);
			dotsThree[i] = dotView;

			if (i == 0) {
				dotsThree[i].setBackgroundResource(R.drawable.icon_dot_active);
			} else {
				dotsThree[i].setBackgroundResource(R.drawable.icon_dot_inactive);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			params.leftMargin = (int) getResources().getDimension(R.dimen.DOT_PADDING);
			params.rightMargin = (int) getResources().getDimension(R.dimen.DOT_PADDING);

			dotContainerThree.addView(dotView, params);
		}

		pagerThree = (ViewPager) findViewById(R.id.viewpage_three);
		ViewGroup.LayoutParams layoutParams = pagerThree.getLayoutParams();
		// Gives a 360:960 aspect, e.g. 1080 px wide gives 405 px tall.
		layoutParams.height = screenWidth * 360 / 960;
		layoutParams.width = screenWidth;
		pagerThree.setLayoutParams(layoutParams);
		adapterThree = new CalleLin.SliderPagerAdapter(this, sectionThreeSliders, itemListener, 1, 3);
		pagerThree.setAdapter(adapterThree);
		pagerThree.setOnPageChangeListener(new PagerThreePageListener());

		int firstItem = 0;
		// With 2 or more dots the start is dots×100, e.g. 4 dots start at item 400, and 400 % 4 =
		// 0 selects the first dot.
		if (dotsThree.length > 1) {
			firstItem = dotsThree.length * 100;
		}
		pagerThree.setCurrentItem(firstItem);
	}

	private void setupPagerTwo(){
		dotContainerTwo = (ViewGroup) findViewById(R.id.viewGroup2);
		dotContainerTwo.removeAllViews();
		dotsTwo = new ImageView[sectionTwoSliders.size()];
		// The array sized on the line before is replaced here by one dot per pair of sliders,
		// rounded up, e.g. 3 sliders give 2 dots.
		if (sectionTwoSliders.size() % 2 == 0) {
			dotsTwo = new ImageView[sectionTwoSliders.size() / 2];
		} else {
			dotsTwo = new ImageView[sectionTwoSliders.size() / 2 + 1];
		}
		for (int i = 0; i < dotsTwo.length; i++) {
			ImageView dotView = new ImageView(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(10, 10);
			dotView.setLayoutParams(layoutParams);
			dotsTwo[i] = dotView;

			if (i == 0) {
				dotsTwo[i].setBackgroundResource(R.drawable.icon_dot_active);
			} else {
				dotsTwo[i].setBackgroundResource(R.drawable.icon_dot_inactive);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			params.leftMargin = (int) getResources().getDimension(R.dimen.DOT_PADDING);
			params.rightMargin = (int) getResources().getDimension(R.dimen.DOT_PADDING);

			dotContainerTwo.addView(dotView, params);
		}

		pagerTwo = (ViewPager) findViewById(R.id.viewpage_two);
		ViewGroup.LayoutParams layoutParams = pagerTwo.getLayoutParams();
		layoutParams.height = screenWidth * 360 / 477 / 2;
		layoutParams.width = screenWidth;
		pagerTwo.setLayoutParams(layoutParams);
		adapterTwo = new CalleLin.SliderPagerAdapter(this, sectionTwoSliders, itemListener, 2, 2);
		pagerTwo.setAdapter(adapterTwo);
		pagerTwo.setOnPageChangeListener(new PagerTwoPageListener());

		int firstItem = 0;
		// Same start-offset rule as pager three, based on the pair-dot count.
		if (dotsTwo.length > 1) {
			firstItem = dotsTwo.length * 100;
		}
		pagerTwo.setCurrentItem(firstItem);
	}
	
	private void setupPagerOne(){
		dotContainerOne = (ViewGroup) findViewById(R.id.viewGroup);
		dotContainerOne.removeAllViews();
		dotsOne = new ImageView[sectionOneSliders.size()];
		for (int i = 0; i < dotsOne.length; i++) {
			ImageView dotView = new ImageView(this);
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(10, 10);
			dotView.setLayoutParams(layoutParams);
			dotsOne[i] = dotView;

			if (i == 0) {
				dotsOne[i].setBackgroundResource(R.drawable.icon_dot_active);
			} else {
				dotsOne[i].setBackgroundResource(R.drawable.icon_dot_inactive);
			}
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			params.leftMargin = (int) getResources().getDimension(R.dimen.DOT_PADDING);
			params.rightMargin = (int) getResources().getDimension(R.dimen.DOT_PADDING);

			dotContainerOne.addView(dotView, params);
		}

		pagerOne = (ViewPager) findViewById(R.id.viewpage_one);
		ViewGroup.LayoutParams layoutParams = pagerOne.getLayoutParams();
		// Gives a 1143:960 aspect, e.g. 1080*1143/960 = 1285 px for a 1080 px width.
		layoutParams.height = screenWidth * 1143 / 960;
		layoutParams.width = screenWidth;
		pagerOne.setLayoutParams(layoutParams);
		adapterOne = new CalleLin.SliderPagerAdapter(this, sectionOneSliders, itemListener, 1, 1);
		pagerOne.setAdapter(adapterOne);
		pagerOne.setOnPageChangeListener(new PagerOnePageListener());

		// A single slider stays at item 0 and the auto-scroll task skips it. Otherwise
		// currentIndex is set to the start item, so the task counts on from the page actually
		// shown.
		if (sectionOneSliders.size() == 1) {
			
			pagerOne.setCurrentItem(0);
		} else {
			currentIndex = 0;
			if (dotsOne.length > 1) {
				currentIndex = dotsOne.length * 100;
			}
			pagerOne.setCurrentItem(currentIndex);
		}
	}
	
	/**
	 * The view's tag must carry its SliderData. With a local file, it takes the bitmap cached
	 * under img_name or decodes the file scaled to 960×960 and caches it. Without a file, it marks
	 * the view loading and asks the service to download the image. A slider missing its url or
	 * path only shows the loading state.
	 */
	private void loadImage(ImageView imageView) {
		SliderData slider = (SliderData) imageView.getTag();
		if (slider != null && slider.img_url != null && slider.img_path != null) {
			ExternalStorageFile file = new ExternalStorageFile(slider.img_path, true);
			if (file.exists()) {
				Bitmap bmp = getCachedBitmap(slider.img_name);
				PlayeUtils.debugLog("[showImage]name:" + slider.img_name +" bmp:"+bmp);
				if (bmp == null) {
					try {
						// A failed decode leaves bmp null, so the view is cleared rather than
						// showing an old image.
						bmp = PlayeUtils.decodeScaledBitmap(file, 960, 960);
						cacheBitmap(slider.img_name, bmp);
					} catch (Exception e) {
						String msg = e.getMessage();
						// An "EIO" failure deletes the file, so the next bind finds no file and
						// downloads it again.
						if (msg != null && msg.equals("EIO")) {
							file.delete();
						}
						bmp = null;
					}
				}
				imageView.setImageBitmap(bmp);
			} else {
				// No local file yet. This marks the view as loading and asks the service to
				// download the image. Without a service, the request is retried through uiHandler.
				if (imageView instanceof LoadingImage) {
					((LoadingImage) imageView).setLoading(true);
				}
				if (playeService != null) {
					imageView.setTag(slider);
					playeService.cacheSliderImage(slider);
				} else {
					// The slider rides in msg.obj so the retry in uiHandler knows which image to
					// request.
					Message msg = new Message();
					msg.what = MSG_REQUEST_SLIDER_IMAGE;
					msg.obj = slider;
					uiHandler.sendMessageDelayed(msg, 200);
				}
			}
		} else {
			if (imageView instanceof LoadingImage) {
				((LoadingImage) imageView).setLoading(true);
			}
		}
	}

	/**
	 * Called when the service reports an image change (type 401). It drops the cached bitmap for
	 * that slider so the next load decodes the new file, then refreshes all four adapters, since
	 * the changed slider may sit in any section.
	 */
	private void onSliderChanged(Object userObject) {
		SliderData data = (SliderData) userObject;
		removeCached(data.img_name);
		if (adapterOne != null) {
			adapterOne.notifyDataSetChanged();
		}
		if (adapterTwo != null) {
			adapterTwo.notifyDataSetChanged();
		}
		if (adapterThree != null) {
			adapterThree.notifyDataSetChanged();
		}
		if (adapterFour != null) {
			adapterFour.notifyDataSetChanged();
		}
	}
	
	/**
	 * Marks only the dot at position active. The caller passes the page position modulo the
	 * section size, so the index stays inside the array.
	 */
	private void selectDotOne(int position){
		for (int i = 0; i < dotsOne.length; i++) {
			if (i == position) {
				dotsOne[i].setBackgroundResource(R.drawable.icon_dot_active);
			} else {
				dotsOne[i].setBackgroundResource(R.drawable.icon_dot_inactive);
			}
		}
	}
	
	private void selectDotTwo(int position){
		for (int i = 0; i < dotsTwo.length; i++) {
			if (i == position) {
				dotsTwo[i].setBackgroundResource(R.drawable.icon_dot_active);
			} else {
				dotsTwo[i].setBackgroundResource(R.drawable.icon_dot_inactive);
			}
		}
	}
	
	private void selectDotThree(int position){
		for (int i = 0; i < dotsThree.length; i++) {
			if (i == position) {
				dotsThree[i].setBackgroundResource(R.drawable.icon_dot_active);
			} else {
				dotsThree[i].setBackgroundResource(R.drawable.icon_dot_inactive);
			}
		}
	}
	
	private void selectDotFour(int position){
		for (int i = 0; i < dotsFour.length; i++) {
			if (i == position) {
				dotsFour[i].setBackgroundResource(R.drawable.icon_dot_active);
			} else {
				dotsFour[i].setBackgroundResource(R.drawable.icon_dot_inactive);
			}
		}
	}

	/**
	 * Scheduled every 15 seconds by onStart on the scheduler's background thread.
	 */
	private class AutoScrollTask implements Runnable {

		@Override
		public void run() {
			// This runs on the scheduler thread. It only bumps currentIndex and posts to uiHandler,
			// so setCurrentItem always runs on the main thread. Removing any queued switch first
			// keeps switches from stacking up. A single slider never auto-advances.
			synchronized (pagerOne) {
				// currentIndex is read and changed under the lock on pagerOne, the same lock the
				// page listener uses when a swipe updates it.
				System.out.println("currentItem: " + currentIndex);
				if(sectionOneSliders.size()==1){
					return;
				}
				currentIndex++;
				uiHandler.removeMessages(MSG_AUTO_SWITCH_PAGE);
				uiHandler.sendEmptyMessage(MSG_AUTO_SWITCH_PAGE);
			}
		}
	}

	/**
	 * Keeps currentIndex equal to the page the user lands on, so the next auto-advance moves one
	 * step from there rather than from a stale value.
	 */
	class PagerOnePageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			synchronized (pagerOne) {
				currentIndex = position;
			}
			int size = sectionOneSliders.size();
			if(size>0){
				// For example, 3 sliders at position 302 activate dot 2.
				selectDotOne(position%size);
			}
		}
	}
	
	class PagerTwoPageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Uses the dot count rather than the slider count, since this section has one dot per pair
		 * of sliders.
		 */
		@Override
		public void onPageSelected(int position) {
			int size = dotsTwo.length;
			if(size>0){
				selectDotTwo(position%size);
			}
		}
	}
	
	class PagerThreePageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		/**
		 * Here the slider count equals the dot count, since each slider has its own dot.
		 */
		@Override
		public void onPageSelected(int position) {
			int size = sectionThreeSliders.size();
			if(size>0){
				selectDotThree(position%size);
			}
		}
	}
	
	class PagerFourPageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int position) {
			int size = dotsFour.length;
			if(size>0){
				selectDotFour(position%size);
			}
		}
	}
	/**
	 * What-codes for uiHandler; the default branch returns false for any other code.
	 */
	private static final int MSG_AUTO_SWITCH_PAGE=1;
	private static final int MSG_BIND_MENU_SIZE=2;
	private static final int MSG_REQUEST_PRODUCT_LIST=3;
	private static final int MSG_REQUEST_PRODUCT=4;
	private static final int MSG_REQUEST_SLIDER_IMAGE =5;
	private static final int MSG_END_REFRESH=6;
	private static final int MSG_REQUEST_SLIDERS=7;
	/**
	 * Built on the thread that creates the activity, so every message here runs on the main
	 * thread, where pager and dialog calls are made.
	 */
	private Handler uiHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			boolean done = true;
			switch (msg.what) {
			case MSG_AUTO_SWITCH_PAGE:
				// Reads currentIndex after the scheduler thread has already bumped it.
				pagerOne.setCurrentItem(currentIndex);
				break;
			case MSG_BIND_MENU_SIZE:
				// Polls every 10 ms until the menu layout has a height, then sets the drawer size
				// to menu height minus footer plus title.
				int menu = menuLayout.getHeight();
				
				if(menu>0){
					int footer = footerLayout.getHeight();
					int title = titleView.getHeight();
					float size = menu-footer + title;
					menuDrawer.setMenuSize((int)size);
				}else{
					uiHandler.sendEmptyMessageDelayed(MSG_BIND_MENU_SIZE, 10);
				}
				break;
			case MSG_REQUEST_PRODUCT_LIST:
				// The product list reply comes back to msgCallback as type 500.
				if(playeService!=null){
					PlayeApp.instance.showLoadingDialog(ExclusivePageActivity.this);
					ProductLoader.getInstance().requestProductList(productParam);
				}else{
					uiHandler.sendEmptyMessageDelayed(MSG_REQUEST_PRODUCT_LIST, 200);
				}
				break;
			case MSG_REQUEST_PRODUCT:
				if(playeService!=null){
					PlayeApp.instance.showLoadingDialog(ExclusivePageActivity.this);
					playeService.trackProductView(productParam);
				}else{
					uiHandler.sendEmptyMessageDelayed(MSG_REQUEST_PRODUCT, 200);
				}
				break;
			case MSG_REQUEST_SLIDER_IMAGE:
				if(playeService!=null){
					playeService.cacheSliderImage((SliderData) msg.obj);
				}else{
					// Resends a copy, because the delivered message goes back to the message pool
					// once this handler returns and cannot be queued again.
					uiHandler.sendMessageDelayed(Message.obtain(msg),200);
				}
				break;
			case MSG_END_REFRESH:
				// Only completes a refresh still in progress, so a late timeout after a 400 reply
				// does nothing.
				if(refreshScrollView!=null&& refreshScrollView.isRefreshing()){
					
					refreshScrollView.onRefreshComplete();
				}
				break;
			case MSG_REQUEST_SLIDERS:
				requestSliders();
				break;
			default:
				done = false;
				break;
			}
			return done;
		}
	});

	@Override
	protected void onStart() {
		// A shut-down executor cannot be reused, so each start makes a new one; the first tick
		// comes 15 seconds after starting.
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleAtFixedRate(new AutoScrollTask(), 15L, 15L, TimeUnit.SECONDS);
		super.onStart();
	}
	@Override
	protected void onStop() {
		// Stops further ticks when the activity is no longer visible.
		scheduler.shutdown();
		super.onStop();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.exclusivepage_image1:
			// Opens the product page without extras.
			Intent intent = new Intent(this,ProductPageActivity.class);
			startActivity(intent);
			break;
		case R.id.title_bar_menu_btn:
			// Finishing the activity acts as back, matching the back drawable set in onCreate.
			finish();
			break;
		}
	}
	
	/**
	 * Callbacks from the slider adapters: binding loads an image, recycling drops its cached
	 * bitmap, and a tap starts a category or product request.
	 */
	private CalleLin.SliderPagerAdapter.SliderItemListener itemListener = new CalleLin.SliderPagerAdapter.SliderItemListener() {

		@Override
		public void onImageBind(GifView imageView, boolean scrolling, int position) {
			loadImage(imageView);
		}

		@Override
		public void onImageRecycle(GifView imageView) {
			SliderData data = (SliderData) imageView.getTag();
			// The bitmap cached under img_name is dropped so recycled pages stop holding it;
			// loadImage decodes it again on the next bind.
			removeCached(data.img_name);
			PlayeUtils.debugLog("[removeImage]name:" + data.img_name);
		}

		@Override
		public void onItemClick(View child) {
			SliderData slider = (SliderData) child.getTag();
			// A slider with both ids set is treated as a category, since category_id is tested
			// first. A slider with neither does nothing when tapped.
			if (slider.category_id>0) {
				productParam = new ProductParam();
				productParam.category_id = slider.category_id;
				// Asks for up to 200 products starting at offset 0.
				productParam.limit = 200;
				productParam.offset = 0;
				productParam.userObject = null;
				// The request is queued through uiHandler, which waits for the service to be bound
				// before sending it.
				uiHandler.sendEmptyMessageDelayed(MSG_REQUEST_PRODUCT_LIST, 200);
				lastCategoryId = slider.category_id;
			}else if(slider.product_id>0){
				productParam = new ProductParam();
				productParam.product_id = slider.product_id;
				// The product result is then handled by msgCallback type 501.
				uiHandler.sendEmptyMessageDelayed(MSG_REQUEST_PRODUCT, 200);
			}
		}
	};
	
	@Override
	public boolean msgCallback(int type, int subType, Object msg) {
		boolean done = true;
		// The base class sees every message first, whatever this method returns.
		super.msgCallback(type, subType, msg);
		// message 1702 counts as handled without any further action
		if (type != 1702) {
			switch (type) {
			case 500:
				PlayeApp.instance.dismissLoadingDialog();
				// Only a successful reply carrying a product list is stored in PlayeApp and opens
				// the sales page for lastCategoryId; any other reply just closes the dialog.
				if (subType == 1 && msg instanceof ProductListData) {
					
					PlayeApp.instance.productList = (ProductListData) msg;
					Intent intent = new Intent(this, SalesPageActivity.class);
					intent.putExtra("category_id", lastCategoryId);
					startActivity(intent);
				}
				break;
			case 501:
				PlayeApp.instance.dismissLoadingDialog();
				if (subType == 1) {
					Intent intent = new Intent(this, ProductPageActivity.class);
					startActivity(intent);
				}
				break;
			case 400:
				PlayeApp.instance.dismissLoadingDialog();
				SliderListData data = (SliderListData) msg;
				// An empty or null reply keeps the current pagers as they are rather than clearing
				// them.
				if(data!=null&&data.sliders!=null&&data.sliders.size()>0){
					
					distributeSliders(data.sliders);
					setupPagerOne();
					setupPagerTwo();
					setupPagerThree();
					setupPagerFour();
				}
				
				// Ends the pull spinner whether or not the reply held sliders, before the 10 s
				// timeout fires.
				if(refreshScrollView!=null&&refreshScrollView.isRefreshing()){
					refreshScrollView.onRefreshComplete();
				}
				
				break;
			case 401:
				PlayeApp.instance.dismissLoadingDialog();
				onSliderChanged(msg);
				break;
			default:
				done = false;
				break;
			}
		}
		
		// Types other than 1702, 400, 401, 500 and 501 return false.
		return done;
	}
}
