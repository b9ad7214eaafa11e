/*
 * Lists the user's achievements in a pull-to-refresh list that loads ten items per page, with a
 * sort menu and a reward point bar. Every request follows the same path: requestFirstPage or
 * requestNextPage builds a ProductParam, and MSG_LOAD_RETRY on loadHandler polls every 200 ms
 * until playeService is connected, then calls getProducts. The reply arrives as service message
 * 300 in msgCallback, which passes PlayeApp.instance.achievement to updateData and ends the pull
 * animation through finishRefresh. Row icons reach loadIcon through the adapter callback. Tapping
 * a row hands the item to AchievementActivity through that class's static fields.
 */
package com.ralrevik.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.ralrevik.customview.GcBarView;
import com.ralrevik.customview.LoadingImage;
import com.ralrevik.customview.SortMenu;
import com.ralrevik.customview.recycleCbImageView;
import com.ralrevik.data.AchievementData;
import com.ralrevik.data.AchievementDataItem;
import com.ralrevik.data.ProductParam;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvalia.mechat.CommonUtils;

import java.util.ArrayList;
import java.util.List;

public class AchievementPageActivity extends BaseFrameActivity implements View.OnClickListener, AdapterView.OnItemClickListener{

	private PullToRefreshListView listView;
	private CalleLin.AchievementAdapter adapter;

	private ImageView backButton, pendingImage;
	private GcBarView gcBar;
	
	private final int MSG_IDLE = 0;
	private final int MSG_REFRESH_DONE = 1;
	private final int MSG_LOAD_DATA = 2;
	private final int MSG_LOAD_RETRY = 3;
	private final int MSG_LOAD_IMAGE = 4;
	private final int MSG_HIDE_PROGRESS = 5;
	/**
	 * This value is sent as params.sort. The value 0 goes with A to Z and rewards low to high, and
	 * 1 goes with newest first and rewards high to low.
	 */
	private int sortMode;
	/**
	 * Set to 1 when a sort option is picked and back to 0 on a pull refresh. While it is 1,
	 * updateData rebinds the adapter.
	 */
	private int sortChanged;
	long refreshStartTime = 0;
	/**
	 * If no reply arrives within 5000 ms, MSG_LOAD_DATA runs finishRefresh and then requests
	 * again.
	 */
	final long refreshTimeout = 5000;
	/**
	 * This holds the most recent request. MSG_LOAD_RETRY sends whatever it holds once the service
	 * is ready, so a newer request replaces an older one that is still waiting.
	 */
	private ProductParam params;
	SortMenu sortDialog;
	AchievementData data;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		sortMode = 0;
		sortChanged = 0;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initDrawers(R.layout.playe_achievementpage);
		setTitleRes(R.string.STR_ACHIEVMENTS);

