/*
 * Runs the wallet screen, which shows the balance, a top-up history list and a bonus list, and
 * leads a top-up either by an entered amount with a chosen payment method or by a serial code that
 * is typed or scanned. Requests go out through playeService, which may not be bound yet, so
 * uiHandler and delayHandler re-post their work every 100 or 500 ms until it is. Replies come back
 * through msgCallback, keyed by a numeric code with a status cs: most branches read cs 0 as
 * success and 2 as no network, though 900 and 902 read cs 0 as error text. Four stacked layouts
 * act as tabs, switched by showTab and stepped back by handleBack. The payment flow ends in
 * uiHandler message 4, fed by the PayHelper status listener or by a playewallet URI seen in
 * onResume.
 */
package com.ralrevik.activity;

import CalleLin.BonusAdapter;
import CalleLin.TransactionHistoryAdapter;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevik.customview.CardFrameLayout;
import com.ralrevik.customview.FontRegularTextView;
import com.ralrevik.customview.GcBarView;
import com.ralrevik.data.BonusData;
import com.ralrevik.data.TransactionItemData;
import com.ralrevik.data.TransactionsData;
import com.ralrevik.download.DownloadTask;
import com.ralrevik.download.JobManager;
import com.ralrevik.order.PaymentMethod;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.LoginActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.scan.ImageScanActivity;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.transaction.PaymentAdapter;
import com.ralrevik.user.UserProfile2;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.elvalia.make.MakePay;
import com.elvalia.make.PayHelper;
import com.elvalia.make.StatusListener;
import com.elvalia.mechat.CommonUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for its own views and as the item listener for the history list;
 * onClick dispatches on the view id, onItemClick on the adapter id.
 */
public class PlayeWalletActivity extends BaseFrameActivity implements View.OnClickListener,  AdapterView.OnItemClickListener {
	
	
	/**
	 * Holds the page last passed to loadPage.
	 */
	private int currentPage;
	public FontRegularTextView topUpText,bonusText;
	public PullToRefreshListView bonusListView;
	public FontRegularTextView topUpContent,bonusContent;
	public LinearLayout headPart;
	public LinearLayout allHead;
	public LinearLayout cardHead;
	/**
	 * Both lists go to BonusAdapter at construction; replies 1407 and 1408 clear and refill them
	 * and pass them back through setFirstBonuses and setSecondBonuses.
	 */
	public List<BonusData> expiredBonuses,activeBonuses;
	private BonusAdapter bonusAdapter;
	private GcBarView walletInfoView;
	private ImageView walletAvatar;
	private TextView nameText;
	private TextView countText;
	private LinearLayout firstHeader, gcBar;
	private Button topUpMainButton;
	private Button addValueButton;
	private CheckBox qrCodeCheckBox;
	private EditText qrCodeInput;
	private Button topUpQrCodeButton;
	private ListView payMethodList;
	private EditText otherAmount;
	private Button scanButton;
	private ImageView otherLogo;
	/**
	 * Index order matters because showTab(n) shows entry n: 0 is lyHistory, 1 lyTopup, 2 lyinput
	 * and 3 lyQrcode, and handleBack and btnTopUpSelect rely on these positions.
	 */
	private ArrayList<LinearLayout> tabLayouts;  //to hold history, pay method, add value, scan code
	/**
	 * Updated only by showTab, and only when the index is in range; handleBack decides where to go
	 * from it.
	 */
	private int currentTab = 0;
	/**
	 * Built by startPayment; message 4 sends the order status query only when this is non-null.
	 */
	private String orderId = null;
	private int resultCount = 0;
	/**
	 * Next history page to request: reset to 0 by message 1, advanced by reply 1401 after a full
	 * page, and compared with each reply's page tag so stale pages are dropped.
	 */
	private int historyPage = 0;
	/**
	 * The totalCount from the latest 1401 reply; the pull-up refresh stops asking once the adapter
	 * holds this many rows, unless the value is 0.
	 */
	private int totalHistoryCount = 0;
	private PullToRefreshListView historyListView;
	private TransactionHistoryAdapter historyAdapter;
	private PaymentAdapter payMethodAdapter;
	private TextView balanceTips;
	/**
	 * Always two decimals, with DecimalFormat's default HALF_EVEN rounding: 12.5 becomes 12.50 and
	 * 5 becomes 5.00.
	 */
	private DecimalFormat amountFormat = new DecimalFormat("0.00");

