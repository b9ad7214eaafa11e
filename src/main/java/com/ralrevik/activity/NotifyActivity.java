/*
 * Displays one notification handed over through the static notification field, which must be set
 * before this activity starts; without it, the activity closes at once. It shows the title,
 * content and date. The go-to-page button acts on the notification type: type 1 asks the service
 * to track a product view, type 2 updates a cart item, type 3 opens the link in a browser, and
 * type 4 hides the button. onDestroy clears the static field, so a later start with no new data
 * finishes immediately.
 */
package com.ralrevik.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.data.ProductParam;
import com.ralrevik.notification.NotifyData;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

public class NotifyActivity extends BaseFrameActivity implements OnClickListener {
	
	private TextView titleText;
	private TextView contentText;
	private TextView dateText;
	private ImageView menuButton;
	private Button goToPageButton;
	
	/**
	 * Static handoff from the caller. Read in onCreate and onClick, and reset to null in
	 * onDestroy.
	 */
	public static NotifyData notification = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initDrawers(R.layout.playe_notify_activity);
        if (notification == null) {
        	// The layout is already set up by this point, but none of the views are filled before
        	// the activity closes.
        	finish();
        } else {
			menuButton = (ImageView)findViewById(R.id.title_bar_menu_btn);
			menuButton.setBackgroundResource(R.drawable.btn_back);
			menuButton.setOnClickListener(this);
			ImageView titleButton = (ImageView)findViewById(R.id.title_img);
    		showTitleImage(true);    		
    		// Tapping the title image jumps to the main page.
    		titleButton.setOnClickListener(this);
			titleText = (TextView)findViewById(R.id.title_tv);
			titleText.setText(notification.getTitle());
			contentText = (TextView)findViewById(R.id.content_tv);
			contentText.setText(notification.getContent());
			dateText = (TextView)findViewById(R.id.date_tv);
			dateText.setText(notification.getDate());
			goToPageButton = (Button) findViewById(R.id.btnNotifGoToPage);
			goToPageButton.setOnClickListener(this);
			// type 4 has no page to go to
			if (notification.type == 4) {
				goToPageButton.setVisibility(View.GONE);
			} else {
				goToPageButton.setVisibility(View.VISIBLE);
			}
        }
	}	


	@Override
	protected void onDestroy() {
		// Cleared so that a stale notification is not shown again by a later launch.
		notification = null;
		super.onDestroy();
	}


	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
		case R.id.title_bar_menu_btn:
			finish();
			break;
		case R.id.title_img:
			Intent i = new Intent(this, MainPageActivity.class);
	 		// CLEAR_TOP with SINGLE_TOP reuses an existing main page and drops the activities
	 		// stacked above it.
	 		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(i);
			break;
		case R.id.btnNotifGoToPage:{
			switch (notification.type) {
				case 1: // product detail
				{
					PlayeApp.instance.showLoadingDialog(this);
					ProductParam productParam = new ProductParam();
					// Only the product id is copied from the notification. The request is sent
					// only while playeService is bound.
					productParam.product_id = notification.productId;
					if (playeService != null) {
						playeService.trackProductView(productParam);
					}
				}
				break;
				case 2:
				{
					PlayeApp.instance.showLoadingDialog(this);
					if (playeService != null) {
						// The whole notification is passed to the cart update, not just an id.
						playeService.updateCartItemWithListener(notification);
					}
				}
				break;
				case 3:
				{
					PlayeApp.instance.showLoadingDialog(this);
					// For type 3 the dialog just shown is closed straight away inside openUrl,
					// before the browser is launched.
					openUrl(notification.url);
				}
				break;
			}
		}
			break;
		}
		
	}

	/**
	 * Opens the notification's link in the browser and closes the loading dialog shown before.
	 */
	private void openUrl(String url) {
		PlayeApp.instance.dismissLoadingDialog();
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
