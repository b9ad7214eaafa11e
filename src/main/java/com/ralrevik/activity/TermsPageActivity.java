/*
 * Shows the terms and conditions in a WebView, using HTML cached on the app object when present.
 * Without a cache it shows loading and, once the service is bound, requests settings. The reply
 * arrives in msgCallback as response 1900, which caches and loads the HTML, or on failure hides
 * loading and shows a download-failure message.
 */
package com.ralrevik.activity;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.R;

public class TermsPageActivity extends BaseFrameActivity implements View.OnClickListener
{
	private WebView termsView;
	private ImageView backButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		this.setPageType(35);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initDrawers(R.layout.playe_terms);
		
		backButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
		backButton.setBackgroundResource(R.drawable.btn_back);
		backButton.setOnClickListener(this);
		
		setTitleRes(R.string.STR_NORMAL_TERMS_AND_CONDITIONS);
		
		termsView = (WebView) findViewById(R.id.wvTermsAndConditions);
		// Colour 0 is fully transparent, so the layout behind the WebView shows through.
		termsView.setBackgroundColor(0);
		
		if(PlayeApp.instance.termsContent != null)
		{
			termsView.loadData(PlayeApp.instance.termsContent, "text/html", "UTF-8");
		} 
		else
		{
			PlayeApp.instance.showLoading(this);
			setServiceReadyListener(new ServiceReadyListener()
			{
				@Override
				public void onServiceReady()
				{
					// A false return from requestSettings is treated as an immediate failure; a
					// true return leaves loading up until response 1900.
					if(playeService != null && !playeService.requestSettings())
					{
						PlayeApp.instance.hideLoading();
						PlayeApp.instance.showMessage(R.string.STR_TERMS_DOWNLOAD_FAIL);
					}
				}
			});
		}
	}
	
	@Override
	public void onClick(View v)
	{
		switch(v.getId())
		{
		case R.id.title_bar_menu_btn:
			finish();
			break;
		}
	}
	
	@Override
	public boolean msgCallback(int responseType, int responseFlag, Object data) 
	{
		// Returns false for every response type.
		boolean bRet = false;
		super.msgCallback(responseType, responseFlag, data);
		switch (responseType)
		{
		case 1900:
			// Only flag 200 with non-null data counts as success, and data is cast to String. The
			// HTML is cached even when termsView is null, but loading is hidden only when the view
			// exists.
			if (responseFlag == 200 && data != null)
			{
				String sContent = (String) data;
				
				PlayeApp.instance.termsContent = sContent;
				if(termsView != null)
				{
					termsView.loadData(PlayeApp.instance.termsContent, "text/html", "UTF-8");
					PlayeApp.instance.hideLoading();
				}
			}
			else
			{
				PlayeApp.instance.hideLoading();
				PlayeApp.instance.showMessage(R.string.STR_TERMS_DOWNLOAD_FAIL);
			}
			break;
		}
		return bRet;	
	}
}
