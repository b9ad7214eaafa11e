/*
 * Runs the sign-in screen: email and password login, a forgot-password panel, and third-party
 * sign-in through ShareSDK platforms, with the outcome returned as the activity result. Requests
 * go to the PlayeService bound by BaseActivity, and replies come back through msgCallback under
 * codes 101, 103, 110, 113 and 114. Platform callbacks and retries all pass through one Handler,
 * whose message code selects the step, from logging in to pairing a platform token or binding it
 * to an account. A reply with no usable email opens a dialog that leads either to an email login
 * that then binds the platform, or to registration followed by bindAccount. loginType and
 * lastLoginTime are static, so every instance shares them.
 */
package com.ralrevik.playe;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.google.GooglePlusClientNotExistException;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.twitter.Twitter;

import com.ralrevik.customview.PopupDialog;
import com.ralrevik.security.Challenge;
import com.ralrevik.user.InputValidator;
import com.ralrevik.user.UserProfile2;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity  implements 
View.OnClickListener, PlatformActionListener
{
	EditText emailEdit, passwordEdit;
	EditText forgetEmailEdit;
	LinearLayout forgetPasswordLayout;
	PopupDialog dialog;
    /**
     * Static, so the value outlives this activity. Handler codes 3 and 7 and bindAccount read it
     * to choose the platform tag they send.
     */
    public static int loginType = 0;
	private LinearLayout bottomLayout;
	/**
	 * Uptime in milliseconds of the most recent login request, or 0 after clearLoginTime.
	 */
	private static long lastLoginTime = 0;
	byte[] emailBytes = null;
	byte[] passwordBytes = null;
	/**
	 * True from onStop until onResume. While it is true, the handler suppresses its failure
	 * toasts.
	 */
	private boolean stopped;
	/**
	 * True from the start of platform authorization until a result, cancel, error, failure reply
	 * or onStop. onResume shows progress while it is set.
	 */
	private boolean waitingForAuth = false;  
	Challenge challenge = null;	
    protected static final char[] hexDigits="0123456789ABCDEF".toCharArray();
    
    /**
     * Request passed to PlayeService.login. fromSaved is false for typed credentials and true for
     * credentials taken from a 113 reply.
     */
    static public class LoginRequest
    {
    	public String email;
    	public String password;
    	public boolean fromSaved;
    	public long lastLoginTime;
    	public int loginType;
    }
    
    @Override
	protected void  onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playe_login);		
		emailEdit = (EditText) findViewById(R.id.edtEmail);
		passwordEdit = (EditText) findViewById(R.id.edtPassword);
		((Button) findViewById(R.id.btnLogin)).setOnClickListener(this);
		((Button) findViewById(R.id.btnRegister)).setOnClickListener(this);
		((TextView) findViewById(R.id.tvForgotPassword)).setOnClickListener(this);
		forgetPasswordLayout = (LinearLayout) findViewById(R.id.llForgetPassword);
		setForgetVisible(false);
		forgetPasswordLayout.setOnClickListener(this);
		((Button) findViewById(R.id.btnForgetPassword)).setOnClickListener(this);
		forgetEmailEdit = (EditText) findViewById(R.id.edtForgetPasswordEmail);
		// The result stays cancelled unless a login or bind succeeds.
		this.setResult(RESULT_CANCELED);
		((Button) findViewById(R.id.btnFacebook)).setOnClickListener(this);
		((Button) findViewById(R.id.btnGoogle)).setOnClickListener(this);
		((Button) findViewById(R.id.btnTwitter)).setOnClickListener(this);
		((Button) findViewById(R.id.btnQQ)).setOnClickListener(this);
		bottomLayout = (LinearLayout) findViewById(R.id.lyBottom);
		switch(0)
		{
			case 1:
			case 2:
			case 3:
			case 4:
				findViewById(R.id.lyLine).setVisibility(View.INVISIBLE);
				findViewById(R.id.tvWith).setVisibility(View.INVISIBLE);
				findViewById(R.id.lyOtherLogin).setVisibility(View.INVISIBLE);
				break;
			default:
				break;
		}
    }
    
	@Override
	protected void onStop ()
	{
		super.onStop();
		stopped = true;
		waitingForAuth = false;
	}
	
    @Override
    protected void onResume()
    {
    	// Set before super.onResume so that BaseActivity registers this screen under type 1.
    	setPageType(1);
        super.onResume();
        // A request that finished or is still running while the screen was away is handled here,
        // before the bound-profile check.
        checkLoginState();
        if (waitingForAuth) {
        	PlayeApp.instance.showProgress(this);
        }
        stopped = false;
        UserProfile2 profile = PlayeApp.instance.getProfile();
		// A profile that is already bound makes this screen unnecessary, so it closes with
		// success.
		if(profile != null && profile.bound )
		{
			this.setResult(Activity.RESULT_OK);
			finish();
		}
    }
    
    @Override
	protected void onDestroy() 
    {
    	int requestStatus = PlayeService.getRequestState();
		// Unless the request state is 2, a profile that is not online is logged out before the
		// request state and the login time are reset.
		if (requestStatus != 2)
		{
    		UserProfile2 profile = PlayeApp.instance.getProfile();
    		if (profile != null && !profile.online) {
    			PlayeApp.instance.logout();
    		}
		}
		PlayeService.resetRequestState();
		clearLoginTime();
		super.onDestroy();
	}
    
    public static long getLastLoginTime ()
	{
		return lastLoginTime;
	}
    
    public static void updateLoginTime () 
    {
    	lastLoginTime = SystemClock.uptimeMillis();
    }
    
    public static void clearLoginTime ()
    {
    	lastLoginTime = 0;
    }
    
    private String getEmail(){
		return emailEdit != null ? emailEdit.getText().toString().trim() : null;
    }
    
    private String getPassword(){
    	return passwordEdit != null ? passwordEdit.getText().toString(): null;
    }
    
    private String getForgetEmail(){
    	return forgetEmailEdit != null ? forgetEmailEdit.getText().toString().trim(): null;
    }
    
    /**
     * Returns true when a login is finished or in progress. State 2 with an online profile replays
     * the success path as msgCallback(103, 1, null). State 2 without an online profile logs out,
     * resets the state and returns false. State 1 shows progress and returns true. Any other state
     * returns false.
     */
    boolean checkLoginState() {
		boolean hasState = true;
		int requestStatus = PlayeService.getRequestState();
		if (requestStatus == 2)
		{
    		UserProfile2 profile = PlayeApp.instance.getProfile();
			if (profile != null && profile.online) {
				msgCallback(103, 1, null);				
			}
			else {
				PlayeApp.instance.logout();
				PlayeService.resetRequestState();
				hasState = false;
			}			
		}
		else if (requestStatus == 1) {
			PlayeApp.instance.showProgress(this);
		}
		else
			hasState = false;
		return hasState;
    }
    
    /**
     * With no service bound, message 0 calls doLogin again, so the call repeats through the
     * handler until the service connects. A false return from login closes the progress dialog
     * that onClick opened.
     */
    void doLogin(){
    	if(playeService != null ){
    		LoginRequest loginRequest = new LoginRequest(); 
    		loginRequest.email =  getEmail();
    		loginRequest.password = getPassword();
    		loginRequest.fromSaved = false;
    		updateLoginTime ();
    		loginRequest.lastLoginTime = getLastLoginTime ();
			if (!playeService.login(loginRequest))
			{
				PlayeApp.instance.dismissDialog();
			}
    	}else{
    		this.handler.sendEmptyMessage(0);
    	}    		
    }
    
    /**
     * A logged-in profile that is online closes the screen with success; otherwise the address
     * request is sent. Like doLogin, it re-posts itself through the handler while no service is
     * bound.
     */
    void checkBindState (){
    	if(playeService != null ){
    		UserProfile2 profile = PlayeApp.instance.getProfile();
    		if( profile != null && profile.loggedIn){
    			if( profile.online ){
    				this.setResult(Activity.RESULT_OK);
    				finish();
    			}else 
    				playeService.getAddressesWithDetails(profile.customerId, "", true, true);
    		}
    	}else{
    		this.handler.sendEmptyMessage(0);
    	}    		
    }
	
	/**
	 * Message codes: 0 login, 1 forgot password, 2 bind-state check, 3 and 7 pair the platform
	 * token, 4 cancel, 5 failure, 6 missing Google client, 8 bind account. Unknown codes are
	 * reported as unhandled.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
    		boolean handled = true;
			switch(msg.what){
			case 0:doLogin();
					break;
			case 1:doForgetPassword();
					break;
			case 2:	checkBindState();  break;
			case 3:
			case 7:
				{
					if (playeService != null) {
						// The platform user id is sent with a tag chosen by loginType, for example
						// FB when loginType is 1. A loginType outside 1 to 4 sends nothing.
						String token = PlayeApp.instance.getLoginPlatform().getDb().getUserId();
						switch (loginType) {
						case 1:
							playeService.sendPairMessage(token, "FB");
							break;
						case 2:
							playeService.sendPairMessage(token, "TW");
							break;
						case 3:
							playeService.sendPairMessage(token, "GP");
							break;
						case 4:
							playeService.sendPairMessage(token, "QQ");
							break;
						default:
							break;
						}
						waitingForAuth = false;
					}
				}
				break;
			case 4:
				PlayeApp.instance.dismissDialog();
				if (!stopped) {
					PlayeApp.instance.showToast(R.string.STR_AUTH_CANCEL);
				}
				break;
			case 5:
				PlayeApp.instance.dismissDialog();
				if (!stopped) {
					PlayeApp.instance.showToast(R.string.STR_LOGIN_FAIL);
				}
				break;
			case 6:
				// Here both the dismissal and the toast depend on the screen not being stopped.
				if (!stopped) {
					PlayeApp.instance.dismissDialog();
					PlayeApp.instance.showToast(R.string.STR_NOT_EXIST_GOOGLE);
				}
				break;
			case 8:
			{
				if (playeService != null) {
					PlayeApp.instance.showProgress(LoginActivity.this);
					bindAccount();
				} else {
					// Retries every 100 ms until the service is bound, so a bind requested right
					// after returning from registration still runs.
					handler.sendEmptyMessageDelayed(8, 100);
				} 
			}
			break;
			default:
				handled = false;
				break;
			}
			
			return handled;
		}
	});
    
    /**
     * Returns true only when the service accepted the check, and that is when onClick shows
     * progress. While no service is bound, message 1 retries and false is returned.
     */
    private boolean doForgetPassword(){
    	boolean waiting = false;
    	if(playeService != null ) 
    		waiting = playeService.checkEmail(getForgetEmail());
    	else
    		handler.sendEmptyMessage(1);
    	return waiting;  	
    }
    
    private void setForgetVisible(boolean visible){
    	// Hiding uses INVISIBLE, which isForgetVisible compares against VISIBLE. The email field
    	// is emptied on every show or hide.
    	int flag = visible ? View.VISIBLE : View.INVISIBLE;
    	if( forgetPasswordLayout != null){
    		forgetPasswordLayout.setVisibility(flag);
    		if( forgetEmailEdit != null)
    			forgetEmailEdit.setText("");
    	}
    }
    
	private boolean isForgetVisible(){
		return (forgetPasswordLayout.getVisibility() == View.VISIBLE);
    }
	
    private void showLoginDialog(int code) {
		// One dialog is reused for every code. The listener reads dialog.getResultCode() when a
		// button is pressed, so it acts on the latest code set below.
		if (dialog == null) {
			dialog = new PopupDialog(this);
			dialog.setConfirmListener(new PopupDialog.ConfirmListener() {
				@Override
				public boolean onConfirm(boolean positive) {
					// A positive answer on code 0 closes the forgot panel. On code 1 it hides
					// bottomLayout and shows the code 2 tips, and the hidden layout later makes a
					// 103 success bind the platform. A negative answer on code 1 opens
					// registration with request 10001.
					if (positive) {
						int code = dialog.getResultCode();
						if( code == 0)
							setForgetVisible(false);
						else if( code != 2)
						{
							bottomLayout.setVisibility(View.INVISIBLE);
							showLoginDialog(2);
						}
					} else if (dialog.getResultCode() == 1) {					
						Intent intent = new Intent(LoginActivity.this, RegisterActivity.class);
						startActivityForResult(intent, 10001);
					}
					return true;
				}
			});
		}
		dialog.setResultCode(code);
		if (code == 0) {
			dialog.setTitleRes(R.string.STR_FORGOT_PASSWORD_TITLE);
			dialog.setButtonLabels(R.string.STR_OK, -1);
			dialog.setMessageRes(R.string.STR_CHECK_EMAIL_PASSWORD);
		}else if( code == 2){
			dialog.setTitleRes(-1);
			dialog.setButtonLabels(R.string.STR_CLOSE, -1);
			dialog.setMessageRes(R.string.STR_OHTER_LOGIN_TIPS);
		} else {
			dialog.setTitleRes(-1);
			dialog.setButtonLabels(R.string.STR_YES, R.string.STR_NO);
			dialog.setMessageRes(R.string.STR_BIND_ACCOUNT_TIPS);
		}
		dialog.show();
	}
    
	@Override
	public void onClick(View v) {
		int msgId;
		switch(v.getId()){
		case R.id.btnLogin: 
			// Validation runs only when no login is finished or pending. msgId stays -1 when both
			// checks pass.
			if(!checkLoginState()){
				msgId = -1;
				// Email status 1 or 0 maps to an error text, and any other status counts as valid.
				// The password level check then treats levels 0, 1 and 2 as errors.
				switch (InputValidator.getEmailStatus(getEmail())) {
					case 1:
						msgId = R.string.STR_EMAIL_CONSISTS;
						break;
					case 0:
						msgId = R.string.STR_INPUT_EMAIL;
						break;
				}
				if (msgId < 0) {
					switch(InputValidator.getPasswordLevel(getPassword())){
						case 0: msgId = R.string.STR_INPUT_PASSWORD; break;
						case 1: msgId = R.string.STR_PASSWORD_LIMIT; break;
						case 2: msgId = R.string.STR_PASSWORD_CONSISTS; break;
					}
				}				
				if (msgId >= 0) {
					PlayeApp.instance.showToast(msgId);			
				} else {
					PlayeApp.instance.showProgress(this);
					doLogin();
				}				
			}
			break;
		case R.id.tvForgotPassword:
			if( !isForgetVisible() )
				this.setForgetVisible(true);
			break;
		case R.id.btnRegister:
			this.startActivityForResult(new Intent(this, RegisterActivity.class), 10000);
			break;
		
		case R.id.btnFacebook:
		{
			Platform loginPlatform = PlayeApp.instance.getLoginPlatform();
			Facebook facebook = null;
			if (loginPlatform == null) {
				facebook = new Facebook(this);
			}
			else {
				// The stored account of the previously chosen platform is removed before a new
				// platform object takes its place.
				loginPlatform.removeAccount();
				facebook = new Facebook(this);
			}			
			loginType = 1;
			PlayeApp.instance.setLoginPlatform(facebook, loginType);
			authPlatform(facebook);
		}
		break;
		case R.id.btnTwitter:
		{
			Platform loginPlatform = PlayeApp.instance.getLoginPlatform();
			Twitter twitter = null;
			if (loginPlatform == null) {
				twitter = new Twitter(this);
			}
			else {
				loginPlatform.removeAccount();
				twitter = new Twitter(this);
			}			
			loginType = 2;
			PlayeApp.instance.setLoginPlatform(twitter, loginType);
			authPlatform(twitter);
		}
		break;
		case R.id.btnGoogle:
		{
			Platform loginPlatform = PlayeApp.instance.getLoginPlatform();
			GooglePlus googlePlus = null;
			if (loginPlatform == null) {
				googlePlus = new GooglePlus(this);
			}
			else {
				loginPlatform.removeAccount();
				googlePlus = new GooglePlus(this);
			}
			loginType = 3;
			PlayeApp.instance.setLoginPlatform(googlePlus, loginType);
			// Google and QQ show progress at this point; Facebook and Twitter start authorization
			// without it.
			PlayeApp.instance.showProgress(this);
			authPlatform(googlePlus);
		}
		break;
		case R.id.btnQQ:
		{
			Platform loginPlatform = PlayeApp.instance.getLoginPlatform();
			QQ qq = null;
			if (loginPlatform == null) {
				qq = new QQ(this);
			}
			else {
				loginPlatform.removeAccount();
				qq = new QQ(this);
			}
			loginType = 4;
			PlayeApp.instance.setLoginPlatform(qq, loginType);
			PlayeApp.instance.showProgress(this);
			authPlatform(qq);
		}
		break;
			
		case R.id.llForgetPassword: setForgetVisible(false); break;
		case R.id.btnForgetPassword: 
			msgId = -1;
			switch(InputValidator.getEmailStatus(getForgetEmail())){
				case 1: msgId = R.string.STR_EMAIL_CONSISTS; break;
				case 0: msgId = R.string.STR_INPUT_EMAIL; break;
			}
			if( msgId >= 0)
				PlayeApp.instance.showToast(msgId);
			else if(doForgetPassword()){
				PlayeApp.instance.showProgress(this);
			}
			break;				
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful registration (10000) closes the login screen. A successful registration for
		// binding (10001) posts message 8 after 100 ms.
		if (requestCode == 10000 && resultCode == RESULT_OK) {
			finish();
		} else if (requestCode == 10001 && resultCode == RESULT_OK) {
			handler.sendEmptyMessageDelayed(8, 100);					
		}
		
	}
	
	/**
	 * Sends the customer id, the platform user id and a tag such as GP for loginType 3, then
	 * stores loginType on the profile. If there is no profile, only an error toast is shown.
	 */
	private void bindAccount () 
	{
		if (playeService != null)
		{
			UserProfile2 profile = PlayeApp.instance.getProfile();
			if (profile == null) {
				PlayeApp.instance.showToast(R.string.STR_USER_ABNORMAL);
				return;
			}
			
			String token = PlayeApp.instance.getLoginPlatform().getDb().getUserId();
			switch (loginType) {
			case 1:
				playeService.sendTripleMessage(profile.customerId, token, "FB");
				break;
			case 2:
				playeService.sendTripleMessage(profile.customerId, token, "TW");
				break;
			case 3:
				playeService.sendTripleMessage(profile.customerId, token, "GP");
				break;
			case 4:
				playeService.sendTripleMessage(profile.customerId, token, "QQ");
				break;
			default:
				break;
			}
			profile.loginType = loginType;
		}
	}
	
	@Override
    public boolean msgCallback(int msg, int state, Object content)
    {
    	// The return value tells the caller whether the message was handled here. Codes 103 and
    	// 114 and unknown codes report false, and 113 reports true only once its JSON has been
    	// parsed.
    	super.msgCallback(msg, state, content);
    	boolean isHand = true;
		switch(msg){     		
		case 101:
			// State 0 means failure, with the message string in content.
			if (state == 0) 
			{
				PlayeApp.instance.dismissDialog();
				PlayeApp.instance.showToast((String)content);
				waitingForAuth = false;
			}
			break;
		case 103:
			isHand = false;
			if (state == 0) 
			{
				PlayeApp.instance.showToast((String)content);
				waitingForAuth = false;
				break;
			}

			// bottomLayout is hidden only after a positive answer to the code 1 dialog. In that
			// case this login result binds the platform instead of closing the screen.
			if (bottomLayout.getVisibility() == View.INVISIBLE) {
				bindAccount();
			} else {
				this.setResult(Activity.RESULT_OK);
				PlayeApp.instance.setDebugCurrency( true);
				finish();
			} 
		break;
		case 110:
			PlayeApp.instance.dismissDialog();
			// State 1 means the reset email was accepted and shows the confirmation dialog; any
			// other state shows content as the error.
			if (state == 1)
				showLoginDialog(0);
			else
				PlayeApp.instance.showToast((String) content);
			break;
        case 113:
        	isHand = false;
        	// State 3 is a login failure and state 2 means no network. Any other state carries
        	// JSON with an email and a password.
        	switch (state) {
				case 3:
					PlayeApp.instance.dismissDialog();
					PlayeApp.instance.showToast(R.string.STR_LOGIN_FAILURE);
				break;
				case 2:
					PlayeApp.instance.dismissDialog();
					PlayeApp.instance.showToast(R.string.STR_NO_NETWORK);
				break;
				default:
				{
					if (content == null) {
						PlayeApp.instance.dismissDialog();
						PlayeApp.instance.showToast(R.string.STR_LOGIN_FAILURE);
						return false;
					}
					try {
						JSONObject json = new JSONObject(content.toString());
						String email = PlayeService.optString(json, "email");
						String password = PlayeService.optString(json, "password");
						isHand = true;
						// An email of one character or less counts as none, so the user is offered
						// binding or registration through dialog code 1. Otherwise the returned
						// credentials are used at once as a saved login.
						if (email == null || email.length() <= 1) {
							PlayeApp.instance.dismissDialog();
							showLoginDialog(1);
						} else {
					        LoginRequest loginRequest = new LoginRequest();
					        loginRequest.email = email;
					        loginRequest.password = password;
					        loginRequest.fromSaved = true;
					        updateLoginTime ();
					        loginRequest.lastLoginTime = getLastLoginTime ();
							if (!playeService.login(loginRequest))
							{
								PlayeApp.instance.dismissDialog();
	    					}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						PlayeApp.instance.dismissDialog();
						PlayeApp.instance.showToast(R.string.STR_LOGIN_FAILURE);
					}
				}
			}
			break;
        case 114:
        {
        	isHand = false;
			PlayeApp.instance.dismissDialog();
			UserProfile2 profile = PlayeApp.instance.getProfile();
			if (profile == null) {
				PlayeApp.instance.showToast(R.string.STR_USER_ABNORMAL);
				break;
			}
			// State 2 is a network failure. Otherwise the profile's bound flag decides, and an
			// unbound result still sets RESULT_OK but keeps the screen open.
			if (state == 2) {
				PlayeApp.instance.showToast(R.string.STR_NO_NETWORK);
			} else if (profile.bound) {
				this.setResult(Activity.RESULT_OK);
				finish();
			} else {
				PlayeApp.instance.showToast(R.string.STR_BIND_ACCOUNT_FAIL); 				
				this.setResult(Activity.RESULT_OK);
			}
        }
        break;
		default: isHand = false; break;
		}
		return isHand;
    }
	
	private void authPlatform (Platform platform)
	{
		// A platform that is already authorized and has a non-empty user id skips authorization
		// and pairs at once through message 3. A valid platform without an id is cleared first.
		if (platform.isValid()) {
			String platformId = platform.getDb().getUserId();
			if (!TextUtils.isEmpty(platformId)) {
				handler.sendEmptyMessage(3);
				return;
			} else {
				platform.removeAccount();
			}
		}
		platform.setPlatformActionListener(this);		// set the listener
		platform.SSOSetting(true);				// against the SSO authorize
		platform.showUser(null);				// begin authorize
		// Cleared again by the callbacks below, by msgCallback, by handler codes 3 and 7, and by
		// onStop.
		waitingForAuth = true;
	}
	
	@Override
	public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
		// Only action code 8 continues. Message 7 is posted after a 100 ms delay and is handled
		// like code 3.
		if (action == 8) {
			handler.sendEmptyMessageDelayed(7, 100);
		}
	}

	@Override
	public void onError(Platform platform, int action, Throwable t) {
		if (t instanceof GooglePlusClientNotExistException) {
			handler.sendEmptyMessage(6);
		} else {
			handler.sendEmptyMessage(5);
		}
		// The saved platform is cleared with type 0, both here and on cancel.
		PlayeApp.instance.setLoginPlatform(null, 0);
		waitingForAuth = false;
	}

	@Override
	public void onCancel(Platform platform, int action) {
		handler.sendEmptyMessage(4);
		PlayeApp.instance.setLoginPlatform(null, 0);
		waitingForAuth = false;
	}

	/**
	 * Takes loginType from the saved sign-in platform, with the codes setLoginPlatform stores:
	 * 1 Facebook, 2 Twitter, 3 GooglePlus, 4 QQ, and 0 when none is saved.
	 */
	public static void initLoginType() {
		Platform platform = PlayeApp.instance.getLoginPlatform();
		if (platform instanceof Facebook) {
			loginType = 1;
		} else if (platform instanceof Twitter) {
			loginType = 2;
		} else if (platform instanceof GooglePlus) {
			loginType = 3;
		} else if (platform instanceof QQ) {
			loginType = 4;
		} else {
			loginType = 0;
		}
	}

	public static int getLoginType() {
		return loginType;
	}
}
