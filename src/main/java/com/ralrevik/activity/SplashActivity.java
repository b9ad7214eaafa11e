/*
 * Shows a splash screen while the app service initializes, then either opens the main page or,
 * when launched with saved credentials, logs in. Two flags gate progress. permissionGranted comes
 * from the storage permission check or its result, and initCompleted comes from response 1802 with
 * flag 1 in msgCallback. proceedIfReady acts only when both are true, so either event may arrive
 * first. startInitialization runs once the service is bound, and navigation is posted to a
 * main-looper handler so onDestroy can cancel it.
 */
package com.ralrevik.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Toast;

import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.ralrevik.content.model.ContentEntry;
import com.ralrevik.customview.LoadingImage;
import com.ralrevik.customview.PopupDialog;
import com.ralrevik.data.ChallengeData;
import com.ralrevik.helper.ShortcutHelper;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.LoginActivity;
import com.ralrevik.playe.LoginActivity.LoginRequest;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.playe.splash.SplashContentsDownloadTask;
import com.ralrevik.playe.splash.SplashController;
import com.ralrevik.region2.RegionManager;
import com.ralrevik.region2.Regions;

import java.util.Locale;

public class SplashActivity extends BaseFrameActivity
{
	/**
	 * Built in the constructor on the main looper, so runnables posted from any thread run on the
	 * UI thread.
	 */
	Handler mainHandler;
	private boolean permissionGranted = false;
	private boolean initCompleted = false;
	
	private ImageView splashImage;
	private LinearLayout logoLayout;
	private ImageView logoImage;
	private LoadingImage loadingImage;
	/**
	 * Set only when the launching intent has an "email" extra, together with fromLogin;
	 * proceedIfReady reads it whenever fromLogin is true.
	 */
	private LoginRequest loginInfo = null;
	private boolean fromLogin = false;
	
