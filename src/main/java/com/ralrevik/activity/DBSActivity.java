/*
 * Shows a loading animation, then after a 100 ms delay opens CheckOutActivity and finishes itself
 * through navigateTask, which is posted on a Handler. When this page is destroyed, any
 * StatusListener registered with PayHelper is given STATE_CANCELLED before the base class cleanup
 * runs.
 */
package com.ralrevik.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;

import com.ralrevik.customview.LoadingImage;
import com.ralrevik.playe.BaseActivity;
import com.ralrevik.playe.R;
import com.ralrevik.transaction.CheckOutActivity;
import com.elvalia.make.PayHelper;
import com.elvalia.make.StatusListener;

/**
 * Loading page that forwards to the checkout page.
 */
public class DBSActivity extends BaseActivity {
    private Handler  handler = new Handler();
    Runnable navigateTask = new Runnable() {

        @Override
        public void run() {
            // finish() right after starting checkout takes this page off the back stack, so going
            // back from checkout does not return here.
            DBSActivity.this.startActivity(new Intent(DBSActivity.this, CheckOutActivity.class));
            DBSActivity.this.finish();
        }};
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.playe_loading_activity);
        setPageType(33);

        LoadingImage loadingImage = (LoadingImage) findViewById(R.id.loading_li);
        loadingImage.setLoading(true);

        handler.postDelayed(navigateTask, 100);
    }

    @Override
    protected void onDestroy() {
        StatusListener listener = PayHelper.getStatusListener();
        // PayHelper may hold no listener, so the status is only reported when one is registered.
        if (listener != null) {
            listener.onStatusCode(PayHelper.STATE_CANCELLED);
        }

        super.onDestroy();
    }
    
}
