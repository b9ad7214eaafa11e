/*
 * Shows the about screen: a title bar with a back button, a terms link that opens
 * TermsPageActivity, a support text whose link underline is removed, and the installed app
 * version. All setup happens once in onCreate, which also records an About page view with
 * AnalyticsTracker, and onClick then routes taps by view id.
 */
package com.ralrevik.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Spannable;
import android.text.Spanned;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralrevik.customview.NoUnderlineSpan;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;

public class AboutPageActivity extends BaseFrameActivity implements
		View.OnClickListener {

	private ImageView backButton;
	private TextView termsView,supportView;
	private TextView versionView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android accepts window feature requests only before content is added, so this call must
		// stay ahead of initDrawers, which is given the layout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		initDrawers(R.layout.playe_about);
		backButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
		backButton.setBackgroundResource(R.drawable.btn_back);
		backButton.setOnClickListener(this);
		setTitleRes(R.string.STR_ABOUT_US);
		termsView = (TextView) findViewById(R.id.tvTerms); 
		termsView.setOnClickListener(this);
		supportView = (TextView) findViewById(R.id.tvToSupport);
		// 去掉链接文字的下划线
		CharSequence cs = supportView.getText();
		// Only styled or linked text is Spannable, and plain text is left as it is. The span
		// covers 0 to length, and INCLUSIVE_EXCLUSIVE means text inserted later at the start is
		// covered while text appended at the end is not.
		if (cs instanceof Spannable) {
			NoUnderlineSpan cls = new NoUnderlineSpan();
			Spannable sp = (Spannable) cs;
			sp.setSpan(cls, 0, cs.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		}
		
		versionView = (TextView) findViewById(R.id.tvAppVersion);

		try {
			PackageManager pm = getPackageManager();
			String packageName = getPackageName();
			// Flag 0 asks for the basic package record only, and a versionName such as "2.1" is
			// shown as "Version 2.1".
			PackageInfo pi = pm.getPackageInfo(packageName, 0);
			String versionName = pi.versionName;
			versionView.setText("Version " + versionName);
			versionView.setVisibility(View.VISIBLE);

		} catch (PackageManager.NameNotFoundException e) {
			// If the package lookup fails, the label is hidden instead of showing placeholder
			// text.
			versionView.setVisibility(View.GONE);
		}
		
		AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.About);
	}

	@Override
	public void onClick(View view) {
		// Only the back button and the terms link are handled here, and taps on other views do
		// nothing.
		switch (view.getId()) {
		case R.id.title_bar_menu_btn:
			finish();
			break;
		case R.id.tvTerms:
			Intent intent = new Intent(AboutPageActivity.this,
					TermsPageActivity.class);
			startActivity(intent);
			break;

		}
	}
}
