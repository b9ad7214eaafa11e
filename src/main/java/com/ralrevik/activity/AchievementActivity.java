/*
 * Shows one achievement in detail, taking the item and the user's reward point total from the
 * static fields selectedItem and rewardPoints, which AchievementPageActivity fills in before
 * starting this screen. onCreate builds the view only when an item is set, and onDestroy clears it
 * again. The icon is read from a file cache on external storage. When the file is missing, the
 * bound service is asked to fetch it, and if the service is not yet connected, iconRetryHandler
 * calls loadIcon again every 200 ms. Service message 108 refreshes the session and the reward bar.
 */
package com.ralrevik.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.customview.GcBarView;
import com.ralrevik.customview.LoadingImage;
import com.ralrevik.data.AchievementDataItem;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.elvalia.mechat.CommonUtils;

public class AchievementActivity extends BaseFrameActivity implements View.OnClickListener {
	/**
	 * This field is shared with the list screen and cleared in onDestroy, so a later launch
	 * without a new selection builds no detail view.
	 */
	public static AchievementDataItem selectedItem;
	public static int rewardPoints = 0;

	private TextView titleView;
	private TextView descriptionView, timestampView, contentView, lockedView, pointsView;
	private ImageView backButton, imageView, badgeView;
	private ImageView pendingImage;
	private GcBarView gcBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initDrawers(R.layout.playe_achievement);
		setTitleRes(R.string.STR_ACHIEVMENTS);
		if (selectedItem != null) {
			showAchievement();  
			AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.Achievements);
		}
	}

	@Override
	protected void onDestroy() {
		selectedItem = null;
		// Queued retries are dropped so that loadIcon does not run after the screen is gone.
		iconRetryHandler.removeMessages(0);
		iconRetryHandler = null;
		super.onDestroy();
	}

	private void showAchievement() {

		// 填充成就标题
		titleView = (TextView)findViewById(R.id.achieve_title);
		titleView.setText(selectedItem.name);
		//填充成就说明
		descriptionView=(TextView)findViewById(R.id.achieve_descript);
		descriptionView.setText(selectedItem.short_description);
		//成就徽章
		badgeView = (ImageView)findViewById(R.id.gc);
		//成就奖励点数
		pointsView = (TextView)findViewById(R.id.achieve_lock);
		pointsView.setText(selectedItem.points);
		//是否显示已解锁
		lockedView = (TextView)findViewById(R.id.achieve_underlock);
		// Achieved items get the gold badge and the unlocked label. Other items hide the label,
		// gray out the title and points, and use the silver badge.
		if(selectedItem.achieved){
			lockedView.setVisibility(View.VISIBLE);
			badgeView.setImageResource(R.drawable.icon_ac_e_gold);
		}else{
			lockedView.setVisibility(View.GONE);
			titleView.setTextColor(getResources().getColor(R.color.COLOR_GRAY));
			pointsView.setTextColor(getResources().getColor(R.color.COLOR_GRAY));
			badgeView.setImageResource(R.drawable.icon_ac_e_silver);
		}
		//时间
		timestampView = (TextView)findViewById(R.id.timestamp);
		timestampView.setVisibility(View.GONE);
		//成就内容
		contentView = (TextView)findViewById(R.id.achievement_content);
		contentView.setText(selectedItem.description);
		//成就图片
		imageView = (ImageView)findViewById(R.id.img_path);
		loadIcon(imageView);
		
		backButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
		backButton.setBackgroundResource(R.drawable.btn_back);
		backButton.setOnClickListener(this);
		contentView.setVisibility(View.VISIBLE);

		// The bar shows the total passed in through rewardPoints, not a value fetched by this
		// screen.
		gcBar = new GcBarView(this);
		gcBar.refresh(this);
		gcBar.setTipsRes(R.string.STR_ACHIEVEMENTS_TIPS);
		gcBar.setCount(rewardPoints);
	}
	
	public void loadIcon(ImageView iv) {
		if (selectedItem != null) {
			String imgUrl = selectedItem.icon;
			String imgFileName = CommonUtils.getFileName(imgUrl);
			// Icons are cached as the Playe directory plus "/.other/" plus the file name taken
			// from the URL. The list screen builds the same path, so an icon fetched there is
			// found here.
			String filepath = PlayeDirectory.ensurePlayeDir() + "/.other/" + imgFileName;
			ExternalStorageFile file = new ExternalStorageFile(filepath, true);
			if (file.exists()) {
				// An in-memory copy keyed by the path is tried before the file is decoded again,
				// and a successful decode is stored under the same key.
				Bitmap bitmap = getCachedBitmap(filepath);
				if (bitmap == null) {
					try {
						bitmap = PlayeUtils.decodeBitmap(file);
						cacheBitmap(filepath, bitmap);
					}
					catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
					return;
				}
			}
			// This point is reached when the file is absent or could not be decoded.
			if (iv instanceof LoadingImage) {
				((LoadingImage) iv).setLoading(true);
			}
			if (playeService != null) {
				playeService.cacheAchievementIcon(selectedItem);
			}
			else {
				// 服务未就绪，稍后重试
				pendingImage = iv;
				// Clearing earlier retries first keeps at most one retry queued, however often
				// loadIcon is called.
				iconRetryHandler.removeMessages(0);
				iconRetryHandler.sendEmptyMessageDelayed(0, 200);
			}
		}
	}
	
	Handler iconRetryHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0: {
					if (pendingImage != null) {
						loadIcon(pendingImage);
					}
					break;
				}
				// Any message other than 0 refreshes the session instead.
				default:
					PlayeApp.instance.refreshSession();
				break;
			}
		}
	};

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
		// The method returns true only for message 108, which tells the caller the message was
		// handled here.
		boolean bProcessed = true;
		switch (what) {
			case 108: {
				PlayeApp.instance.refreshSession();
				if (gcBar != null) {
					gcBar.refresh(this);
				}
				break;
			}
			default:
				bProcessed = false;
				break;
		}
		return bProcessed;
	}
}
