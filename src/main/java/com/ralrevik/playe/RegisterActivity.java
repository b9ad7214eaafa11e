/*
 * Drives a sign-up screen: it checks email, password, names, birthday, mobile number and terms
 * acceptance, builds a RegisterRequest and passes it to playeService. It then logs in with the
 * stored profile once the service reports back. Service results arrive in msgCallback, keyed by
 * request ID, which dismisses progress, shows toasts, starts the SMS countdown, fills the store
 * list or finishes the activity with a result. A broadcast receiver is registered in onCreate and
 * removed in onDestroy; it tracks SMS send results and copies the first six-digit run in an
 * incoming SMS into the code field. Handler messages defer code checks, code requests and login
 * until playeService is non-null, and they drive the countdown shown in verificationDialog when
 * one is set.
 */
package com.ralrevik.playe;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ralrevik.activity.TermsPageActivity;
import com.ralrevik.customview.BirthdayPicker;
import com.ralrevik.customview.CountdownDialog;
import com.ralrevik.customview.PickerDialog;
import com.ralrevik.customview.PickerView;
import com.ralrevik.helper.SmsParser;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.region.Region;
import com.ralrevik.region.RegionActivity;
import com.ralrevik.user.InputValidator;
import com.ralrevik.user.UserProfile2;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener, PickerView.OnItemSelectListener2 {

	/**
	 * One entry of the store list parsed in msgCallback; id is sent as RegisterRequest.storeId and
	 * name is what the store picker shows.
	 */
	public static class Store {
		public int id;
		public String name;
	}

	/**
	 * Filled by sendRegisterRequest and handed to playeService.registerAccount; deviceInfo carries
	 * the date from formHelper.getDate(), and phoneNumber carries the country code with the mobile
	 * number appended.
	 */
	public static class RegisterRequest {
		String email;
		String password;
		String firstName;
		String lastName;
		String fullName;
		String deviceInfo;
		String countryCode;
		String phoneNumber;
		String referCode;
		int storeId;
	}

	/* view objects */
	private Button registerButton;

	EditText emailInput, // e-mail address
			passwordInput, // password of new account
			confirmPasswordInput, firstNameInput, lastNameInput, mobileInput, verificationCodeInput, referCodeInput;

	/**
	 * Answers isDateSelected() for validation and supplies the date string placed in
	 * RegisterRequest.deviceInfo.
	 */
	BirthdayPicker formHelper = null;
	CheckBox termsCheckBox;
	LinearLayout verificationLayout;
	TextView passwordStrengthText;

	private TextView mismatchText, termsLinkText, storeSelectText;
	private TextView countryCodeText;
	private CountdownDialog verificationDialog;
	private PickerDialog countryPicker, storePicker;

	/* states */
	private final int stateNone = -1, stateIdle = 0, stateSending = 1, stateDone = 2;
	/**
	 * Set to stateDone or stateNone by updateSmsState whenever an SMS send or send-error broadcast
	 * arrives.
	 */
	private int smsState = stateIdle;

	/**
	 * submitting becomes true after registerAccount accepts a request and returns to false on a
	 * failure callback; while it is true the register button only dismisses progress.
	 */
	private boolean submitting = false, pendingResume = true;

	/* telephony receiver */
	BroadcastReceiver smsReceiver;

	/**
	 * Uptime base for the 180-second countdown; set from SystemClock.uptimeMillis() when a code
	 * request or registration succeeds.
	 */
	private long codeSentTime;

	/* Data */
	private ArrayList<Store> stores;
	/**
	 * Display names built from stores by showStorePicker; the store-list callback clears it so the
	 * names are rebuilt from fresh data.
	 */
	ArrayList<String> storeNames = new ArrayList<String>();

	private final int msgCountdown = 0, msgRequestCode = 1, msgCheckCode = 2, msgLogin = 3;

	/**
	 * Handler
	 */
	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// Each message resumes a step deferred elsewhere; only msgCheckCode carries a payload,
			// the code string in obj.
			switch (msg.what) {
			case msgCountdown:
				updateCountdown(false);
				break;
			case msgRequestCode:
				requestVerificationCode();
				break;

			case msgCheckCode:
				String input = (String) msg.obj;
				checkVerificationCode(input);
				break;

			case msgLogin:
				attemptLogin();
				break;

			default:
				break;
			}
		};
	};

	/**
	 * Password Watcher
	 */
	TextWatcher passwordWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Reads both fields directly rather than using s, so one watcher serves both inputs
			// and can be invoked with null arguments from onCreate.
			String password = passwordInput.getText().toString();
			String confirm = confirmPasswordInput.getText().toString();
			int errorResId = -1, errorColor = -1;
			boolean weak = false;
			// Levels 1 to 3 map to weak, normal and strong labels; any other level marks the
			// password too short and shows the six-character hint in its own colour.
			switch (InputValidator.getLengthLevel(password)) {
			case 1:
				errorResId = R.string.STR_WEAK;
				errorColor = R.color.COLOR_REGISTER_PASSWORD_WEAK;
				break;
			case 2:
				errorResId = R.string.STR_NORMAL;
				errorColor = R.color.COLOR_REGISTER_PASSWORD_NORMAL;
				break;
			case 3:
				errorResId = R.string.STR_STRONG;
				errorColor = R.color.COLOR_REGISTER_PASSWORD_STRONG;
				break;
			default:
				weak = true;
				errorResId = R.string.STR_AT_LEAST_6_CHARACTERS;
				errorColor = R.color.COLOR_REGISTER_LESS_THAN_6_COLOR;
				break;
			}

			// The mismatch message replaces the strength label only when the length check passed
			// and something is typed in the confirm field; for example, "secret1" against "secret"
			// turns the label into the mismatch text.
			if (!weak && confirm.length() > 0 && !password.contentEquals(confirm)) {
				errorColor = R.color.COLOR_REGISTER_MISMATCH_TEXT_COLOR;
				errorResId = R.string.STR_PASSWORD_MISSMATCH;
			}

			mismatchText.setVisibility(View.VISIBLE);

			if (errorResId >= 0) {
				mismatchText.setText(errorResId);
			}

			if (errorColor >= 0) {
				mismatchText.setTextColor(getResources().getColor(errorColor));
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	/**
	 * Mobile Watcher
	 */
	TextWatcher mobileWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is chosen before setContentView so the inflated layout picks up its styles.
		if(PlayeApp.instance.isShowDeals()){
			setTheme(R.style.ThemeIdeals);
		}else{
			setTheme(R.style.ThemeDefault);
		}
		// A custom title feature must be requested before setContentView, and its layout is set
		// through setFeatureInt only after the content exists.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.playe_register);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.playe_nomal_title);

		// Defaults to cancelled, so leaving through back or any failure path reports
		// RESULT_CANCELED; RESULT_OK is set only in msgCallback.
		setResult(RESULT_CANCELED);

		// Title
		setTitleRes(R.string.STR_REGISTER_CAPS);

		setBackClickListener(this);

		registerButton = (Button) findViewById(R.id.btnRegister);
		registerButton.setOnClickListener(this);

		termsCheckBox = (CheckBox) findViewById(R.id.cbTermsAndCondiTions);
		passwordStrengthText = (TextView) findViewById(R.id.tvStrong);
		verificationLayout = (LinearLayout) findViewById(R.id.llVerificationCodePart);
		mismatchText = (TextView) findViewById(R.id.tvMismatch);

		emailInput = (EditText) findViewById(R.id.edtEmail);
		passwordInput = (EditText) findViewById(R.id.edtPassword);
		confirmPasswordInput = (EditText) findViewById(R.id.edtConfirmPassword);
		passwordInput.addTextChangedListener(passwordWatcher);
		confirmPasswordInput.addTextChangedListener(passwordWatcher);
		// Runs the watcher once with empty fields so mismatchText shows its hint before the user
		// types anything.
		passwordWatcher.onTextChanged(null, 0, 0, 0);

		firstNameInput = (EditText) findViewById(R.id.edtFirstName);
		lastNameInput = (EditText) findViewById(R.id.edtLastName);
		mobileInput = (EditText) findViewById(R.id.edtMobile);
		verificationCodeInput = (EditText) findViewById(R.id.edtVerificationCode);
		referCodeInput = (EditText) findViewById(R.id.etReferCode);

		passwordInput.addTextChangedListener(passwordWatcher);
		mobileInput.addTextChangedListener(mobileWatcher);

		termsLinkText = (TextView) findViewById(R.id.tvTermsAndConditions);
		termsLinkText.setOnClickListener(this);

		formHelper = new BirthdayPicker(this);

		storeSelectText = (TextView) findViewById(R.id.tvSelectStore);
		storeSelectText.setOnClickListener(this);

		loadCountryCodes();

		// register SMS receiver
		registerSmsReceiver();
	}

	@Override
	protected void onDestroy() {
		unregisterSmsReceiver();
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		setPageType(2);
		super.onResume();

	}

	/**
	 * Selected country code
	 * 
	 * @return
	 */
	String bindSearchButton() {
		// Returns an empty string until loadCountryCodes has bound countryCodeText, so callers can
		// concatenate without a null check.
		return ((countryCodeText == null) ? "" : countryCodeText.getText().toString());
	}

	/**
	 * Country code followed by the mobile number
	 * 
	 * @return
	 */
	String bindTitleClick() {
		// Joins the selected code and the trimmed mobile number with no separator; "+65" and "
		// 91234567 " give "+6591234567".
		return bindSearchButton() + mobileInput.getText().toString().trim();
	}

	/* SMS receiver */
	void registerSmsReceiver() {
		if (smsReceiver == null) {
			smsReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					String action = intent.getAction();
					if (action != null) {
						// Both send actions share this branch; the result counts as an error if
						// the action is the error action or the broadcast result code is not
						// RESULT_OK.
						if (action.contentEquals("com.maxitch.mechat.sms.send")
								|| action.contentEquals("com.maxitch.mechat.sms.send.error")) {
							// result of sending an SMS
							boolean error = !action.equalsIgnoreCase("com.maxitch.mechat.sms.send")
									|| getResultCode() != Activity.RESULT_OK;
							PlayeUtils.debugLog("SMS_SEND_ACTIOIN state:" + (!error));
							updateSmsState(!error);
						} else if (action.contentEquals("com.elvalia.mechat.sms.delivered")) {
							// delivery reports are ignored
						} else if (action.contentEquals("android.provider.Telephony.SMS_RECEIVED")) {
							// in case of incoming SMS
							ArrayList<SmsParser.SmsConversation> msgs;
							// Parses the intent into messages, and the loop stops at the first one
							// from which handleSmsMessage extracts a code.
							msgs = SmsParser.parseSmsMessages(intent);
							if (msgs != null)
								for (SmsParser.SmsConversation msg : msgs) {
									if (handleSmsMessage(msg)) {
										break;
									}
								}
						}
					}
				}
			};

			IntentFilter filter = new IntentFilter();
			filter.addAction("com.maxitch.mechat.sms.send");
			filter.addAction("com.elvalia.mechat.sms.delivered");
			filter.addAction("android.provider.Telephony.SMS_RECEIVED");
			filter.addAction("com.maxitch.mechat.sms.send.error");
			// Highest priority places this receiver ahead of lower-priority receivers when the
			// system delivers the ordered SMS broadcast.
			filter.setPriority(Integer.MAX_VALUE);
			registerReceiver(smsReceiver, filter);
		}
	}

	void unregisterSmsReceiver() {
		if (smsReceiver != null) {
			// Clearing the field lets registerSmsReceiver register again and makes a second
			// unregister call a no-op.
			unregisterReceiver(smsReceiver);
			smsReceiver = null;
		}
	}

	/**
	 * SMS send result
	 * 
	 * @param state
	 */
	private void updateSmsState(boolean state) {
		if (!state) {
			smsState = stateNone;
			PlayeApp.instance.showToast(R.string.STR_REGEDIT_SMS_ERROR);
		} else {
			smsState = stateDone;
		}
	}

	private boolean handleSmsMessage(SmsParser.SmsConversation msg) {
		boolean result = false;

		if (msg != null) {
			String address = msg.address, body = msg.body.toString();
			if (address != null) {
				// Takes the first run of six digits anywhere in the body; "Your code is 482913."
				// yields "482913", and a seven-digit run yields its first six digits. Messages
				// with a null address are skipped.
				Pattern pattern = Pattern.compile("\\d{6}");
				Matcher matcher = pattern.matcher(body.toString());
				if (matcher.find()) {
					String input = matcher.group(0);

					if (input != null && input.length() > 0) {
						verificationCodeInput.setText(input);
						if (verificationDialog != null)
							verificationDialog.setInput(input);
						PlayeApp.instance.hideKeyboard(verificationCodeInput);
						result = true;
					}
				}
			}
		}

		return result;
	}

	void checkVerificationCode(final String input) {
		if (input != null) {
			if (playeService != null) {
				// A false return means the request was not sent, so the progress shown by
				// submitVerificationCode is closed here; a true return leaves it open for the
				// callback.
				if (!playeService.requestWithCustomer(bindTitleClick(), input))
					PlayeApp.instance.dismissProgress();
			} else {
				Message msg = new Message();
				msg.what = msgCheckCode;
				msg.obj = input;
				// Until the service is bound, the check is re-posted every 200 ms with the same
				// code string.
				handler.sendMessageDelayed(msg, 200L);
			}
		}
	}

	/* Verification code */
	void submitVerificationCode() {
		if (verificationDialog != null) {
			String input = verificationDialog.getInput();

			// An empty code prompts for input, one to five characters is rejected as invalid, and
			// six or more characters go on to the server check.
			int errorRes = -1, length = input.length();
			if (length == 0)
				errorRes = R.string.STR_INPUT_CODE_RECEIVED;
			else if (length < 6)
				errorRes = R.string.STR_INVALID_CODE_TEXT;

			if (errorRes >= 0) {
				PlayeApp.instance.showToast(errorRes);
			} else {
				PlayeApp.instance.showProgress(this);
				checkVerificationCode(input);
			}
		}
	}

	/**
	 * Request Code
	 */
	private void requestVerificationCode() {
		if (playeService != null) {

			if (!playeService.requestSmsCode(bindTitleClick()))
				PlayeApp.instance.dismissProgress();
		} else {
			// Retries the code request on the next pass until the service is bound, with no delay.
			handler.sendEmptyMessage(msgRequestCode);
		}
	}

	/**
	 * compute count down
	 * 
	 * @param skipUpdate
	 */
	private void updateCountdown(boolean skipUpdate) {
		if (verificationDialog != null) {
			// Milliseconds left out of 180000 since codeSentTime, shown in whole seconds; sent
			// 45500 ms ago gives 134500 ms, displayed as 134.
			long countdown = 180000L
					- (SystemClock.uptimeMillis() - codeSentTime);

			boolean ticking;
			if (countdown > 0) {
				ticking = true;
				countdown /= 1000;
			} else {
				countdown = 0;
				ticking = false;
			}

			verificationDialog.setCountdown(countdown);

			// skipUpdate forces another tick; otherwise the tick is re-posted only while time
			// remains and the dialog is showing. Ticks are re-posted with no delay.
			if (skipUpdate || (ticking && verificationDialog.isShowing())) {
				handler.sendEmptyMessage(msgCountdown);
			}
		}
	}

	/* validate the form, then send the registration */
	private void submitRegistration() {
		// The validator returns a negative value when the form is valid; otherwise it returns a
		// string resource id, which picks the field to focus and is shown as a toast.
		int error = InputValidator.validateRegistration(getEmail(), passwordInput.getText().toString(),
				confirmPasswordInput.getText().toString(), firstNameInput.getText().toString().trim(), lastNameInput
						.getText().toString().trim(), formHelper.isDateSelected(), mobileInput.getText().toString(),
				termsCheckBox.isChecked());

		if (error >= 0) {
			if (error == R.string.STR_INPUT_EMAIL)
				emailInput.requestFocus();
			else if (error == R.string.STR_INPUT_PASSWORD)
				passwordInput.requestFocus();
			else if (error == R.string.STR_INPUT_FIRST_NAME)
				firstNameInput.requestFocus();
			else if (error == R.string.STR_INPUT_LAST_MAME)
				lastNameInput.requestFocus();
			else if (error == R.string.STR_INPUT_PHONENUMBER)
				mobileInput.requestFocus();
			else if (error == R.string.STR_PHONE_NUMER_LIMIT)
				mobileInput.requestFocus();
			PlayeApp.instance.showToast(error);
		} else {
			sendRegisterRequest();
		}
	}

	String getEmail() {
		return emailInput.getText().toString().trim();
	}

	/**
	 * Register
	 */
	void sendRegisterRequest() {
		// Fallback store id, used when no store was picked or the picked index falls outside
		// stores.
		int storeId = 99999;
		RegisterRequest registerRequest = new RegisterRequest();
		registerRequest.email = getEmail();
		registerRequest.password = passwordInput.getText().toString();
		registerRequest.firstName = firstNameInput.getText().toString().trim();
		registerRequest.lastName = lastNameInput.getText().toString().trim();
		registerRequest.deviceInfo = formHelper.getDate();
		registerRequest.countryCode = bindSearchButton();
		registerRequest.phoneNumber = bindTitleClick();
		// First and last names are joined with a dot; "Ann" and "Lee" give "Ann.Lee".
		registerRequest.fullName = registerRequest.firstName + "." + registerRequest.lastName;
		registerRequest.referCode = referCodeInput.getText().toString();

		Object tag = storeSelectText.getTag();
		if (tag == null) {
			registerRequest.storeId = storeId;
		} else {
			// The tag holds the list index set by the store picker's listener, and an unparsable
			// tag falls back to index 0.
			int index = PlayeUtils.parseIntSafe(tag.toString(), 0);
			if (stores != null && index >= 0 && index < stores.size()) {
				Store store = stores.get(index);
				registerRequest.storeId = store.id;
			} else {
				registerRequest.storeId = storeId;
			}
		}

		// submitting and progress are set only when the service accepts the request; msgCallback
		// later clears them.
		if (playeService.registerAccount(registerRequest)) {
			submitting = true;
			PlayeApp.instance.showProgress(this);
		}
	}

	/*
	 * only callback for message received
	 */
	@Override
	public boolean msgCallback(int requestID, int what, Object obj) {
		boolean consumed = true;

		// The base class handles the callback first; this override then adds screen-specific
		// handling.
		super.msgCallback(requestID, what, obj);

		switch (requestID) {
		// register
		case 100:
			if (what == 0) {
				PlayeApp.instance.dismissProgress();
				submitting = false;

				PlayeApp.instance.showToast((String) obj);
				return consumed;
			}
			// On success the countdown base is recorded and a login with the stored profile starts
			// right away.
			codeSentTime = SystemClock.uptimeMillis();
			attemptLogin();
			return consumed;

		case 101:
			if (what == 0) {
				PlayeApp.instance.dismissProgress();
				PlayeApp.instance.showToast((String) obj);
				// A failure here ends the screen with RESULT_CANCELED instead of letting the user
				// retry.
				setResult(RESULT_CANCELED);
				finish();
				return consumed;
			}
			PlayeUtils.debugLog("Registration successful");

			AnalyticsTracker.trackAdWordsConversion();
			return consumed;

		case 103:
			PlayeApp.instance.dismissProgress();
			if (what == 0) {
				PlayeApp.instance.showToast((String) obj);
				setResult(RESULT_CANCELED);
			} else {
				// This case closes the screen either way, with RESULT_OK only when what is
				// non-zero.
				setResult(RESULT_OK);
			}
			finish();
			break;

		case 104:
			PlayeApp.instance.dismissProgress();
			PlayeApp.instance.showToast(R.string.STR_REQUEST_VERIFICATION_CODE);

			// The request toast appears for any outcome, but the countdown restarts only when what
			// is 1.
			if (what == 1) {
				codeSentTime = SystemClock.uptimeMillis();
				updateCountdown(false);
			}
			break;
		case 107:
			// On success the dialog is closed and login begins, and the progress stays up for the
			// login callback; on failure the hint in the dialog is revealed.
			if (what == 1) {
				PlayeApp.instance.showToast(R.string.STR_NUMBER_VERIFY_SUCCESS);
				if (verificationDialog != null)
					verificationDialog.dismiss();
				attemptLogin();
			} else {
				PlayeApp.instance.dismissProgress();
				PlayeApp.instance.showToast((String) obj);

				if (verificationDialog != null && verificationDialog.isShowing()) {
					verificationDialog.setHintVisible(true);
				}
			}

			break;

		case 1800:
			PlayeApp.instance.dismissProgress();
			if (what == 0) {
				if (obj == null) {
					// A null or empty payload returns before the picker opens; the empty case also
					// shows a no-store toast.
					return false;
				}
				String text = obj.toString();
				if (TextUtils.isEmpty(text)) {
					PlayeApp.instance.showToast(R.string.STR_NO_STORE);
					return false;
				}
				JSONArray storeArray;
				JSONObject jo;

				try {
					storeArray = new JSONArray(obj.toString());
					Store store;
					int len = storeArray.length();
					if (stores != null) {
						stores.clear();
					} else {
						stores = new ArrayList<RegisterActivity.Store>();
					}

					if (len > 0) {
						for (int i = 0; i < len; i++) {
							jo = storeArray.getJSONObject(i);
							store = new Store();
							// A store without an id gets the same fallback id used by
							// sendRegisterRequest.
							store.id = PlayeService.optInt(jo, "id", 99999);
							store.name = PlayeService.optString(jo, "name");
							stores.add(store);
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
					PlayeApp.instance.showToast(R.string.STR_FAIL_TO_GET_STORE);
				}
			} else {
				PlayeApp.instance.showToast(R.string.STR_FAIL_TO_GET_STORE);
			}

			if (stores == null)
				stores = new ArrayList<RegisterActivity.Store>();

			// When parsing failed or produced nothing, a single fallback store is added so the
			// picker always has one entry to show.
			if (stores.size() < 1) {
				Store store = new Store();
				store.id = 99999;
				store.name = "PLAYe Online";
				stores.add(store);
			}

			if (storeNames != null)
				storeNames.clear();
			showStorePicker();
			break;
		default: {

		}
		}

		// Most cases fall through to false; true is returned only from the early exits of the
		// first two cases.
		return false;
	}

	/*
	 * login request
	 */
	private void attemptLogin() {
		// attempt login if a Web Service already bound
		if (playeService != null) {

			// Login uses the email and password kept in the saved profile and returns silently
			// when there is none; updateLoginTime runs before getLastLoginTime is read.
			LoginActivity.LoginRequest loginRequest = new LoginActivity.LoginRequest();

			UserProfile2 profile = PlayeApp.instance.getProfile();
			if (profile == null)
				return;
			LoginActivity.updateLoginTime();
			loginRequest.email = profile.email;
			loginRequest.password = profile.password;
			loginRequest.lastLoginTime = LoginActivity.getLastLoginTime();

			playeService.login(loginRequest);
		} else {
			// Re-posts itself with no delay until playeService becomes available.
			handler.sendEmptyMessage(msgLogin);
		}
	}

	private void loadCountryCodes() {
		// Each region becomes a "+"-prefixed code, so phone code 44 appears as "+44", and the
		// first entry is selected as the default.
		ArrayList<Region> regions = RegionActivity.loadRegions(RegisterActivity.this);

		countryCodeText = (TextView) findViewById(R.id.tvCountryCode);
		countryCodeText.setOnClickListener(this);

		for (Region region : regions) {
			countryCodes.add("+" + region.getPhoneCode());
		}
		onItemSelected2(0, countryCodes.get(0), null);
	}

	@Override
	public void onItemSelected2(int index, String item, Object extraData) {
		if (countryCodeText != null)
			countryCodeText.setText(item);
	}

	List<String> countryCodes = new ArrayList<String>();

	private void showCountryPicker() {
		// get current selected index
		int selectedIndex = 0, i, count = countryCodes.size();
		String selected;
		for (i = 0; i < count; i++) {
			selected = countryCodes.get(i);

			if (selected.contentEquals(countryCodeText.getText().toString())) {
				selectedIndex = i;
				break;
			}
		}

		if (countryPicker == null) {
			countryPicker = new PickerDialog(this);

			countryPicker.setOnPickerSelectListener(this, null);

			countryPicker.setPickerRange(getResources().getColor(R.color.COLOR_NORMAL_TEXT), getResources().getColor(
					R.color.COLOR_NORMAL_TEXT_COLORFUL));

			countryPicker.setTitleRes(R.string.STR_COUNTRY_CODE_LABLE);

			countryPicker.setPickerData(countryCodes);
		}

		countryPicker.setSelectedIndex(selectedIndex);

		countryPicker.show();
	}

	private void showStorePicker() {
		if (storeNames == null)
			storeNames = new ArrayList<String>();

		// Names are rebuilt from stores only when the list is empty, and the method returns early
		// if there are no stores.
		if (storeNames.size() < 1) {
			if (stores == null)
				return;
			for (Store item : stores) {
				storeNames.add(item.name);
			}
		}

		// get current selected index
		int selectedIndex = 0;

		// The index previously chosen is read back from the tag; a non-numeric tag gives 0 and
		// values are clamped at the bottom to 0.
		Object selectedItem = storeSelectText.getTag();
		if (selectedItem == null) {
			selectedIndex = 0;
		} else {
			try {
				selectedIndex = Integer.parseInt(selectedItem.toString());
			} catch (NumberFormatException ex) {
				selectedIndex = 0;
			}

			if (selectedIndex > storeNames.size())
				selectedIndex = storeNames.size();
			if (selectedIndex < 0)
				selectedIndex = 0;
		}

		String selected = storeSelectText.getText().toString();
		// On first display the label shows the first store name.
		if (selected.isEmpty()) {
			selected = storeNames.get(0).toString();
			storeSelectText.setText(selected);
		}

		if (storePicker == null) {
			storePicker = new PickerDialog(this);

			storePicker.setTextSize(7.5f, 9.0f);
			storePicker.setOnPickerSelectListener(new PickerView.OnItemSelectListener2() {

				@Override
				public void onItemSelected2(int index, String item, Object tag) {
					if (storeSelectText != null) {
						storeSelectText.setText(item);
						storeSelectText.setTag(index);
					}
				}
			}, null);

			storePicker.setPickerRange(getResources().getColor(R.color.COLOR_NORMAL_TEXT), getResources().getColor(
					R.color.COLOR_NORMAL_TEXT_COLORFUL));

			storePicker.setTitleRes(R.string.STR_STORE);

			storePicker.setPickerData(storeNames);
		}

		storePicker.setSelectedIndex(selectedIndex);

		storePicker.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgvBack:
			PlayeApp.instance.hideKeyboard(v);
			finish();
			break;
		case R.id.btnRegister:
			// While a registration is in flight, pressing the button only closes the progress
			// dialog instead of sending again.
			if (submitting) {
				PlayeApp.instance.dismissProgress();
			} else {

				// When the two passwords differ, a short password is reported first, then an empty
				// confirm field, and only then a plain mismatch.
				if (passwordInput.getText().toString().equals(confirmPasswordInput.getText().toString())) {
					submitRegistration();
				} else {
					if (passwordInput.getText().length() < 6) {
						PlayeApp.instance.showToast(R.string.STR_PASSWORD_LIMIT);
						passwordInput.requestFocus();
					} else {
						if (!passwordInput.getText().toString().isEmpty()
								&& confirmPasswordInput.getText().toString().isEmpty()) {
							PlayeApp.instance.showToast(R.string.STR_CONFIRM_PASSWORD_EMPTY);
							confirmPasswordInput.requestFocus();
						} else {
							PlayeApp.instance.showToast(R.string.STR_SRC_DIFFERENT_PASSWORD);
						}
					}
				}
			}
			break;
		case R.id.btnResend:
			PlayeApp.instance.showProgress(this);
			requestVerificationCode();
			break;

		case R.id.btnProceed:
			submitVerificationCode();
			break;

		case R.id.imgvDropDown:
			if (verificationDialog != null && verificationDialog.isShowing())
				verificationDialog.dismiss();
			break;
		case R.id.tvCountryCode:
			// show region selector form
			showCountryPicker();
			break;
		case R.id.tvSelectStore:
			// With no stores loaded, the list is requested first; its response reaches
			// msgCallback, which opens the picker itself.
			if (stores == null || stores.size() < 1) {
				if (playeService != null) {
					PlayeApp.instance.showProgress(this);
					playeService.requestStoreList();
				}
				return;
			}
			showStorePicker();
			break;
		case R.id.tvTermsAndConditions:
			Intent intent = new Intent(this, TermsPageActivity.class);
			startActivity(intent);
			break;
		}
	}

}