	// retries every step until the service is bound
	private Handler uiHandler = new Handler(new Handler.Callback() {
		// Handles message codes 1 to 5 and returns false in every case. Codes 1, 2, 4 and 5 need
		// the bound service and re-post themselves 100 ms later while playeService is null, with
		// no limit on retries.
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			// Full refresh: user info, history page 0 and the two sends that message 5 also makes.
			// historyPage is reset first so that replies for older pages no longer match and are
			// ignored. Nothing is sent without a logged-in profile.
			case 1:
				if (playeService != null) {
					UserProfile2 profile = PlayeApp.instance.getProfile();
					if (profile != null) {
						playeService.sendUserInfo();
						historyPage = 0;
						playeService.sendFormattedMessage(profile.customerId, 0);
						playeService.sendAddMessage(profile.customerId);
						playeService.sendRemoveMessage(profile.customerId);
					}
				} else {
					uiHandler.sendEmptyMessageDelayed(1, 100);
				}
				break;
			// Sends the serial code for checking. The field is read when the message runs, not
			// when it was posted, and is trimmed and URL-encoded first.
			case 2:
				if (playeService != null) {
					String code = CommonUtils.urlEncode(qrCodeInput.getText().toString().trim());
					playeService.sendNoticeTwo(code);
				} else {
					uiHandler.sendEmptyMessageDelayed(2, 100);
				}
				break;
			// Closes both pull-to-refresh spinners; the refresh listeners post this 200 ms later
			// when there is nothing to fetch or no profile.
			case 3:
				bonusListView.onRefreshComplete();
				historyListView.onRefreshComplete();
				break;
			// Payment outcome, with arg1 holding a PayHelper state. Cancelled and success both
			// send the order status query for orderId, because onResume also reports a return
			// through the playewallet URI as cancelled; failure only shows a message, and other
			// states only resume analytics recording.
			case 4:
				if (playeService != null) {
					AnalyticsTracker.resumeAppseeRecording();
					int status = msg.arg1;
					if (status == PayHelper.STATE_CANCELLED || status == PayHelper.STATE_SUCCESS) {
						if (playeService != null && orderId != null) {
							playeService.sendNoticeOne(orderId);
							PlayeApp.instance.showLoading(PlayeWalletActivity.this);
						}
					} else if (status == PayHelper.STATE_FAILED) {
						PlayeApp.instance.showMessage(R.string.STR_TOP_UP_FAIL);
					}
				} else {
					// Message.obtain(msg) copies the message because the Looper recycles the one
					// being handled once handleMessage returns, so it can't be queued again
					// itself.
					uiHandler.sendMessageDelayed(Message.obtain(msg), 100);
				}
				break;
			// Bonus-only refresh, posted by the bonus list's pull-down.
			case 5:
				if (playeService != null) {
					UserProfile2 profile = PlayeApp.instance.getProfile();
					if (profile != null) {
						playeService.sendAddMessage(profile.customerId);
						playeService.sendRemoveMessage(profile.customerId);
					}
				} else {
					uiHandler.sendEmptyMessageDelayed(5, 100);
				}
				break;
			default:
				break;
			}
			return false;
		}
	});
	
	/**
	 * cardLayout is the front face and cardOpposite the back face inside cardParent; a click on
	 * head_part_card rotates cardParent and swaps which face is visible.
	 */
	LinearLayout cardLayout;
	CardFrameLayout cardParent;
	CardFrameLayout cardOpposite;
	
	/**
	 * Tab indices into tabLayouts, used by handleBack and by the 1403 and 1405 replies.
	 */
	private final int defaultTab = 0;
	private final int topUpTab = 1;

	/**
	 * Second retry path, with 500 ms delays: code 0 re-runs requestTransactionSync and code 1
	 * re-runs onTransactionItem with msg.obj, and both re-post while the service is unbound. The
	 * no-argument Handler constructor ties it to the Looper of the thread that builds the
	 * activity.
	 */
	Handler delayHandler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				requestTransactionSync();
				break;
			case 1:
				onTransactionItem(msg.obj);
				break;
				default:
				break;
			}
		};
	};
	/**
	 * Builds the screen and ends by posting message 1 with the loading indicator shown, so the
	 * first load waits for the service binding. FEATURE_CUSTOM_TITLE is requested before
	 * initDrawers gets the layout and applied with setFeatureInt afterwards, because Android
	 * accepts feature requests only before content is added.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setPageType(29);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		initDrawers(R.layout.playe_wallet);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.layout_title_bar);
		
		setTitleBarIcon(true);
		setupTitleBar(R.string.STR_PLAYE_WALLET);
		
		// first header and the GC bar header
		firstHeader = (LinearLayout) findViewById(R.id.lyFirstHeader);
		gcBar = (LinearLayout) findViewById(R.id.llGcBar);
		gcBar.setVisibility(View.GONE);
		firstHeader.setVisibility(View.VISIBLE);
		
		// Built in code and refreshed once here; reply 108 refreshes it again, and replies 902 and
		// 1400 write its tip and price text.
		walletInfoView = new GcBarView(this, false);
		walletInfoView.refresh(this);
		
		walletAvatar = (ImageView) findViewById(R.id.imgvWalletAvatar);
		nameText = (TextView) findViewById(R.id.tvName);
		countText = (TextView) findViewById(R.id.tvCount);
		// Placeholder balance, replaced by the amount from reply 1400.
		countText.setText(PlayeApp.instance.getCurrencySymbol()+ "0.00");
		bindProfile();
		LinearLayout historyLayout = (LinearLayout) findViewById(R.id.lyHistory);
		LinearLayout topUpLayout = (LinearLayout) findViewById(R.id.lyTopup);
		LinearLayout qrCodeLayout = (LinearLayout) findViewById(R.id.lyQrcode);
		LinearLayout inputLayout = (LinearLayout) findViewById(R.id.lyinput);
		tabLayouts = new ArrayList<LinearLayout>();
		tabLayouts.add(historyLayout);
		tabLayouts.add(topUpLayout);
		// inputLayout goes in before qrCodeLayout, so index 2 is amount entry and index 3
		// serial-code entry, which is the mapping btnTopUpSelect depends on.
		tabLayouts.add(inputLayout);
		tabLayouts.add(qrCodeLayout);
		currentTab = 0;
		// Starts on the history tab, which also shows firstHeader and hides gcBar.
		showTab(currentTab);
		topUpMainButton = (Button) findViewById(R.id.btnTopUpMain);
		topUpMainButton.setOnClickListener(this);
		((TextView) findViewById(R.id.etSymolWallet)).setText(PlayeApp.instance.getCurrencySymbol());
		
		((TextView) findViewById(R.id.tvOtherMax)).setText(String.format(PlayeWalletActivity.this.getText(R.string.STR_OTHER_MAX).toString(), PlayeApp.instance.getCurrencySymbol()));
		((TextView) findViewById(R.id.tvOtherMin)).setText(String.format(PlayeWalletActivity.this.getText(R.string.STR_OTHER_MIN).toString(), PlayeApp.instance.getCurrencySymbol()));
		
		headPart=(LinearLayout) findViewById(R.id.head_part);
		headPart.setOnClickListener(this);
		allHead=(LinearLayout) findViewById(R.id.all_head);
		allHead.setOnClickListener(this);
		
		topUpText=(FontRegularTextView) findViewById(R.id.top_up);
		bonusText=(FontRegularTextView) findViewById(R.id.bonus);
		topUpText.setOnClickListener(this);
		bonusText.setOnClickListener(this);
		
		topUpContent=(FontRegularTextView) findViewById(R.id.textView);
		bonusContent=(FontRegularTextView) findViewById(R.id.textView1);
		
		bonusListView=(PullToRefreshListView) findViewById(R.id.lvHistory1);
		expiredBonuses=new ArrayList<BonusData>();
		activeBonuses=new ArrayList<BonusData>();
		// The adapter receives both list objects now, while they are still empty; they are filled
		// later by the bonus replies.
		bonusAdapter=	new BonusAdapter(this,expiredBonuses,activeBonuses);
		bonusListView.setAdapter(bonusAdapter);	
		
		// Pulling down from the top reloads the bonus lists.
		bonusListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		// Stamps the refresh time on the header, then asks for the bonuses through message 5 and
		// forces the spinner closed after 10 s in case no reply arrives. With no profile, message
		// 3 closes the spinner after 200 ms.
		bonusListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {

				String update = DateUtils.formatDateTime(PlayeWalletActivity.this.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(update);
				if (playeService != null) {
					UserProfile2 profile = PlayeApp.instance.getProfile();
					if (profile != null) {
						uiHandler.sendEmptyMessage(5);
						uiHandler.postDelayed(new Runnable() {
							@Override
							public void run() {
								bonusListView.onRefreshComplete();
							}
						}, 10000);

					} else {
						uiHandler.sendEmptyMessageDelayed(3, 200);
					}
				}
			}
		});	
		bonusListView.setVisibility(View.GONE);
		historyListView = (PullToRefreshListView) findViewById(R.id.lvHistory);
		// Starts empty; reply 1401 edits historyAdapter.transactions directly and then calls
		// notifyDataSetChanged.
		historyAdapter = new TransactionHistoryAdapter(this, new ArrayList<TransactionRecord>());
		historyListView.setAdapter(historyAdapter);
		// Pulling up from the end loads the next history page; it pages forward and doesn't
		// reload.
		historyListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
		historyListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				String update = DateUtils.formatDateTime(PlayeWalletActivity.this.getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(update);
				// The adapter count after filtering is what gets compared with the server's
				// totalCount.
				int count = historyAdapter.getCount();
				if (playeService != null) {
					UserProfile2 profile = PlayeApp.instance.getProfile();
					if (profile != null) {
						// Paging stops once the adapter holds the total, for example 25 rows of
						// 25. A total of 0, the starting value or a reply without totalCount,
						// still sends a request.
						if (count >= totalHistoryCount && totalHistoryCount != 0) {
							uiHandler.sendEmptyMessageDelayed(3, 200);
						} else {
							// Asks for historyPage; because reply 1401 advances it only after a
							// page of 10 or more rows, a short page is requested again on the next
							// pull.
							playeService.sendFormattedMessage(profile.customerId, historyPage);
						}
					}
				}
			}
		});
		historyListView.setVisibility(View.GONE);
		qrCodeCheckBox = (CheckBox) findViewById(R.id.chQrcode);
		qrCodeCheckBox.setOnClickListener(this);
		// Serial-code top-up is the default route; choosing a payment method unchecks this box
		// through the listener set in reply 1402.
		qrCodeCheckBox.setChecked(true);
		payMethodList = (ListView) findViewById(R.id.lvPayMentWay);
		otherLogo = (ImageView) findViewById(R.id.imgvOtherLog);
		otherAmount = (EditText) findViewById(R.id.etOtherAmount);
		// Consumes the Go action and the Enter key by returning true, so no default editor action
		// follows.
		otherAmount.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_GO || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					@SuppressWarnings("unused")
					String text = v.getText().toString();
					handled = true;
				}
				return handled;
			}
		});
		otherAmount.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {

			}

			// Normalises the amount on each change. Every setText here runs this watcher again
			// with the new text, so each branch has to end in text that the next pass leaves
			// unchanged.
			@Override
			public void onTextChanged(CharSequence text, int arg1, int arg2, int arg3) {
				String amount = text.toString();
				// keep at most two decimal places
				if (amount.contains(".")) {
					int index = amount.indexOf(".");
					// Cuts the text to two digits after the point: for 12.345 the point is at
					// index 2, 2 + 3 = 5 < 6, so the text becomes 12.34 and the caret moves to the
					// end.
					if (index + 3 < amount.length()) {
						index += 3;
						amount = amount.substring(0, index);
						otherAmount.setText(amount);
						otherAmount.setSelection(amount.length());
					}
				}
				// Empty text counts as 0 and is not parsed.
				float dA = 0.0f;
				if (amount.length() >= 1)
					dA = PlayeUtils.parseFloatSafe(amount);
				// The field is clamped to 999.99, the same upper bound that requestTopUp
				// enforces before a top-up is sent.
				if (dA > 999.99) {
					otherAmount.setText(amountFormat.format(999.99));
				} else if(amount.startsWith("0",0)&&amount.startsWith("0",1)){
					otherAmount.setText("0");
					otherAmount.setSelection(otherAmount.getText().length());
				}else if(dA<0.0f){
					PlayeApp.instance.showMessage(R.string.STR_AMOUNT_NEGATIVE);
				}else if(dA>999.99){
					otherAmount.setText(amountFormat.format(999.99));
				}
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});
		// btnAddValue sends the entered amount; btnTopUpSelect moves from the method list to the
		// amount tab or the serial tab.
		addValueButton = (Button) findViewById(R.id.btnAddValue);
		addValueButton.setOnClickListener(this);
		Button topUpSelect = (Button) findViewById(R.id.btnTopUpSelect);
		topUpSelect.setOnClickListener(this);
		
		scanButton = (Button) findViewById(R.id.lbScan);
		scanButton.setOnClickListener(this);
		qrCodeInput = (EditText) findViewById(R.id.etQrCode);
		// On Done or Enter with text present, shows the loading indicator and posts message 2 to
		// send the code once the service is bound; empty input only shows a prompt.
		qrCodeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
					String text = v.getText().toString();
					if (text == null || text.length() == 0) {
						PlayeApp.instance.showMessage(R.string.STR_INPUT_SERIAL_CODE);
					} else {
						PlayeApp.instance.showLoading(PlayeWalletActivity.this);
						uiHandler.sendEmptyMessageDelayed(2, 100);
					}
					handled = true;
				}
				return handled;
			}
		});

		topUpQrCodeButton = (Button) findViewById(R.id.btnTopUpQrCode);
		topUpQrCodeButton.setOnClickListener(this);
		balanceTips = (TextView) findViewById(R.id.lbBalanceTips);
		// Hidden until reply 1404 verifies a serial code and shows its credit; a successful 1405
		// hides it again.
		balanceTips.setVisibility(View.GONE);

		// First data load; message 1 keeps retrying until the service is bound.
		uiHandler.sendEmptyMessageDelayed(1, 100);
		PlayeApp.instance.showLoading(this);
		// Registered through a static setter and cleared in onDestroy. Each status is forwarded as
		// message 4 after 100 ms, so it is handled on uiHandler's thread whichever thread reports
		// it.
		PayHelper.setStatusListener(new StatusListener() {
			@Override
			public void onStatusText(String statusText) {

			}

			@Override
			public void onStatusCode(int statusCode) {
				Message message = new Message();
				message.what = 4;
				message.arg1 = statusCode;
				uiHandler.sendMessageDelayed(message, 100);
			}
		});
		// With no profile the login screen opens on top, and this activity stays behind it.
		if (PlayeApp.instance.getProfile() == null) {
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}
		AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.Wallet);
		
		historyListView.setOnItemClickListener(this);
		
		// Starts the transaction sync, which also waits for the service binding.
		loadPage(0);
		cardOpposite=(CardFrameLayout) findViewById(R.id.cflCardOpp);
		cardLayout=(LinearLayout) findViewById(R.id.lyCard);
		
		cardParent=(CardFrameLayout) findViewById(R.id.cfCardParent);	
		cardHead=(LinearLayout) findViewById(R.id.head_part_card);
		cardHead.setOnClickListener(this);
		// The card-flip header starts hidden, and headPart is shown in its place.
		cardHead.setVisibility(View.GONE);
		headPart.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Stores the page, then starts a sync; the page number is not passed to the sync.
	 */
	void loadPage(int page) {
		currentPage = page;
		requestTransactionSync();
	}
	
	
	/**
	 * When the cache holds transactions, syncs from the lUpdateAt of the first cached item;
	 * otherwise asks for a full sync. Retries every 500 ms through delayHandler while unbound.
	 */
	void requestTransactionSync() {
		if (playeService == null) {
			delayHandler.sendEmptyMessageDelayed(0, 500);
			return;
		}
		TransactionsData tdata = TransactionsActivity.getCachedTransactions();
		boolean bWorked = false;
		if(tdata!=null&&tdata.items!=null&&tdata.items.size()>=1){//there are some transactions in local storage.
			bWorked = playeService.syncTransactionsSince(0, tdata.items.get(0).lUpdateAt);
		}else{
			bWorked = playeService.syncTransactions(0);
		}
		// The loading indicator appears only if the service took the request and the history list
		// is not already showing its own refresh spinner; the unbraced if governs the showLoading
		// call below it.
		if( bWorked ) {
			if(historyListView==null||!historyListView.isRefreshing())
			
			PlayeApp.instance.showLoading(this);
		}
	}
	
	/**
	 * Makes one of the four layouts visible and records it in currentTab. The header switch runs
	 * first, with tab 0 showing firstHeader and any other value showing gcBar, so a refused or
	 * out-of-range request still changes the header.
	 */
	private void showTab(int tab) {
		if (tab == 0) {
			gcBar.setVisibility(View.GONE);
			firstHeader.setVisibility(View.VISIBLE);
		} else {
			gcBar.setVisibility(View.VISIBLE);
			firstHeader.setVisibility(View.GONE);
		}
		// Tab 2 needs a loaded adapter, a selected method and, for method 26, an installed app; if
		// any is missing it returns and the current tab stays.
		if(tab==2){
			if(payMethodAdapter == null)
				return ;
			PaymentMethod choosedPayment = payMethodAdapter.getSelectedItem();
			if(choosedPayment == null) {
				PlayeApp.instance.showMessage(R.string.STR_SELECT_PAYMENT);
				return;
			}
			// getApplicationInfo throws NameNotFoundException when the named package is absent,
			// and that blocks the tab with a message.
			if(choosedPayment.id == 26){
				try {
					this.getPackageManager().getApplicationInfo("com.dbs.dbspaylah", PackageManager.GET_UNINSTALLED_PACKAGES);
					
				} catch (PackageManager.NameNotFoundException e) {
					PlayeApp.instance.showMessage(R.string.STR_NOT_INSTALL_DBS);
					e.printStackTrace();
					return;
				}
				
			}
			
			// -1 means the id has no logo, and the previous image stays.
			int paymentImage = -1;
			switch(choosedPayment.id){
			case 21:
				paymentImage = R.drawable.enets;
				break;
			case 24:
				paymentImage = R.drawable.playe_wallet;
				break;
			case 8:
				paymentImage = R.drawable.paypal;
				break;
			case 1:
				paymentImage = R.drawable.icon_zipay;
				break;
			case 23:
			case 26:
				paymentImage = R.drawable.dbs;
				break;
			}
			if(paymentImage != -1)
				otherLogo.setImageResource(paymentImage);
		}
		final int size = tabLayouts.size();
		if (tab > size - 1 || tab < 0) {
			return;
		}
		for (int i = 0; i < size; i++) {
			tabLayouts.get(i).setVisibility(View.GONE);
		}
		tabLayouts.get(tab).setVisibility(View.VISIBLE);
		currentTab = tab;
	}
	
	/**
	 * Stores the new intent so that the onResume that follows reads its data URI; without
	 * setIntent, getIntent keeps returning the launch intent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}
	/**
	 * A data URI with the playewallet scheme counts as the return from an external payment and is
	 * queued as a cancelled status, which message 4 turns into an order status query. The data is
	 * cleared afterwards so a later resume does not handle the same URI again.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		if (intent != null) {
			Uri uri = intent.getData();
			if (uri != null) {
				String scheme = uri.getScheme();
				if (scheme.equals("playewallet")) {
					Message message = new Message();
					message.what = 4;
					message.arg1 = PayHelper.STATE_CANCELLED;
					uiHandler.sendMessageDelayed(message, 100);
					intent.setData(null);
				}
			}
		}
	}
	
	/**
	 * Removes the static listener and every pending message on both handlers, which stops the
	 * retry loops and any delayed status once the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		PayHelper.setStatusListener(null);
		uiHandler.removeCallbacksAndMessages(null);
		delayHandler.removeCallbacksAndMessages(null);
		this.setPageType(29);
		super.onDestroy();
	}
	
	/**
	 * Turns the title bar menu button into a back button that onClick sends to handleBack.
	 */
	private void setupTitleBar(int titleResId) {
		setTitleRes(titleResId);
		ImageView v = (ImageView) findViewById(R.id.title_bar_menu_btn);
		v.setBackgroundResource(R.drawable.hbtn_back);
		v.setOnClickListener(this);
	}
	
	/**
	 * Shows the profile's name and avatar; with no avatar bitmap it shows the default image and
	 * broadcasts a download request. Reply 108 calls this again. Nothing changes when there is no
	 * profile.
	 */
	public void bindProfile() {
		UserProfile2 profile = PlayeApp.instance.getProfile();
		if (profile != null) {
			nameText.setText(profile.getFullName());
			Bitmap avatarBmp = profile.getAvatar(this);
			if (avatarBmp != null) {
				walletAvatar.setImageBitmap(avatarBmp);
			} else {
				walletAvatar.setImageResource(profile.getDefaultAvatarResId());
				// ask for the avatar to be downloaded
				Intent intent = new Intent("com.ralrevik.playe.download.avatar");
				this.sendBroadcast(intent);
			}
		}
	}
	
	/**
	 * Receives service replies: what names the reply, cs is its status, and data is the payload,
	 * whose type depends on what (String, TransactionsData, DownloadTask, JSON text, payment list
	 * or Integer). The base class handles each reply first. Several branches set cs to 3
	 * themselves to reach their failure path. Returns true only from the early returns in 902 and
	 * 1116.
	 */
	@Override
	public boolean msgCallback(final int what, int cs, final Object data) {
		super.msgCallback(what, cs, data);
		switch (what) {
		// Reply 108 refreshes the GC bar and binds the profile again.
		case 108:
			if (walletInfoView != null) {
				walletInfoView.refresh(this);
			}
			this.bindProfile();
			break;
		// cs 0 carries error text to show; any other cs is cast to TransactionsData and stored for
		// onItemClick and openTransactionDetails.
		case 900:
			resultCount++;
			// The 900, 902 and 1400 replies share one counter. The loading indicator is hidden
			// once the count reaches 2.
			if (resultCount >= 2)
				PlayeApp.instance.hideLoading();
			if (historyListView != null) {
				historyListView.onRefreshComplete();
			}
			if (cs == 0) {
				PlayeApp.instance.showMessage((String) data);
			} else {
				transactionsData = (TransactionsData) data;
				setTransactions(transactionsData);
			}
			break;
		// Handled like 900, but a cs 0 reply returns at once and a successful one also sets a
		// two-line tip. %.02f prints two decimals, so a total of 12.3 with symbol $ shows as the
		// label followed by $12.30.
		case 902:
			resultCount++;
			if (resultCount >= 2)
				PlayeApp.instance.hideLoading();
			if (historyListView != null) {
				historyListView.onRefreshComplete();
			}
			if (cs == 0) {
				PlayeApp.instance.showMessage((String) data);
				return true;
			}
			transactionsData = (TransactionsData) data;
			setTransactions(transactionsData);

			if (PlayeApp.instance.getProfile() != null) {
				String tips = String.format("%s %s%.02f\n%s %s%.02f", getString(R.string.STR_TOTAL_SPENT_LABLE),
						transactionsData.currency_symbol, transactionsData.dTotalSpent, getString(R.string.STR_THIS_MONTH_LABLE),
						transactionsData.currency_symbol, transactionsData.dThisMonth);
				walletInfoView.setTipsText(tips);
			}

			return true;
		// Details of a single transaction: success opens the details screen, and failure shows the
		// error text.
		case 901:
			PlayeApp.instance.hideLoading();
			if (cs == 0) {
				PlayeApp.instance.showMessage((String) data);
				break;
			}
			TransactionItemData itemData = (TransactionItemData) data;
			openTransactionDetails(itemData);
			break;
		// Answer to the send made by startPayment for method 26. On cs 0 the JSON needs code 1 and
		// a non-empty url, which is opened as a VIEW intent aimed at a fixed component of the
		// named external app. Null data, a parse error, another code, a missing url or a failed
		// launch all set cs to 3 and end in the top-up failure message, while cs 2 reports no
		// network.
		case 1116:
			PlayeApp.instance.hideLoading();
			if (cs == 0) {
				if (data != null) {
					try {
						JSONObject jTemp = new JSONObject(data.toString());
						int code = PlayeService.optInt(jTemp, "code", 0);
						PlayeService.optString(jTemp, "description");
						String url = PlayeService.optString(jTemp, "url");
						if (code == 1 && url != null && url.length() > 0) {
							try {
								// open the returned link in the DBS PayLah! app
								Uri uri = Uri.parse(url);
								Intent intent = new Intent();
								intent.setAction(Intent.ACTION_VIEW);
								intent.setData(uri);
								intent.setComponent(new ComponentName("com.dbs.dbspaylah", "com.dbs.dbspaylah.DBSMobileWallet"));
								startActivity(intent);
								return true;
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						// Reached only if the launch was skipped or threw; from here the code
						// falls into the failure message.
						cs = 3;
					} catch (JSONException e) {
						e.printStackTrace();
						cs = 3;
					}
				} else {
					cs = 3;
				}
			}
			if (cs == 2) {
				PlayeApp.instance.showMessage(R.string.STR_NO_NETWORK);
				break;
			}
			PlayeApp.instance.showMessage(R.string.STR_TOP_UP_FAIL);
			break;
		// Wallet balance reply: the currency and the balance formatted to two decimals, for
		// example $ and 5 giving $5.00, go to the GC bar and countText. The raw wallet and bonus
		// strings then become the section headings.
		case 1400:
			resultCount++;
			if (resultCount >= 2)
				PlayeApp.instance.hideLoading();
			if (cs == 2) {
				PlayeApp.instance.showMessage(R.string.STR_NO_NETWORK);
				break;
			}
			if (cs == 0) {
				try {
					JSONObject jTemp = new JSONObject(data.toString());
						int code = 0;
						code = PlayeService.optInt(jTemp, "code", 0);
						if (code == 1) {
							double balance = PlayeService.optDouble(jTemp, "balance", 0.0);
							String strBalance = amountFormat.format(balance);
							String symbol = PlayeService.optString(jTemp, "currency");
							String m = symbol + strBalance;
							if (walletInfoView != null) {
								String balanceInfo = this.getText(R.string.STR_PLAYE_WALLET_BALANCE).toString() + ":";
								walletInfoView.setTipsTextVisible(balanceInfo, true);
								walletInfoView.setPriceText(m, true);
							}
							countText.setText(m);
							// getString throws when the key is missing; the catch then shows the
							// query failure even though the balance has already been updated.
							String wallet = jTemp.getString("wallet");
							// Pads the string instead of formatting it: 12 becomes 12.00, 12.5
							// becomes 12.50, and 12.345 stays as it is.
							if(wallet.split("\\.").length!=2){
								wallet=wallet+".00";
							}else{
								if(wallet.split("\\.")[1].length()==1){
									wallet=wallet+"0";
								}
							}
							String topUpNum=String.format("%s %s ",symbol,wallet);
							topUpText.setText(getString(R.string.STR_TOP_UP)+" "+topUpNum);
							
							String bonus=jTemp.getString("bonus");
							if(bonus.split("\\.").length!=2){
								bonus=bonus+".00";
							}else{
								if(bonus.split("\\.")[1].length()==1){
									bonus=bonus+"0";
								}
							}
							bonusText.setText(getString(R.string.STR_BONUS)+" "+symbol+" "+bonus);
						} else {
							PlayeApp.instance.showMessage(R.string.STR_QUERY_WALLET_BALANCE_FAIL);
						}
					}catch (JSONException e) {
						e.printStackTrace();
						PlayeApp.instance.showMessage(R.string.STR_QUERY_WALLET_BALANCE_FAIL);
					}
					return false;
				}else {
					PlayeApp.instance.showMessage(R.string.STR_QUERY_WALLET_BALANCE_FAIL);
				}
				break;
		// A downloaded history page. On cs 0, task.fileId names a file in JobManager.cacheDir that
		// holds the JSON, and a missing file turns into cs 3. task.tag holds the Integer page
		// number that the reply is compared with.
		case 1401:
			if (data == null) {
				break;
			}
			DownloadTask task = (DownloadTask) data;
			String content = null;
			if (cs == 0) {
				ExternalStorageFile f = new ExternalStorageFile(JobManager.cacheDir, String.valueOf(task.fileId), false);
				if (f.exists()) {
					content = CommonUtils.readFileAsString(f);
				} else {
					cs = 3;
				}
			}
			if (cs == 2) {
				PlayeApp.instance.showMessage(R.string.STR_NO_NETWORK);
				break;
			}
			if (cs == 0) {
				try {
					historyListView.onRefreshComplete();
					bonusListView.onRefreshComplete();
					int page = (Integer) task.tag;
					// Ignores any page other than the expected one, for example a late page 2
					// arriving after message 1 reset historyPage to 0; both spinners are already
					// closed at this point.
					if (page != historyPage) {
						break;
					}
					JSONObject jobject = new JSONObject(content);
					totalHistoryCount = PlayeService.optInt(jobject, "totalCount", 0);
					JSONArray jArray = PlayeService.optJsonArray(jobject, "transactionhistory");
					// Page 0 replaces the rows and later pages append.
					if (page == 0) {
						historyAdapter.transactions.clear();
					}
					if (jArray != null) {
						int len = jArray.length();
						for (int i = 0; i < len; i++) {
							// Each row takes the app's currency symbol instead of a server field
							// and an amount formatted to two decimals; rows that isAcceptedPayment
							// rejects are skipped.
							TransactionRecord record = new TransactionRecord();
							JSONObject jsonObject = jArray.getJSONObject(i);
							record.orderId = PlayeService.optString(jsonObject, "orderId");
							record.transactionId = PlayeService.optString(jsonObject, "transactionId");
							record.currency = PlayeApp.instance.getCurrencySymbol();
							record.payDate = PlayeService.optString(jsonObject, "paydate");
							record.paymentMode = PlayeService.optInt(jsonObject, "pmod", 0);
							record.gateway = PlayeService.optString(jsonObject, "gateway");
							double amount = PlayeService.optDouble(jsonObject, "amount", 0.0);
							record.amount = amountFormat.format(amount);
							if (historyAdapter.isAcceptedPayment(record))
								historyAdapter.transactions.add(record);
						}
						historyAdapter.notifyDataSetChanged();
						// A page of 10 or more rows counts as full and moves paging on; len is
						// counted before filtering, so rejected rows still count toward it.
						if (len >= 10){
							historyPage++;
						}
						
					}
				} catch (JSONException e) {
					PlayeApp.instance.showMessage(R.string.STR_QUERY_TRANSACTION_HISTORY_FAIL);
					e.printStackTrace();
				}

			} else {
				PlayeApp.instance.showMessage(R.string.STR_QUERY_TRANSACTION_HISTORY_FAIL);
			}
			break;
		// Payment methods: the adapter and its selection listener are created on the first reply
		// and reused with setItems afterwards, then the method tab is shown. A null list shows a
		// failure message.
		case 1402:
			PlayeApp.instance.hideLoading();
			if (cs == 2) {
				PlayeApp.instance.showMessage(R.string.STR_NO_NETWORK);
				break;
			}
			if (cs == 0) {
				if (data == null) {
					PlayeApp.instance.showMessage(R.string.STR_PAYMENT_METHODS_FAIL);
					return false;
				}
				ArrayList<PaymentMethod> pm = (ArrayList<PaymentMethod>) data;
				if(payMethodAdapter == null) {
					payMethodAdapter = new PaymentAdapter(this, pm);
					payMethodAdapter.setPaymentListener(new PaymentAdapter.PaymentListener() {
						@Override
						public void onPaymentSelected() {
							qrCodeCheckBox.setChecked(false);
						}
					});
					payMethodList.setAdapter(payMethodAdapter);
				}	
				else
					payMethodAdapter.setItems(pm);
				showTab(1);
				
			} else {
				PlayeApp.instance.showMessage(R.string.STR_PAYMENT_METHODS_FAIL);
			}
			break;
		// Order status result. transactionstatus defaults to 2 when missing, so an absent field
		// shows the failure text; 0 shows the delay text and 1 success. Any parsed status returns
		// to the history tab and posts message 1, and the loading indicator is not hidden on that
		// path.
		case 1403:
			if (cs == 2) {
				PlayeApp.instance.hideLoading();
				PlayeApp.instance.showMessage(R.string.STR_NO_NETWORK);
				break;
			}
			if (cs == 0) {
				try {
					JSONObject jTemp = new JSONObject(data.toString());
					String description = PlayeService.optString(jTemp, "description");
					int status = PlayeService.optInt(jTemp, "transactionstatus", 2);
					switch(status){
					case 0:
						PlayeApp.instance.showMessage(R.string.STR_DBS_TDELAY);
						break;
					case 1:
						PlayeApp.instance.showMessage(R.string.STR_TOP_UP_SUCC);
						break;
						default:
							PlayeApp.instance.showMessage(R.string.STR_TOP_UP_FAIL);
							break;
					}
					showTab(defaultTab);
					uiHandler.sendEmptyMessageDelayed(1, 100);
				} catch (JSONException e) {
					e.printStackTrace();
					PlayeApp.instance.hideLoading();
					PlayeApp.instance.showMessage(R.string.STR_TOP_UP_FAIL);
				}
			} else {
				PlayeApp.instance.hideLoading();
				PlayeApp.instance.showMessage(R.string.STR_TOP_UP_FAIL);
			}
			break;
		// Serial code check: code 1 shows currency plus credit under the input, and any failure
		// clears the input and shows the server's description if there is one. A JSON parse error
		// is only logged.
		case 1404:
			PlayeApp.instance.hideLoading();
			if (cs == 2) {
				PlayeApp.instance.showMessage(R.string.STR_NO_NETWORK);
				break;
			}
			if (cs == 0) {
				if (data == null) {
					qrCodeInput.setText("");
					PlayeApp.instance.showMessage(R.string.STR_VERIFY_QRCODE_FAIL_SERVER);
					return false;
				}
				try {
					JSONObject jTemp = new JSONObject(data.toString());
					int code = PlayeService.optInt(jTemp, "code", 0);
					String strBalance = PlayeService.optString(jTemp, "credit");
					String symbol = PlayeService.optString(jTemp, "currency");
					String description = PlayeService.optString(jTemp, "description");
					if (code == 1) {
						balanceTips.setText(symbol + strBalance);
						balanceTips.setVisibility(View.VISIBLE);
					} else {
						qrCodeInput.setText("");
						if (description != null && description.length() > 0) {
							PlayeApp.instance.showMessage(description);
						} else {
							PlayeApp.instance.showMessage(R.string.STR_VERIFY_QRCODE_FAIL_SERVER);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				qrCodeInput.setText("");
				PlayeApp.instance.showMessage(R.string.STR_VERIFY_QRCODE_FAIL_SERVER);
			}
			break;
		// Serial code top-up: any positive code counts as success, which clears the input and
		// credit tip, shows the history tab and posts message 1 with the loading indicator left
		// up.
		case 1405:
			if (cs == 2) {
				PlayeApp.instance.hideLoading();
				PlayeApp.instance.showMessage(R.string.STR_NO_NETWORK);
				break;
			}
			if (cs == 0) {
				if (data == null) {
					PlayeApp.instance.hideLoading();
					PlayeApp.instance.showMessage(R.string.STR_VERIFY_QRCODE_FAIL_SERVER);
					return false;
				}
				try {
					String description;
					JSONObject jTemp = new JSONObject(data.toString());
					int code = PlayeService.optInt(jTemp, "code", 0);
					description = PlayeService.optString(jTemp, "description");
					if (code > 0) {
						qrCodeInput.setText("");
						balanceTips.setVisibility(View.GONE);
						PlayeApp.instance.showMessage(R.string.STR_TOP_UP_SUCC);
						showTab(defaultTab);
						uiHandler.sendEmptyMessageDelayed(1, 100);
					} else {
						PlayeApp.instance.hideLoading();
						if (description != null && description.length() > 0) {
							PlayeApp.instance.showMessage(description);
						} else {
							PlayeApp.instance.showMessage(R.string.STR_VERIFY_QRCODE_FAIL_SERVER);
						}
					}
				} catch (JSONException e) {
					PlayeApp.instance.hideLoading();
					PlayeApp.instance.showMessage(R.string.STR_VERIFY_QRCODE_FAIL_SERVER);
					e.printStackTrace();
				}
			} else {
				PlayeApp.instance.hideLoading();
				PlayeApp.instance.showMessage(R.string.STR_VERIFY_QRCODE_FAIL_SERVER);
			}
			break;
		// cs 0 goes on to startPayment with the current profile's customerId; cs 3 shows the
		// over-limit text built with the currency symbol, and any other status shows the
		// registration failure.
		case 1406:
			if (cs == 2) {
				PlayeApp.instance.hideLoading();
				PlayeApp.instance.showMessage(R.string.STR_NO_NETWORK);
			} else if (cs == 0) {
				startPayment(PlayeApp.instance.getProfile().customerId);
			} else if(cs == 3){
				PlayeApp.instance.hideLoading();
				String str = String.format(PlayeWalletActivity.this.getText(R.string.STR_TOP_UP_EXCEED).toString(), PlayeApp.instance.getCurrencySymbol());
				PlayeApp.instance.showMessage(str);
			} else {
				PlayeApp.instance.hideLoading();
				PlayeApp.instance.showMessage(R.string.STR_REGEDIT_WALLET_FAIL);
			}
			break;
		//get bonus
		case 1407:
			// Read from the cached download file in the same way as 1401. Only code 1 with a List
			// array rebuilds activeBonuses; each entry starts marked expired and is switched to
			// not expired only when it carries a campaign object.
			if (data==null) {
				break;
			}
			DownloadTask availableTask=(DownloadTask) data;
			String availableContent = null;
			if (cs == 0) {
				ExternalStorageFile f = new ExternalStorageFile(JobManager.cacheDir, String.valueOf(availableTask.fileId), false);
				if (f.exists()) {
					availableContent = CommonUtils.readFileAsString(f);
				} else {
					cs = 3;
				}
			}
			if (cs == 2) {
				PlayeApp.instance.showMessage(R.string.STR_NO_NETWORK);
				break;
			}
			if(cs == 0){
				try {
					bonusListView.onRefreshComplete();
					JSONObject json=new JSONObject(availableContent);
					int code=0;
					if (json.has("code")) {
						code=json.getInt("code");
					}
					if(code == 1){
						if(json.has("List")){
							JSONArray jsonArray=json.getJSONArray("List");
							activeBonuses.clear();
							// Each field is copied only when its key is present, so absent keys
							// leave BonusData at its defaults.
							for (int i = 0; i < jsonArray.length(); i++) {
								BonusData bonus=new BonusData();
								JSONObject bonusJson=jsonArray.getJSONObject(i);
								if(bonusJson.has("ID")){
									bonus.setsID(bonusJson.getString("ID"));
								}
								if(bonusJson.has("CampaignID")){
									bonus.setsCampaignID(bonusJson.getString("CampaignID"));
								}
								if(bonusJson.has("OriginalValue")){
									bonus.setsOriginalValue(bonusJson.getString("OriginalValue"));
								}
								if(bonusJson.has("CurrentValue")){
									bonus.setsCurrentValue(bonusJson.getString("CurrentValue"));
								}
								if(bonusJson.has("ExpiryDate")){
									bonus.setsExpiryDate(bonusJson.getString("ExpiryDate"));
								}
								if(bonusJson.has("CustomerID")){
									bonus.setsCustomerID(bonusJson.getString("CustomerID"));
								}
								if(bonusJson.has("Status")){
									bonus.setsStatus(bonusJson.getString("Status"));
								}
								if(bonusJson.has("DeductedAmount")){
									bonus.setsDeductedAmount(bonusJson.getString("DeductedAmount"));
								}
								bonus.setExpired(true);
								if (bonusJson.has("campaign")) {
									BonusData.Campaign campaign=new BonusData.Campaign();
									JSONObject campObject=bonusJson.getJSONObject("campaign");
									if(campObject.has("ID")){
										campaign.sID=campObject.getString("ID");
									}
									if(campObject.has("Description")){
										campaign.sDescription=campObject.getString("Description");
									}
									if(campObject.has("Amount")){
										campaign.sAmount=campObject.getString("Amount");
									}
									if(campObject.has("UnclaimedAmount")){
										campaign.sUnclaimedAmount=campObject.getString("UnclaimedAmount");
									}
									if(campObject.has("CampaignType")){
										campaign.sCampaignType=campObject.getString("CampaignType");
									}	
									if(campObject.has("StartDate")){
										campaign.sStartDate=campObject.getString("StartDate");
									}
									if(campObject.has("EndDate")){
										campaign.sEndDate=campObject.getString("EndDate");
									}
									if(campObject.has("ExpiryDate")){
										campaign.sExpiryDate=campObject.getString("ExpiryDate");
									}
									bonus.setExpired(false);
									bonus.setCampaign(campaign);
								}
								activeBonuses.add(bonus);
							}
							bonusAdapter.setFirstBonuses(activeBonuses);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			break;
		// Parsed the same way as 1407, but into expiredBonuses; every entry stays marked expired,
		// with or without a campaign, and the list goes to the adapter through setSecondBonuses.
		case 1408:
			if (data==null) {
				break;
			}
			DownloadTask expiredTask=(DownloadTask) data;
			String expiredContent = null;
			if (cs == 0) {
				ExternalStorageFile f = new ExternalStorageFile(JobManager.cacheDir, String.valueOf(expiredTask.fileId), false);
				if (f.exists()) {
					expiredContent = CommonUtils.readFileAsString(f);
				} else {
					cs = 3;
				}
			}
			if (cs == 2) {
				PlayeApp.instance.showMessage(R.string.STR_NO_NETWORK);
				break;
			}
			if(cs == 0){
				try {
					bonusListView.onRefreshComplete();
					JSONObject json=new JSONObject(expiredContent);
					int code=0;
					if (json.has("code")) {
						code=json.getInt("code");
					}
					if(code == 1){
						if(json.has("List")){
							JSONArray jsonArray=json.getJSONArray("List");
							expiredBonuses.clear();
							for (int i = 0; i < jsonArray.length(); i++) {
								BonusData bonus=new BonusData();
								JSONObject bonusJson=jsonArray.getJSONObject(i);
								if(bonusJson.has("ID")){
									bonus.setsID(bonusJson.getString("ID"));
								}
								if(bonusJson.has("CampaignID")){
									bonus.setsCampaignID(bonusJson.getString("CampaignID"));
								}
								if(bonusJson.has("OriginalValue")){
									bonus.setsOriginalValue(bonusJson.getString("OriginalValue"));
								}
								if(bonusJson.has("CurrentValue")){
									bonus.setsCurrentValue(bonusJson.getString("CurrentValue"));
								}
								if(bonusJson.has("ExpiryDate")){
									bonus.setsExpiryDate(bonusJson.getString("ExpiryDate"));
								}
								if(bonusJson.has("CustomerID")){
									bonus.setsCustomerID(bonusJson.getString("CustomerID"));
								}
								if(bonusJson.has("Status")){
									bonus.setsStatus(bonusJson.getString("Status"));
								}
								if(bonusJson.has("DeductedAmount")){
									bonus.setsDeductedAmount(bonusJson.getString("DeductedAmount"));
								}
								bonus.setExpired(true);
								if (bonusJson.has("campaign")) {
									BonusData.Campaign campaign=new BonusData.Campaign();
									JSONObject campObject=bonusJson.getJSONObject("campaign");
										
									if(campObject.has("ID")){
										campaign.sID=campObject.getString("ID");
									}
									if(campObject.has("Description")){
										campaign.sDescription=campObject.getString("Description");
									}
									if(campObject.has("Amount")){
										campaign.sAmount=campObject.getString("Amount");
									}
									if(campObject.has("UnclaimedAmount")){
										campaign.sUnclaimedAmount=campObject.getString("UnclaimedAmount");
									}
									if(campObject.has("CampaignType")){
										campaign.sCampaignType=campObject.getString("CampaignType");
									}	
									if(campObject.has("StartDate")){
										campaign.sStartDate=campObject.getString("StartDate");
									}
									if(campObject.has("EndDate")){
										campaign.sEndDate=campObject.getString("EndDate");
									}
									if(campObject.has("ExpiryDate")){
										campaign.sExpiryDate=campObject.getString("ExpiryDate");
									}
									bonus.setCampaign(campaign);
									bonus.setExpired(true);
								}
								expiredBonuses.add(bonus);
							}
							bonusAdapter.setSecondBonuses(expiredBonuses);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			break;
		// data is an Integer case id. Case 1 only reports failures, and case 3 sends the sync
		// request on success, hiding the loading indicator if the request is refused. 3 is also
		// the value btnTopUpMain passes to sendLocationQuery.
		case 23001:
			if (data == null) {
				break;
			}
			int caseId = (Integer)data;
			if(caseId == 1) {
				if(cs == 2) {
					PlayeApp.instance.hideLoading();
					PlayeApp.instance.showMessage(R.string.STR_NO_NETWORK);
				}
				else if (cs != 0) {
					PlayeApp.instance.hideLoading();
					PlayeApp.instance.showMessage(R.string.STR_QUERY_WALLET_BALANCE_FAIL);
				}
			} else if(caseId == 3) {
				if(cs == 2) {
					PlayeApp.instance.hideLoading();
					PlayeApp.instance.showMessage(R.string.STR_NO_NETWORK);
				} else if (cs == 0) {
					UserProfile2 profile = PlayeApp.instance.getProfile();
					if (playeService != null && profile != null) {
						if (!playeService.sendSyncRequest())
							PlayeApp.instance.hideLoading();
					}
				} else {
					PlayeApp.instance.hideLoading();
					PlayeApp.instance.showMessage(R.string.STR_REGEDIT_WALLET_FAIL);
				}
			}
			break;
		}
		return false;
	}
	/**
	 * Steps back one level: from history the activity finishes, from the method list it returns to
	 * history, and from the amount or serial tab it returns to the method list.
	 */
	private void handleBack() {
		switch (currentTab) {
		case 0:
			finish();
			break;
		case 1:
			showTab(defaultTab);
			break;
		case 2:
		case 3:
			showTab(topUpTab);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Accepts 30 to 999.99 inclusive: 29.99 is refused as too low and 1000 as too high. Only an
	 * accepted amount goes to the service, and the loading indicator shows only if the service
	 * took it; with no bound service nothing happens and no message is shown.
	 */
	private void requestTopUp() {
		String money = otherAmount.getText().toString().trim();
		if(money.trim().length() < 1){
			PlayeApp.instance.showMessage(R.string.STR_INPUT_AMOUNT);
			return;
		}
		float dM = PlayeUtils.parseFloatSafe(money);
		if(dM<30){
			String str = String.format(PlayeWalletActivity.this.getText(R.string.STR_TOPUP_LESS).toString(), PlayeApp.instance.getCurrencySymbol());
			PlayeApp.instance.showMessage(str);
		}else if(dM>999.99){
			String str = String.format(PlayeWalletActivity.this.getText(R.string.STR_TOP_UP_EXCEED).toString(), PlayeApp.instance.getCurrencySymbol());
			PlayeApp.instance.showMessage(str);
		}else{
			boolean isOK = false;
			if (playeService != null) {
				isOK = playeService.sendAvatarStatus(money);
				if (isOK) {
					PlayeApp.instance.showLoading(this);
				}
			}
		}
	}
	
	private void setHeaderVisible(boolean visble){
		if(visble){
			headPart.setVisibility(View.VISIBLE);
		}else{
			headPart.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		
		case R.id.title_bar_menu_btn:
			handleBack();
			break;
		// Either header closes both sections and resets both arrows.
		case R.id.all_head:
		case R.id.head_part:
			setHeaderVisible(true);
			topUpContent.setVisibility(View.GONE);
			bonusContent.setVisibility(View.GONE);
			bonusListView.setVisibility(View.GONE);
			historyListView.setVisibility(View.GONE);
			
			bonusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.micon_rightarrow, 0);
			topUpText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.micon_rightarrow, 0);
			break;
		case R.id.head_part_card:
			// Rotates the card from 180 to 360 degrees over one second; the faces swap at once
			// when the click arrives, not partway through the turn.
			ObjectAnimator mAnimator = ObjectAnimator.ofFloat(cardParent, "rotationY", new float[]{180.0F, 360.0F});
			mAnimator.setDuration(1000);

			mAnimator.setRepeatMode( ValueAnimator.RESTART);

			mAnimator.start();
			if(cardOpposite.getVisibility()==View.GONE){
				cardOpposite.setVisibility(View.VISIBLE);
				cardLayout.setVisibility(View.GONE);
			}else{
				cardOpposite.setVisibility(View.GONE);
				cardLayout.setVisibility(View.VISIBLE);
			}
			mAnimator.addListener(new Animator.AnimatorListener() {
				@Override
				public void onAnimationStart(Animator animator) {
				}
				@Override
				public void onAnimationEnd(Animator animator) {
				
				}
				@Override
				public void onAnimationCancel(Animator animator) {
					
				}
				@Override
				public void onAnimationRepeat(Animator animator) {
					
				}
			});
			
			break;
		case R.id.btnTopUpMain:
			// A user who is not logged in is sent to the login screen.
			UserProfile2 profile = PlayeApp.instance.getProfile();
			if (profile == null) {
				intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
				break;
			}
			// the wallet has to be registered before the payment methods can be loaded
			if (profile.needRegisterWallet || !PlayeApp.instance.isWalletRegistered(profile.customerId, false)) {
				if (playeService != null) {
					PlayeApp.instance.showLoading(this);
					playeService.sendLocationQuery(profile.customerId, 3, false);
				}
				break;
			}
			// A registered wallet goes straight to the sync request, and the loading indicator
			// shows only if it was accepted.
			if (playeService != null && playeService.sendSyncRequest()) {
				PlayeApp.instance.showLoading(this);
			}
			break;
			
		// Toggles the top-up section and its history list, and closes the bonus section whatever
		// its state; the header comes back only when both sections end up closed.
		case R.id.top_up:
			setHeaderVisible(false);
			if(topUpContent.getVisibility()==View.VISIBLE){
				topUpContent.setVisibility(View.GONE);
				topUpText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.micon_rightarrow, 0);
				historyListView.setVisibility(View.GONE);
				
			}else{
				topUpContent.setVisibility(View.VISIBLE);
				topUpText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.micon_downarrow, 0);
				historyListView.setVisibility(View.VISIBLE);
			}
			bonusContent.setVisibility(View.GONE);
			bonusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.micon_rightarrow, 0);
			bonusListView.setVisibility(View.GONE);
			if(topUpContent.getVisibility()==View.GONE&&bonusContent.getVisibility()==View.GONE){
				setHeaderVisible(true);
			}
			
			break;
		// Mirror of top_up: toggles the bonus section and its list, and closes the top-up section
		// and history list.
		case R.id.bonus:
			setHeaderVisible(false);
			if(bonusContent.getVisibility()==View.VISIBLE){
				bonusContent.setVisibility(View.GONE);
				bonusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.micon_rightarrow, 0);
				bonusListView.setVisibility(View.GONE);
			}else{
				bonusContent.setVisibility(View.VISIBLE);
				bonusText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.micon_downarrow, 0);
				bonusListView.setVisibility(View.VISIBLE);
			}
			topUpContent.setVisibility(View.GONE);
			topUpText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.micon_rightarrow, 0);
			historyListView.setVisibility(View.GONE);
			if(topUpContent.getVisibility()==View.GONE&&bonusContent.getVisibility()==View.GONE){
				setHeaderVisible(true);
			}
			
			break;
			
		case R.id.btnAddValue:
			requestTopUp();
			break;
		// Starts the scanner with request code 1; onActivityResult puts the scanned text in the
		// serial field and checks it.
		case R.id.lbScan:
			 intent = new Intent(this, ImageScanActivity.class);
			intent.putExtra("callback", true);
			startActivityForResult(intent, 1);
			break;
		case R.id.btnTopUpQrCode:
			String serialID = qrCodeInput.getText().toString().trim();
			// An empty code only shows a prompt.
			if(serialID.length() < 1) {
				PlayeApp.instance.showMessage(R.string.STR_INPUT_SERIAL_CODE);
				break;
			}
			// With no bound service the click does nothing.
			if (playeService != null) {
				// A false return from sendOrderStatus leads to the login screen.
				boolean isOK = playeService.sendOrderStatus(CommonUtils.urlEncode(serialID));
				if (isOK) {
					PlayeApp.instance.showLoading(this);
				} else {
					intent = new Intent(this, LoginActivity.class);
					startActivity(intent);
				}
			}
			break;
		// Clicking re-checks the box and clears the method selection, so the serial route and a
		// payment method cancel each other out.
		case R.id.chQrcode:
			qrCodeCheckBox.setChecked(true);
			if (payMethodAdapter != null) {
				payMethodAdapter.clearSelection();
			}
			break;
		// Checked leads to the serial tab 3, unchecked to tab 2, which showTab refuses when no
		// method is selected.
		case R.id.btnTopUpSelect:
			if(qrCodeCheckBox.isChecked())
				showTab(3);
			else
				showTab(2);
			break;
		default:
			break;
		}
	}

	/**
	 * Handles only RESULT_OK for request 1, reading the result extra from data and posting message
	 * 2 to check it.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch(resultCode){
		case Activity.RESULT_OK:
			switch(requestCode){
			case 1:
				String result = data.getStringExtra("result");
				qrCodeInput.setText(result);
				PlayeApp.instance.showLoading(this);
				uiHandler.sendEmptyMessageDelayed(2, 100);
				break;
			}
			break;
		}
	}

	/**
	 * Builds the order id from the time source plus a five-digit random number, capped at 19
	 * characters: a 13-digit time and 5 digits make 18, under the cap. Appends cid, order id,
	 * amount, gateway id and gateway url to the method's webUrl. Method 26 sends that URL through
	 * the service with code 1116, which the 1116 branch of msgCallback handles; every other method
	 * opens MakePay on it and pauses analytics recording.
	 */
	private void startPayment(String cid) {
		PaymentMethod type = payMethodAdapter.getSelectedItem();
		if(type == null) {
			PlayeApp.instance.showMessage(R.string.STR_SELECT_PAYMENT);
			return;
		}
		long ts = PlayeApp.instance.getTimeSource().getTime();
		long rand = CommonUtils.randomInt(10000, 99999);
		orderId = String.valueOf(ts) + String.valueOf(rand);
		if(orderId.length() > 19) {
			orderId = orderId.substring(0, 19);
		}
		String amount = otherAmount.getText().toString().trim();
		StringBuilder sb = PlayeApp.instance.getUrlBuilder();
		sb.append(type.webUrl).append("?cid=").append(cid).append("&orderid=").append(orderId)
			.append("&pamount=").append(amount).append("&gateid=").append(type.id).append("&gateurl=").append(type.url);
		
		if(type.id == 26){
			 if ( playeService != null) {
				 playeService.sendIdMessage(sb.toString(), 1116);
			 }
		}else{
			PlayeApp.instance.hideLoading();
			Intent intent = new Intent(this, MakePay.class);
			intent.putExtra("url", sb.toString());
			intent.putExtra("cid", cid);
			startActivity(intent);
			AnalyticsTracker.pauseAppseeRecording();
		}
	}
	
	/**
	 * Back is handled on key up: an open notify drawer closes first, otherwise handleBack runs,
	 * and the key is consumed in both cases.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (!closeNotifyDrawerIfOpen())
				handleBack();
			return true;
		} else {
			return super.onKeyUp(keyCode, event);
		}
	}

	/**
	 * Finds the row by adapter id, then requests details for each cached transaction whose
	 * sTransationsId equals the row's orderId; the loop does not stop at a match, so each
	 * duplicate starts its own request.
	 */
	@Override
	public void onItemClick(AdapterView<?> menu, View view, int position, long id) {
		if (historyAdapter == null)
			return;
		TransactionRecord tr = historyAdapter.getTransaction((int) id);
		if (tr == null)
			return;
		if (transactionsData == null)
			return;
		for (int i = 0; i < transactionsData.items.size(); i++) {
			if (tr.orderId.equals(transactionsData.items.get(i).sTransationsId)) {
				PlayeApp.instance.showLoading(this);
				onTransactionItem(transactionsData.items.get(i));
			}
		}
	}


	/**
	 * Asks the service for one transaction, and reply 901 opens its details; while unbound it
	 * retries every 500 ms through delayHandler.
	 */
	void onTransactionItem(Object obj) {
		if( playeService == null ) {
			Message msg = new Message();
			msg.what = 1;
			msg.obj = obj;
			delayHandler.sendMessageDelayed(msg, 500);
			return;
		}
		
		playeService.getTransaction((TransactionItemData) obj);
	}


	/**
	 * Passes the item and the whole transaction set to the details screen through fields on the
	 * app instance, not through intent extras.
	 */
	void openTransactionDetails(TransactionItemData itemData) {
		PlayeApp.instance.transactionItem = itemData;
		PlayeApp.instance.transactions = transactionsData;
		Intent  intent = new Intent( this,  TransactionDetailsActivity.class );
		startActivity(intent);
	}

	/**
	 * Latest set from reply 900 or 902; while it is null, clicks on history rows do nothing.
	 */
	TransactionsData transactionsData;
	private void setTransactions(TransactionsData transactionsData) {
		this.transactionsData = transactionsData;
	}
	
	/**
	 * One history row built by reply 1401; amount is already formatted to two decimals and
	 * currency is the app's symbol.
	 */
	public static class TransactionRecord {
		public String orderId;
		public String transactionId;
		public String currency;
		public String amount;
		public String payDate;
		public int paymentMode;
		public String gateway;
	}
	
}
