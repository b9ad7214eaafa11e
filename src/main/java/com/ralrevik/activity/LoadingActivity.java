/*
 * Shows an animated loading image while it waits for a result to arrive through msgCallback, then
 * opens the next screen and finishes itself. Message 400 picks between the exclusive page and the
 * main page from a group id. Message 1703 opens the sales page with a category and an address, and
 * 1704 opens the product page.
 */
package com.ralrevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.ralrevik.customview.LoadingImage;
import com.ralrevik.playe.BaseActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

public class LoadingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        
        setContentView(R.layout.playe_loading_activity);
        setPageType(33);
        LoadingImage loadingImage = (LoadingImage) findViewById(R.id.loading_li);
        loadingImage.setLoading(true);
	}

    @Override
    public boolean msgCallback(int messageType, int arg0, Object arg1) {
    	 
    	switch(messageType)
    	{
    	case 400:
			{
				// arg0 of 1 means success and arg1 then carries the group id as an Integer. For
				// example, arg1 of 5 opens the exclusive page with group_id 5, while 1 returns to
				// the main page. A null arg1 leaves this screen open on either branch.
				if (arg0 == 1) {	//success
					if (arg1 != null) {
						int from_group_id = (Integer)arg1;
						if (from_group_id != 1) {
							Intent intent = new Intent(this, ExclusivePageActivity.class);
							intent.putExtra("group_id", from_group_id);
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);	
						} else {
							Intent intent = new Intent(this, MainPageActivity.class);
							// CLEAR_TOP with SINGLE_TOP brings an existing main page forward and
							// removes the activities above it.
							intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						}	
						finish();
					}
				} else {	//fail
					if (arg1 != null) {
						PlayeApp.instance.showMessage(arg1.toString());
						finish();
					}
				}
			}
			break;
    	case 1703:
		{
			Intent intent = new Intent(this, SalesPageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Here arg0 is the category id. A null arg1 still sends an empty "url" extra rather
			// than leaving it out.
			intent.putExtra("category_id", arg0);
			intent.putExtra("notify", "notify");
			if (arg1 != null) {
				intent.putExtra("url", arg1.toString());
			} else {
				intent.putExtra("url", "");
			}
			startActivity(intent);
			finish();
		}
		break;
		case 1704:
		{
			Intent i = new Intent(this, ProductPageActivity.class);
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(i);
			finish();
		}
		break;
    	}
		// Returns true for every message type, including ones it does not handle.
		return true;
    }
}