		setupSortMenu();
		PlayeApp.instance.registerActivity(this);
		// The request is only queued here with a 200 ms delay, so it runs after onCreate returns,
		// by which time initViews has created gcBar and the adapter that updateData uses.
		requestFirstPage();
        initViews();
	}

	private void initViews() {
		backButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
		backButton.setBackgroundResource(R.drawable.btn_back);
		backButton.setOnClickListener(this);

		gcBar = new GcBarView(this);
		gcBar.refresh(this);
		gcBar.setTipsRes(R.string.STR_ACHIEVEMENTS_TIPS);
        
		listView = (PullToRefreshListView) findViewById(R.id.achievement_lv);
		adapter = new CalleLin.AchievementAdapter(this, null, adapterCallback);
		listView.setAdapter(adapter);
		listView.setScrollingWhileRefreshingEnabled(false);
		// BOTH lets a pull from the top reload the first page and a pull from the bottom fetch the
		// next one, and onRefresh tells the two apart with getCurrentMode.
		listView.setMode(PullToRefreshBase.Mode.BOTH);
		listView.setOnItemClickListener(this);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(),
						System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				refreshStartTime = SystemClock.currentThreadTimeMillis();
				// This arms the 5000 ms timeout, and finishRefresh removes it once a reply
				// arrives.
				loadHandler.removeMessages(MSG_LOAD_DATA);
				loadHandler.sendEmptyMessageDelayed(MSG_LOAD_DATA, refreshTimeout);
				sortChanged = 0;
				if (listView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
					requestFirstPage();
				} else {
					requestNextPage();
				}

			}
		});
	}
	
	private void updateData(AchievementData d) {
		data = d;
		if (data != null) {
			gcBar.setCount(data.reward_points);
		}
		if (adapter != null) {
			adapter.setData(data);
			// 排序改变后重新绑定适配器
			if (sortChanged == 1) {
				// Setting a null adapter and then the same adapter again makes the list drop and
				// rebuild all its rows in the new order.
				listView.setAdapter(null);
				listView.invalidate();
				listView.setAdapter(adapter);
			}
		}
	}

	private void requestFirstPage() {
		params = new ProductParam();
		params.pullType = 1;
		params.limit = 10;
		params.offset = 0;
		params.sSortFilter = sortField;
		params.sort = sortMode;
		loadHandler.sendEmptyMessageDelayed(MSG_LOAD_RETRY, 200);
	}
	
	private void requestNextPage() {
		// Paging stops once the data reports bLoadAllData. Otherwise the offset is the number of
		// items already held in PlayeApp.instance.achievement: with 20 items held, offset 20 asks
		// for items 21 to 30.
		if (data == null || data.bLoadAllData == false) {
			params = new ProductParam();
			params.pullType = 2;
			params.limit = 10;
			if (PlayeApp.instance.achievement != null) {
				params.offset = PlayeApp.instance.achievement.achievementDataItems.size();
			}
			params.sSortFilter = sortField;
			params.sort = sortMode;
			loadHandler.sendEmptyMessageDelayed(MSG_LOAD_RETRY, 200);
		} else {
			// With nothing left to fetch, the pull indicator is simply closed after
			// refreshTimeout.
			loadHandler.sendEmptyMessageDelayed(MSG_HIDE_PROGRESS, refreshTimeout);
		}
	}

	public void loadIcon(ImageView iv) {
		// The row's item travels as the view tag, and a view with no tag is skipped.
		AchievementDataItem item = (AchievementDataItem)iv.getTag();
		if (item != null) {
			String imgUrl = item.icon;
			String imgFileName = CommonUtils.getFileName(imgUrl);
			String filepath = PlayeDirectory.ensurePlayeDir() + "/.other/" + imgFileName;
			ExternalStorageFile file = new ExternalStorageFile(filepath, true);
			if (file.exists()) {
				Bitmap bitmap = getCachedBitmap(filepath);
				if (bitmap == null) {
					try {
						// The image is decoded down toward 300 by 300 pixels to limit the memory
						// each list row uses.
						bitmap = PlayeUtils.decodeScaledBitmap(file, 300, 300);
						cacheBitmap(filepath, bitmap);
					}
					catch (Exception e) {
						e.printStackTrace();
						String msg = e.getMessage();
						// A file that fails with an EIO message is deleted, so the next bind finds
						// no file and asks the service to fetch the icon again.
						if (msg != null && msg.equals("EIO")) {
							file.delete();
						}
					}
				}
				iv.setImageBitmap(bitmap);
			} else {
				if (iv instanceof LoadingImage) {
					((LoadingImage) iv).setLoading(true);
				}
				if (playeService != null) {
					playeService.cacheAchievementIcon(item);
				}
				else {
					// Only one view can wait at a time, and a later call replaces the earlier
					// pending view.
					pendingImage = iv;
					loadHandler.sendEmptyMessageDelayed(MSG_LOAD_IMAGE, 200);
				}
			}
		}
	}

	Handler loadHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// MSG_REFRESH_DONE and the MSG_LOAD_DATA timeout both end the pull animation and
				// then send the current params again.
				case MSG_REFRESH_DONE:
				case MSG_LOAD_DATA:
					finishRefresh();
					loadHandler.sendEmptyMessageDelayed(MSG_LOAD_RETRY, 200);
					break;

				case MSG_LOAD_RETRY:
					if (playeService != null) {
						PlayeApp.instance.registerActivity(AchievementPageActivity.this);
						playeService.getProducts(params);
					} else {
						loadHandler.sendEmptyMessageDelayed(MSG_LOAD_RETRY, 200);
					}
					break;

				case MSG_LOAD_IMAGE:
					if (playeService != null && pendingImage != null) {
						loadIcon(pendingImage);
					} else {
						loadHandler.sendEmptyMessageDelayed(MSG_LOAD_IMAGE, 200);
					}
					// Every pass through MSG_LOAD_IMAGE also calls
					// finishRefresh.
					finishRefresh();
					break;

				case MSG_HIDE_PROGRESS:
					finishRefresh();
					break;
			}
		}
	};

	CalleLin.AchievementAdapter.ImageBindListener adapterCallback = new CalleLin.AchievementAdapter.ImageBindListener() {
		@Override
		public void onItemImageBound(recycleCbImageView iv) {
			loadIcon(iv);
		}
	};
	
	String sortField;
	
	void setupSortMenu() {
		List<SortMenu.SortOption> options = new ArrayList<SortMenu.SortOption>();
		options.add(SortMenu.SortOption.ENUM_SORT_A_TO_Z);
		options.add(SortMenu.SortOption.ENUM_SORT_NEW_RELEASE);
		options.add(SortMenu.SortOption.ENUM_SORT_REWARDS_HIGH_LOW);
		options.add(SortMenu.SortOption.ENUM_SORT_REWARDS_LOW_HIGH);
		sortDialog = new SortMenu(this, options);
		sortDialog.setSelectListener(new SortMenu.OnSortSelectedListener() {

			@Override
			public void onSortSelected(SortMenu.SortOption option) {
				if (option != null) {
					sortChanged = 1;
					switch (option) {
						case ENUM_SORT_CLEAR:
							sortField = null;
							sortMode = 0;
							requestFirstPage();
							break;
	
						case ENUM_SORT_A_TO_Z:
							sortField = "name";
							sortMode = 0;
							requestFirstPage();
							break;
	
						case ENUM_SORT_NEW_RELEASE:
							sortField = "release_at";
							sortMode = 1;
							requestFirstPage();
							break;
	
						case ENUM_SORT_REWARDS_HIGH_LOW:
							sortField = "points";
							sortMode = 1;
							requestFirstPage();
							break;
	
						case ENUM_SORT_REWARDS_LOW_HIGH:
							sortField = "points";
							sortMode = 0;
							requestFirstPage();
							break;
	
					}
				}
			}
		});
	}
	
	private void finishRefresh() {
		// Removing the timeout here means a reply that arrives in time stops the resend that
		// MSG_LOAD_DATA would trigger.
		loadHandler.removeMessages(MSG_LOAD_DATA);
		if (listView != null && listView.isRefreshing()) {
			listView.onRefreshComplete();
		}
	}
	
	@Override
	protected void onResume() {
		setPageType(18);
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Every queued message is cleared, so no retry reaches the service after the screen is
		// destroyed.
		loadHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.title_bar_menu_btn:
			finish();
			break;
		}
	}

	@Override
	public boolean msgCallback(int what, int arg1, Object userData) {
		super.msgCallback(what, arg1, userData);
		// Message 300 carries new achievement data, 108 refreshes the reward bar and 302 redraws
		// the list rows. False is returned in every case.
		switch (what) {
			case 300: {
				PlayeApp.instance.refreshSession();
				finishRefresh();
				updateData(PlayeApp.instance.achievement);
				finishRefresh();
				break;
			}
			case 108: {
				if (gcBar != null) {
					gcBar.refresh(this);
				}
				break;
			}
			case 302: {
				adapter.notifyDataSetChanged();
				break;
			}
		}
		return false;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
		if (adapter != null) {
			// AchievementActivity reads these static fields in onCreate, so they must be set
			// before startActivity.
			AchievementActivity.selectedItem = (AchievementDataItem) adapter.getItem((int) id);
			if (data != null) {
				AchievementActivity.rewardPoints = data.reward_points;
			}
			Intent intent = new Intent(this, AchievementActivity.class);
			startActivity(intent);
		}
	}
}