	/**
	 * Opens MainPageActivity with CLEAR_TOP and a "bRefresh" extra, refreshes the service if
	 * bound, then finishes the splash so Back does not return to it.
	 */
	private Runnable goToMainPage = new Runnable()
	{
		
		@Override
		public void run()
		{
			Intent intent = new Intent(SplashActivity.this, MainPageActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("bRefresh", true);
			startActivity(intent);
			if (playeService != null)
			{
				playeService.refresh();
			}
			finish();
		}
	};
	public SplashActivity()
	{
		super();
		mainHandler = new Handler(Looper.getMainLooper());
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Runs before super.onCreate; the flag is cleared right after the shortcut is made, so the
		// shortcut is created only while the flag still reads true.
		if(PlayeApp.instance.isFirstLaunch())
		{
			ShortcutHelper.createShortcut(this);
			PlayeApp.instance.setFirstLaunch(false);
		}
		super.onCreate(savedInstanceState);
		int splashType = 0;
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.playe_splash);
		this.setPageType(32);
		
		Intent intent = getIntent();
		// An "email" extra marks a launch from login: the hashed password and a splash type
		// (default 0) are read, and fromLogin makes proceedIfReady log in instead of opening the
		// main page.
		if (intent != null && intent.hasExtra("email"))
		{
			loginInfo = new LoginRequest();
			loginInfo.email = intent.getStringExtra("email");
			loginInfo.password = intent.getStringExtra("hashpassword");
			splashType = intent.getIntExtra("type", 0);
			fromLogin = true;
		}

		initAppDataAndRegion();
		
		// With the service already bound, initialization starts now; otherwise it is deferred to
		// the service-ready listener.
		if (playeService != null)
		{
			PlayeUtils.logError("[Debug] mService is already binded");
			startInitialization();
		}
		else
		{
			setServiceReadyListener(new ServiceReadyListener()
			{
				@Override
				public void onServiceReady()
				{
					SplashActivity.this.startInitialization();
				}
			});
		}
		
		splashImage = (ImageView) findViewById(R.id.iv_splash);
		logoLayout = (LinearLayout) findViewById(R.id.llSPLog);
		logoImage = (ImageView) findViewById(R.id.imgvSpLog);
		setupSplashImage(splashType);
		setupLoadingImage();
		
		AnalyticsTracker.trackAppLaunch();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		PlayeUtils.logError("[Debug] Splash onStart");
		// Re-checked on every start; when missing, the system prompt's answer arrives in
		// onRequestPermissionsResult with request code 123, which must match the case there.
		if(hasStoragePermission())
		{
			PlayeUtils.logError("[Debug] Permission already granted");
			permissionGranted = true;
			proceedIfReady();
		}
		else
		{
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 123);
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 123:
				// An empty grantResults array, as when the request is cancelled, counts as denial.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					PlayeUtils.logError("[Debug] Permission granted");
					permissionGranted = true;
					proceedIfReady();
				}
				else
				{
					PlayeUtils.logError("[Debug] Permission denied");
					permissionGranted = false;
					// The denial toast is formatted with the permission name, then a dialog closes
					// the splash on confirm.
					Toast.makeText(this, String.format(Locale.getDefault(), getString(R.string.STR_PERMISSION_DENIED), Manifest.permission.WRITE_EXTERNAL_STORAGE.toString()), Toast.LENGTH_SHORT).show();
					showPermissionDeniedDialog();
				}
				break;
			default:
				break;
		}
	}

	private void initAppDataAndRegion()
	{
		// App data is built only when absent, so a relaunched splash keeps what already exists.
		if(PlayeApp.instance.appData == null)
			PlayeApp.instance.initAppData();
		
		pickDefaultRegion();
	}

	private void startInitialization()
	{
		PlayeUtils.logError("[Debug] Initialize PLAYe");
		if (playeService == null)
		{
			// With no bound service there is nothing to initialize, so the splash goes to the main
			// page after 500 ms.
			mainHandler.postDelayed(goToMainPage, 500);
			return;
		}
		// Refresh and heartbeat are sent first; then challenge data with an api_username other
		// than "test" (any case) requests history, while missing data, a null username or "test"
		// requests sync.
		playeService.sendRefreshRequest();
		playeService.sendHeartbeat();
		ChallengeData challenge = PlayeApp.instance.getChallengeData();
		if (challenge != null && challenge.api_username != null && !challenge.api_username.equalsIgnoreCase("test"))
		{
			playeService.requestHistory();
		}
		else
		{
			playeService.requestSync();
		}
	}
	
	private boolean hasStoragePermission()
	{
		return (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
	}
	
	private void pickDefaultRegion()
	{
		RegionManager regionManager = RegionManager.getInstance();
		
		
		// Pick a region from the device country when none is set yet
		if(regionManager.getRegion() == null)
		{
			// Two- and three-letter codes both match, e.g. "HK" or "HKG" gives Hong Kong; any
			// other country, or an empty one, gets the default region.
			String country = Locale.getDefault().getCountry();
			if(!TextUtils.isEmpty(country))
			{
				if(country.equalsIgnoreCase("SG") || country.equalsIgnoreCase("SGP"))
					regionManager.setRegion(Regions.singapore.code);
				else if(country.equalsIgnoreCase("HK") || country.equalsIgnoreCase("HKG"))
					regionManager.setRegion(Regions.hongKong.code);
				else if(country.equalsIgnoreCase("TW") || country.equalsIgnoreCase("TWN"))
					regionManager.setRegion(Regions.taiwan.code);	
				else
					regionManager.setRegion(Regions.defaultRegion.code);
			}
			else
				regionManager.setRegion(Regions.defaultRegion.code);
		}
	}

	@Override
	public boolean msgCallback(int responseType, int responseFlag, Object data) 
	{
		boolean bRet = true;
		// super.msgCallback runs for every response type except 101.
		if(responseType != 101 || responseType == 103)
			super.msgCallback(responseType, responseFlag, data);
		
		// Returns true only for 1802; every other type returns false.
		switch(responseType)
		{
  			case 1802:
  				// Any flag other than 1 shows a toast and leaves initCompleted false, so the
  				// splash keeps waiting.
  				if(responseFlag != 1)
  				{	
  					Toast.makeText(this, "Fail to initialize application", Toast.LENGTH_SHORT).show();
 				}
  				else
  				{
  					initCompleted = true;
  					proceedIfReady();
  				}
	            break;
	        
	        // Response 801 reruns the whole initialization sequence.
	        case 801:
        	startInitialization();  				
        	bRet = false;
	            break;
	            
	        case 103:
	        	// Posting through the handler runs navigation on the UI thread and lets onDestroy
	        	// cancel it.
	        	mainHandler.post(goToMainPage);
	        	bRet = false;
	        	break;
	        
	        default:  
	        	bRet = false;
	            break;  
		}
		return bRet;
	}
	
	private void showPermissionDeniedDialog()
	{
		PopupDialog dialog = new PopupDialog(this);

		dialog.setTitleRes(R.string.STR_TITLE_PERMISSION_NEEDED);

		dialog.setButtonLabels(R.string.STR_OKAY, -1);
		dialog.setConfirmListener(new PopupDialog.ConfirmListener()
		{
			@Override
			public boolean onConfirm(boolean b)
			{
				// The splash finishes only when the confirm callback reports true.
				if(b)
					finish();
				return true;
			}
		});

		dialog.setMessage(getText(R.string.STR_MESSAGE_PERMISSION_NEEDED).toString());
		dialog.show();
	}
	
	private void proceedIfReady()
	{
		PlayeUtils.logError("[Debug] Initialization completed");
		// Reached from both the permission path and response 1802; whichever comes second triggers
		// the next step. On the login path the saved credentials are flagged fromSaved, and the
		// login type is initialized before it is read.
		if (permissionGranted && initCompleted)
		{
			PlayeUtils.logError("[Debug] Completed");
			if(!fromLogin)
				mainHandler.post(goToMainPage);
			else
			{
				loginInfo.fromSaved = true;
				LoginActivity.initLoginType();
				loginInfo.loginType = LoginActivity.getLoginType();
				playeService.login(loginInfo);
			}
		}
		else
		{
			PlayeUtils.logError("[Debug] Pending completion");
		}
	}

	private void setupSplashImage(int splashType)
	{	
		// The login path shows the logo layout: type 1 gets the deals icon, type 2 the product
		// logo, and other types keep the layout's own image.
		if(fromLogin)
		{
			splashImage.setVisibility(View.GONE);
			logoLayout.setVisibility(View.VISIBLE);
			
			switch (splashType)
			{
				case 1:
					logoImage.setImageResource(R.drawable.icon_sp_deals);
					break;
				case 2:
					logoImage.setImageResource(R.drawable.logo_playe);
					break;
				default:
					break;
			}

		}
		else
		{
			splashImage.setVisibility(View.VISIBLE);
			logoLayout.setVisibility(View.GONE);
			ContentEntry content = SplashController.getNextSplashContent();
			// Saved content is used only with a non-empty URL and a currently valid time; NO_CACHE
			// skips Picasso's memory cache, otherwise the bundled image is shown.
			if(content != null && (!TextUtils.isEmpty(content.imageUrl)) && SplashController.timeIsValidNow(content))
			{
				PlayeUtils.logError("[Debug] Splash: Load saved image");
				if (splashImage != null)
				{
					Picasso.with(this).load(content.imageUrl).memoryPolicy(MemoryPolicy.NO_CACHE).into(splashImage);
				}
			}
			else
			{
				PlayeUtils.logError("[Debug] Splash: Load default image");
				if (splashImage != null)
				{
					splashImage.setImageResource(R.drawable.img_splash_full);
				}
			}
			// A background download of splash contents starts on every non-login launch.
			downloadSplashContents();
		}
	}
	
	private void setupLoadingImage()
	{
		loadingImage = (LoadingImage) findViewById(R.id.splash_load);
		loadingImage.setLoading(true);
		loadingImage.setVisibility(View.VISIBLE);
		
		if(fromLogin)
		{
			LayoutParams param = (LayoutParams) loadingImage.getLayoutParams();
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			// Places the loader 5/7 down the screen with integer math, e.g. a 1920 px height gives
			// 9600 / 7 = 1371.
			param.topMargin = getResources().getDisplayMetrics().heightPixels * 5 / 7;
			loadingImage.setLayoutParams(param);
		}
		else
		{
			final ContentEntry content = SplashController.getCurrentSplashContent();
			if (content != null)
			{
				// Ratios outside 0..1 mean the loader has no position on this splash
				if (content.yRatio < 0 || content.yRatio > 1 || content.xRatio < 0 || content.xRatio > 1)
				{
					loadingImage.setVisibility(View.GONE);
				}
				else
				{
					loadingImage.setVisibility(View.VISIBLE);
					// Measured size is known only at pre-draw, so the listener positions the
					// loader then and removes itself to run once.
					loadingImage.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener()
					{
						@Override
						public boolean onPreDraw()
						{
							loadingImage.getViewTreeObserver().removeOnPreDrawListener(this);
							
							PlayeUtils.logError("[Debug] Width: " + loadingImage.getMeasuredWidth());
							PlayeUtils.logError("[Debug] Height: " + loadingImage.getMeasuredHeight());
							
							Point point = getScreenSize();
							// Centres the loader on the ratio point: on a 1080x1920 screen with
							// xRatio 0.5, yRatio 0.75 and a 100x100 loader, left is 540 - 50 = 490
							// and top is 1440 - 50 = 1390.
							float y = point.y * content.yRatio - loadingImage.getMeasuredHeight() / 2;
							float x = point.x * content.xRatio - loadingImage.getMeasuredWidth() / 2;
							
							PlayeUtils.logError("[Debug] screen y: " + point.y + " y: " + y);
							PlayeUtils.logError("[Debug] screen x: " + point.x + " x: " + x);
							
							LayoutParams param = (LayoutParams) loadingImage.getLayoutParams();
							param.topMargin = (int) y;
							param.leftMargin = (int) x;
							loadingImage.setLayoutParams(param);
							return true;
						}
					});
				}
			}
			else
			{
				LayoutParams param = (LayoutParams) loadingImage.getLayoutParams();
				param.addRule(RelativeLayout.CENTER_HORIZONTAL);
				param.topMargin = getResources().getDisplayMetrics().heightPixels * 5 / 7;
				loadingImage.setLayoutParams(param);
			}
		}
	}
	
	private void downloadSplashContents()
	{
		SplashContentsDownloadTask task = new SplashContentsDownloadTask(null);
		task.execute();
	}
	
	@SuppressLint("NewApi")
	public Point getScreenSize()
	{
		WindowManager manager = ((WindowManager) getSystemService(Activity.WINDOW_SERVICE));
		Display display = manager.getDefaultDisplay();
		Point outSize = new Point();
		// Display.getSize exists only from API 13, so older devices use getWidth and getHeight;
		// the annotation covers the newer call.
		if (Build.VERSION.SDK_INT < 13)
		{
			outSize.x = display.getWidth();
			outSize.y = display.getHeight();
		}
		else
		{
			display.getSize(outSize);
		}
		return outSize;
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// Removing the pending callback before nulling it stops a queued navigation from running
		// after destruction.
		mainHandler.removeCallbacks(goToMainPage);
		goToMainPage = null;
		loadingImage = null;
		mainHandler = null;
		splashImage = null;
	}
}
