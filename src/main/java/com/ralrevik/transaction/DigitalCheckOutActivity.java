/*
 * Drives a checkout screen that moves a payment session through four panels: delivery choice,
 * address or store choice, order summary and payment. The panels are held in stepViews and indexed
 * by currentStep, and in digital-only mode the screen opens on the summary panel. User actions
 * start requests on the shared playeService and show progress. Each reply comes back through
 * msgCallback under a numeric message id, and the reply then updates views, moves the step forward
 * or back, or starts the next request. Payment runs as a chain: fetch payment methods and wallet
 * balance, reserve stock, place the order, open its pay URL, then poll its status to finish or
 * cancel. PayHelper status codes and any request that must wait for playeService pass through
 * uiHandler, and the static cartSnapshot and totalPayable carry values between these stages.
 */
package com.ralrevik.transaction;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.ralrevik.content.model.ContentEntry;
import com.ralrevik.content.model.ContentRotation;
import com.ralrevik.customview.PopupDialog;
import com.ralrevik.data.DeliveryInfoData;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.WAREHOUSE;
import com.ralrevik.data.WareHouseInfo;
import com.ralrevik.digital.ConfirmOrderResponse;
import com.ralrevik.digital.DataList;
import com.ralrevik.digital.OrderDetail;
import com.ralrevik.digital.PlaceOrderRequest;
import com.ralrevik.digital.PlaceOrderRespond;
import com.ralrevik.digital.Product;
import com.ralrevik.digital.ReserveRequest;
import com.ralrevik.digital.ReserveResponse;
import com.ralrevik.helper.DistanceCalculator;
import com.ralrevik.order.Cart;
import com.ralrevik.order.OrderResult;
import com.ralrevik.order.PaymentMethod;
import com.ralrevik.playe.ApiClient;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.LoginActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.playe.splash.LoadingController;
import com.ralrevik.playe.userprofile.AddressAdapter;
import com.ralrevik.playe.userprofile.AddressSwipeListView;
import com.ralrevik.transaction.checkout.CheckoutSession;
import com.ralrevik.user.Address;
import com.ralrevik.user.UserProfile2;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elvalia.make.MakePay;
import com.elvalia.make.PayHelper;
import com.elvalia.make.StatusListener;
import com.elvalia.mechat.CommonUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own click listener for every button, checkbox and country view, and onClick
 * tells them apart by view id.
 */
public class DigitalCheckOutActivity extends BaseFrameActivity implements View.OnClickListener
{
	
	private LinearLayout progressLayout;
	
	/**
	 * Progress strip: the icons mark each of the four steps and the bars between them, and
	 * showStep sets each one's image or background colour for the current step.
	 */
	private ImageView deliveryStepIcon;
	private ImageView addressStepBar;
	private ImageView addressStepIcon;
	private ImageView summaryStepBar;
	private ImageView summaryStepIcon;
	private ImageView paymentStepBar;
	private ImageView paymentStepIcon;
	
	private TextView deliveryLabel;
	private TextView paymentLabel;
	private TextView confirmLabel;
	
	/**
	 * The user's saved addresses, first taken from the app profile and then patched in place as
	 * add, update and delete replies arrive in msgCallback.
	 */
	private ArrayList<Address> addressList;
	private AddressAdapter addressAdapter;
	/**
	 * Parses saved phone numbers into a country-code index and a local number, and shows the
	 * picker for the country and country-code views.
	 */
	private CountryCodeAdapter countryHelper;
	private ListView shopListView;
	private WareHouseInfoAdapter shopAdapter;
	
	private CheckBox deliverAddressBox;
	private CheckBox pickUpBox;
	private CheckBox premiumDeliveryBox;
	
	private AddressSwipeListView addressListView;
	
	private EditText firstNameEdit;
	private EditText lastNameEdit;
	private EditText addressLine1Edit;
	private EditText cityEdit;
	private EditText postCodeEdit;
	private EditText mobileEdit;

	private TextView countryView;
	private TextView countryCodeView;
	
	private Button saveAddressButton;
	private LinearLayout addressLayout;
	private LinearLayout editAddressLayout;
	
	/**
	 * The address loaded into the edit form; null means the form adds a new address.
	 * toggleAddressEdit(false) clears it each time the form closes.
	 */
	private Address editingAddress = null;
	/**
	 * One dialog is reused for three prompts: wallet password, exchange-rate confirmation and
	 * address deletion. Its result code decides which action the confirm button runs.
	 */
	private PopupDialog passwordDialog;
	private LinearLayout addAddressLayout;
	
	private TextView selectTipsView;
	
	private ImageView loadingImage;
	private LinearLayout mainLayout;
	
	private ListView checkoutListView;
	private EditText promoEdit;
	private Button promoButton;
	private TextView promoTipsView;
	
	private TextView subTotalView;
	private TextView promoCodeView;
	private TextView shippingFeeView;
	private TextView totalView;
	private TextView deliveryView;
	private Button confirmButton;

	private CartItemAdapter checkoutAdapter;
	
	private ListView paymentListView;
	private Button orderNowButton;
	private TextView currencyView;
	private TextView otherAmountView;
	private TextView walletLeftView;
	private EditText amountEdit;
	private TextView totalPurchaseView;
	private TextView totalSymbolView;
	
	private TextView referralUseView;	//Referral Bonus Applied
	private TextView referralTotalView;		//Total Referral Bonus
	
	// Google Map
	private GoogleMap mapInstance;

	/**
	 * The marker at index i belongs to the store at adapter position i, because both come from the
	 * same sorted list. That lets a marker tap map back to a store.
	 */
	private Marker selectedMarker;
	private ArrayList<Marker> shopMarkers;
	private LinearLayout mapParent, mapLayout;
	private LinearLayout viewToggleLayout;
	private Button listViewButton;
	private Button mapViewButton;
	/**
	 * Collects the user's position and every store position so the map view can be fitted to all
	 * of them.
	 */
	private LatLngBounds.Builder boundsBuilder;
	/**
	 * True when the store picker shows the map rather than the list; the two toggle buttons set
	 * it.
	 */
	private boolean showMapView = false;
	
	/**
	 * The last promo code submitted. A promo reply whose code differs from this one is ignored.
	 */
	private String promoCode;
	
	/**
	 * Taken from the launching intent. When locationResult is 0, store distances are all set to 0
	 * instead of being computed from these coordinates.
	 */
	private int locationResult = 0;
	private double longtitude = 0;
	private double latiude = 0;

	/**
	 * These fields are static, so they outlive a single activity instance. deliveryInfo sets up
	 * the premium delivery option, cartSnapshot is the payment session last shown in the summary,
	 * and transactionId holds the id cut out of a pay URL.
	 */
	public static DeliveryInfoData deliveryInfo;
	public static Cart cartSnapshot;
	private static boolean pickUpSelected = false;
	/**
	 * Total of the last summary refresh. It caps the wallet amount field and is the reference for
	 * picking payMode.
	 */
	private static float totalPayable = 0;
	public static String transactionId = null;
	
	/**
	 * True when the summary total is below 0.001, meaning there is nothing to pay. It lets free
	 * pick-up orders skip method selection.
	 */
	private boolean freeAmountPaid = false;
	/**
	 * Flips between 0 and 1 on each successful referral-bonus reply (1303).
	 */
	private int bonusState = 0;
	/**
	 * 1 when the session already carries a promo code, else 0. It is sent as the action with the
	 * coupon request and compared with the action echoed in the reply.
	 */
	private int promoApplied = 0;
	/**
	 * Counts arrivals of two replies: the payment-method list (1103) and the wallet balance
	 * (1400). Whichever reply finds the count already at 1 refreshes the amounts and starts the
	 * stock reservation.
	 */
	private int walletQueryCount = 0;
	/**
	 * Wallet balance rounded to cents; the amount field is checked against it.
	 */
	private float walletBalance = 0;
	/**
	 * The payment method with id 24, taken out of the selectable list and kept here. It is used
	 * when the whole total comes from the wallet.
	 */
	private PaymentMethod walletOption;
	/**
	 * Set by the order-now handler from the typed wallet amount. It decides which method and which
	 * last flag placeOrder receives.
	 */
	private int payMode;
	
	private boolean digitalOnly = true;
	/**
	 * Set once an order is placed or an outside payment page is launched. onResume reads it on
	 * return to check how the payment ended.
	 */
	private boolean awaitingPayment = false;
	private Cart orderSnapshot;
	/**
	 * The four step panels in step order. Only the panel at currentStep is visible.
	 */
	private ArrayList<View> stepViews;
	/**
	 * The latest order returned by a 1104 reply. It holds the pay URL, the order and confirm ids,
	 * the payment method and the cancel URL built after the place-order reply.
	 */
	private OrderResult orderResult;
	private int currentStep = 0;
	

	/**
	 * Rebuilt from cartSnapshot for each place-order request.
	 */
	List<OrderDetail> orderDetails = new ArrayList<OrderDetail>();
	/**
	 * Lines of the stock reservation request, built by bindSearchButton and emptied after a 200
	 * reply.
	 */
	List<Product> products = new ArrayList<Product>();
	
	/**
	 * Runs on the thread that created the activity. Any message that needs playeService while the
	 * service is still null is re-posted after a short delay, so it runs once the service is
	 * available.
	 */
	private Handler uiHandler = new Handler(new Handler.Callback() {
		
		@Override
		public boolean handleMessage(Message msg)
		{
			// Payment status message: arg1 carries a PayHelper state. The state is stored on
			// orderResult, and if the place-order reply left a cancel URL, that URL is sent
			// together with the order and progress is shown.
			if (msg.what == 1)
			{
				if (playeService == null)
				{
					// Message.obtain copies the message, because the Looper recycles the one being
					// handled once dispatch returns.
					uiHandler.sendMessageDelayed(Message.obtain(msg), 100);
				}
				else if (orderResult != null)
				{
					orderResult.resultState = msg.arg1;
					
					if (orderResult.cancelUrl != null && orderResult.cancelUrl.length() > 1 && playeService.sendObjectMessage(orderResult.cancelUrl, orderResult) == true)
					{
						PlayeApp.instance.showProgress(DigitalCheckOutActivity.this);
					}
				}
			}
			else if (msg.what == 2)
			{
				// Signals that a pay-URL result is waiting in PlayeApp, and feeds it through the
				// 1110 branch of msgCallback.
				if (playeService == null)
				{
					uiHandler.sendEmptyMessageDelayed(2, 100);
				}
				else
				{
					msgCallback(1110, 0, null);
				}
			}

			else if (msg.what == 3)
			{
				// Startup cart sync. If the sync request cannot be sent, a toast is shown and the
				// screen closes; otherwise the 1100 reply continues the flow.
				if (playeService == null)
				{
					uiHandler.sendEmptyMessageDelayed(3, 200);
				}
				else
				{
					if (CheckoutSession.getInstance().syncCart(playeService, null, true) == false)
					{
						PlayeApp.instance.showToast(R.string.STR_GET_ITEM_INFO_FAIL);
						finish();
					}
				}
			}
			// Returning false lets the Handler's own handleMessage run after this callback.
			return false;
		}
	});

	/**
	 * The swipe width is the action layout's measured width plus its left and right margins. For
	 * example, a width of 120 with margins of 8 and 8 gives 136 pixels.
	 */
	private AddressSwipeListView.SwipeWidthCallback rightViewMeasurer = new AddressSwipeListView.SwipeWidthCallback() {
		@Override
		public int measureRightView(View rightView) {
			View actionLayout = rightView.findViewById(R.id.lLActionLayout);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionLayout.getLayoutParams();
			int actionWidth = actionLayout.getMeasuredWidth();
			actionWidth += params.leftMargin;
			actionWidth += params.rightMargin;
			return actionWidth;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The custom-title feature has to be requested before initDrawers sets the content view.
		// setFeatureInt then installs the title layout.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		initDrawers(R.layout.playe_digital_cart_checkout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.playe_nomal_title);
		
		setPageType(24);
		setTitleRes(R.string.STR_CHECKOUT);
		setBackClickListener(this);

		// Clears the payment, bonus and promo flags at the start of each instance.
		awaitingPayment = false;
		bonusState = 0;
		promoApplied = 0;
		
		LinearLayout titleLayout = (LinearLayout)findViewById(R.id.llCustomerTitleView);
		customerView = findViewById(R.id.customerView);
		
		// Detaches the customer view from the title bar, then hides the title bar.
		if (titleLayout != null && customerView != null)
			titleLayout.removeView(customerView);
		titleLayout.setVisibility(View.GONE);
			
		// get progress icons and panel
		stepViews = new ArrayList<View>();
		stepViews.add(findViewById(R.id.lyCheckout1));
		stepViews.add(findViewById(R.id.lyCheckout2));
		stepViews.add(findViewById(R.id.lyCheckout3));
		stepViews.add(findViewById(R.id.lyCheckout4));
		
		progressLayout = (LinearLayout)findViewById(R.id.lyProgress);
		
		
		deliveryStepIcon = (ImageView)findViewById(R.id.imgvProgress1);
		addressStepBar = (ImageView)findViewById(R.id.imgvProgress2);
		addressStepIcon = (ImageView)findViewById(R.id.imgvProgress3);
		summaryStepBar = (ImageView)findViewById(R.id.imgvProgress4);
		summaryStepIcon = (ImageView)findViewById(R.id.imgvProgress5);
		paymentStepBar = (ImageView)findViewById(R.id.imgvProgress6);
		paymentStepIcon = (ImageView)findViewById(R.id.imgvProgress7);
		
		deliveryLabel = (TextView)findViewById(R.id.tvDelivity);
		paymentLabel = (TextView)findViewById(R.id.tvPaymentNew);
		confirmLabel = (TextView)findViewById(R.id.tvConfirm);
		
		// get delivery fields
		deliverAddressBox = (CheckBox)findViewById(R.id.chDeliverAddress);
		deliverAddressBox.setOnClickListener(this);
		
		pickUpBox = (CheckBox)findViewById(R.id.chPickUpSelf);
		pickUpBox.setOnClickListener(this);
		
		deliveryTipView = (TextView)findViewById(R.id.tvDeliveryTip);
		premiumDeliveryBox = (CheckBox)findViewById(R.id.chDeliverAddressPremium);
		premiumDeliveryBox.setOnClickListener(this);
		
		// The cutoff hour for same-day premium delivery comes from deliveryInfo, and falls back to
		// 12 when deliveryInfo is absent.
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		int sameDayLimit = 12;		
		if (deliveryInfo != null)
		{
			sameDayLimit = deliveryInfo.getSameDayDeliveryTime();
			deliveryTipView.setText(deliveryInfo.freeDeliveryTipDescription);
			premiumDeliveryBox.setText(String.format(getString(R.string.STR_PREMIUM_DELIVERY), deliveryInfo.getSameDayDeliveryTimeString()));
		}
		else
		{
			deliveryTipView.setText("");
			premiumDeliveryBox.setText(String.format(getString(R.string.STR_PREMIUM_DELIVERY), Integer.toString(12)));
		}
		
		// Premium delivery is offered only before the cutoff. With a limit of 12, at hour 9 it is
		// enabled and pre-checked; at hour 14 it is disabled, unchecked and greyed out.
		if (hour >= sameDayLimit)
		{
			premiumDeliveryBox.setEnabled(false);
			premiumDeliveryBox.setChecked(false);
			premiumDeliveryBox.setTextColor(getResources().getColor(R.color.COLOR_DARK_DARK_GRAY));
		}
		else
		{
			premiumDeliveryBox.setEnabled(true);
			premiumDeliveryBox.setChecked(true);
			premiumDeliveryBox.setTextColor(getResources().getColor(R.color.COLOR_WHITE));
		}
		
 
		Button nextButton = (Button)findViewById(R.id.btnCratNext1);
		nextButton.setOnClickListener(this);
		nextButton = (Button)findViewById(R.id.btnCratNext2);
		nextButton.setOnClickListener(this);

		// get address fields

		loadingImage = (ImageView)findViewById(R.id.iv_loading);
		mainLayout = (LinearLayout)findViewById(R.id.layout_main);
		addressListView = (AddressSwipeListView)findViewById(R.id.lvAddress);
		// Gives the swipe list its width measurer; the right-side action area starts at width 0.
		addressListView.setParams(rightViewMeasurer);
		addressListView.setRightViewWidth(0);
		
		TextView addAddressView = (TextView)findViewById(R.id.tvAddAddress);
		addAddressView.setOnClickListener(this);
		addAddressLayout = (LinearLayout)findViewById(R.id.lyAddAddress);
		
		shopListView = (ListView)findViewById(R.id.lvShopAddress);
		// Tapping a store row marks it selected and moves the map highlight through selectShop.
		shopListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				shopAdapter.setSelectedPosition(position);
				shopAdapter.notifyDataSetChanged();
				selectShop(position);
			}
		});

		firstNameEdit = (EditText)findViewById(R.id.edtAddrFirstName);
		lastNameEdit = (EditText)findViewById(R.id.edtAddrLastName);
		addressLine1Edit = (EditText)findViewById(R.id.edtAddr1);
		cityEdit = (EditText)findViewById(R.id.edtCity);
		postCodeEdit = (EditText)findViewById(R.id.edtPostCode);
		mobileEdit = (EditText)findViewById(R.id.edtMobileNo);

		saveAddressButton = (Button)findViewById(R.id.btnOK);
		saveAddressButton.setOnClickListener(this);
		addressLayout = (LinearLayout)findViewById(R.id.lyAdress);
		editAddressLayout = (LinearLayout)findViewById(R.id.lyEditAdress);
		
		selectTipsView = (TextView)findViewById(R.id.tvSelectTips);
		countryView = (TextView)findViewById(R.id.tvCountry);
		countryView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
		countryCodeView = (TextView)findViewById(R.id.tvCountryCode);
		
		// In test mode the country code is fixed: it gets no picker listener and its drawables are
		// removed.
		if (PlayeApp.instance.isTestMode() == false)
			countryCodeView.setOnClickListener(this);
		else
			countryCodeView.setCompoundDrawables(null, null, null, null);
		countryHelper = new CountryCodeAdapter(this);	
		
		// get Confirm fields
		checkoutListView = (ListView) findViewById(R.id.lvCheckoutConfirm);
		// The summary header and footer are attached here, before refreshCheckoutSummary sets the
		// list adapter.
		setupFooterViews();

		// get Payment fields
		paymentListView = (ListView) findViewById(R.id.lvPayMent);		
		orderNowButton = (Button)findViewById(R.id.btnCratOrderNow);
		orderNowButton.setOnClickListener(this);
		referralUseView = (TextView)findViewById(R.id.tvRefferUse);
		referralTotalView = (TextView)findViewById(R.id.tvRefferTotal);
		totalSymbolView = (TextView)findViewById(R.id.tvTotalSymbol);
		totalPurchaseView = (TextView)findViewById(R.id.tvTotalPurchas);
		amountEdit = (EditText)findViewById(R.id.etUseAmount);
		
		LinearLayout llOrderWallet = (LinearLayout)findViewById(R.id.llOrderWallet);
		LinearLayout llOrderLine1 = (LinearLayout)findViewById(R.id.llOrderLine1);
		LinearLayout llOrderLine2 = (LinearLayout)findViewById(R.id.llOrderLine2);
		LinearLayout llOrderBalance = (LinearLayout)findViewById(R.id.llOrderBalance);
		// The wallet rows of the payment panel stay hidden for this screen.
		llOrderWallet.setVisibility(View.GONE);
		llOrderLine1.setVisibility(View.GONE);
		llOrderLine2.setVisibility(View.GONE);
		llOrderBalance.setVisibility(View.GONE);
		
		
		// Validates the wallet amount as it is typed. Each setText inside this watcher fires it
		// again with the rewritten text, which then goes through the same checks.
		amountEdit.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				float newNumber = 0;
				String zeroTips = "0";
				String str = s.toString();
				
				// keep at most two decimal places
				if (str.contains("."))
				{
					 int dotIndex = str.indexOf(".");
					 // Example: in "12.345" the dot is at index 2. Since 2+2+1 = 5 is less than
					 // the length 6, the text is cut to "12.34" and the cursor moves to its end.
					 if (dotIndex + 2 + 1 < str.length())
					 {
						 str = str.substring(0, dotIndex + 2 + 1);
						 amountEdit.setText(str);
			             amountEdit.setSelection(str.length());
					 }
				}
				
				if (str.length() >= 1)
				{
					newNumber = PlayeUtils.parseFloatSafe(str);
				}
				// An amount above the wallet balance only triggers a warning: the text stays as
				// typed and the amounts are not refreshed.
				if (newNumber > walletBalance)
				{
					PlayeApp.instance.showToast(R.string.STR_AMOUNT_LIMIT);
				}
				else if (str.startsWith(zeroTips, 0) && str.startsWith(zeroTips, 1))
				{
					amountEdit.setText(zeroTips);
					amountEdit.setSelection(amountEdit.getText().length());
				}
				else if (newNumber < 0)
				{
					PlayeApp.instance.showToast(R.string.STR_AMOUNT_NEGATIVE);
				}
				else
				{
					// Example: with 25.00 payable and a wallet of 40, typing 30 rewrites the field
					// to "25.00". The other-payment amount then shows 0.00.
					if (newNumber > totalPayable)
					{
						amountEdit.setText(moneyFormat.format(totalPayable));
						newNumber = totalPayable;
					}
					
					refreshAmounts(false);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				
			}

			@Override
			public void afterTextChanged(Editable s)
			{

			}
		});

		walletLeftView = (TextView)findViewById(R.id.tvLeftAmount);
		otherAmountView = (TextView)findViewById(R.id.tvOtherAmount);
		currencyView = (TextView)findViewById(R.id.tvUseCurrency);		
		
		Intent curIntent = getIntent();
		// Location values passed in by the caller. With no extras they default to 0, which turns
		// off distance computation.
		locationResult = curIntent.getIntExtra("iLocResult", 0);
		
		longtitude = curIntent.getDoubleExtra("iLon", 0);
		latiude = curIntent.getDoubleExtra("iLat", 0);
		
		digitalOnly = true;
		TextView digitalTips = (TextView)findViewById(R.id.tvDigitalTips);
		
		// Starting at 3, goBackStep below drops to step 2, the summary. A non-digital flow would
		// start at 1 and drop to the delivery panel at 0.
		if (digitalOnly)
		{
			currentStep = 3;
			digitalTips.setVisibility(View.VISIBLE);
		}
		else
		{
			currentStep = 1;
			digitalTips.setVisibility(View.GONE);
		}
		
		goBackStep();
		// The loading image covers the screen until the cart-sync reply (1100) calls
		// showLoading(false).
		showLoading(true);
		
		// PayHelper reports payment status through this static listener. Each code is posted as
		// message 1 with a short delay, so uiHandler handles it on its own thread.
		PayHelper.setStatusListener(new StatusListener() {

			@Override
			public void onStatusText(String sResult)
			{
				CommonUtils.logDebug("GetMakePayResult sResult:" + sResult);
			}

			@Override
			public void onStatusCode(int iCode)
			{
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = iCode;

				uiHandler.sendMessageDelayed(msg, 100);
			}
		});
		
		viewToggleLayout = (LinearLayout)findViewById(R.id.btnView);
		listViewButton = (Button)findViewById(R.id.btnListView);
		listViewButton.setOnClickListener(this);
		mapViewButton = (Button)findViewById(R.id.btnMapView);
		mapViewButton.setOnClickListener(this);
		mapLayout = (LinearLayout)findViewById(R.id.mapView);
		mapParent = (LinearLayout)findViewById(R.id.mapParent);
		
		SupportMapFragment mapFragment = (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.map);
		// The map arrives asynchronously. Until then mapInstance is null, and updateMapMarkers
		// only resets marker state and the store info panel.
		mapFragment.getMapAsync(new OnMapReadyCallback() {
			@Override
			public void onMapReady(GoogleMap googleMap)
			{
				mapInstance = googleMap;
				mapInstance.getUiSettings().setZoomControlsEnabled(false);
				mapInstance.addMarker(new MarkerOptions().position(new LatLng(latiude, longtitude)).title(getString(R.string.STR_YOU_ARE_HERE)));
				mapInstance.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latiude, longtitude), 10));

				mapInstance.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

					@Override
					public boolean onMarkerClick(Marker marker)
					{
						// A marker's list index is its store position. The "you are here" marker
						// is not in shopMarkers, so tapping it only shows its title. Returning
						// true stops the map's default marker handling.
						int position = shopMarkers.indexOf(marker);
						if (position < 0)
						{
							marker.showInfoWindow();
						}
						else
						{
							selectShop(position);
						}
						
						return true;
					}
				});
			}
		});
		
		// The store list, map and view toggle stay hidden until a warehouse list arrives.
		toggleMapList(false);
		// Starts the cart sync through uiHandler, which waits for playeService if it is not ready
		// yet.
		uiHandler.sendEmptyMessage(3);
	}

	/**
	 * Completes a paid order; it does nothing without playeService and orderResult. It requests
	 * fresh info for each cart item, records analytics from a copy of the session, confirms the
	 * order, asks for its status, drops virtual products from the app's product list and opens the
	 * tips screen.
	 */
	private void finishCheckout()
	{
		if (playeService == null || orderResult == null)
			return;
		
		Cart order = PlayeApp.instance.getPaymentSession();
		
		if (order != null && order.items != null && order.items.size() != 0)
		{
			for (int i = 0; i < order.items.size(); ++i)
			{
				ProductDetailData productData = order.items.get(i);
				if (productData.productDetail != null)
				{
					playeService.getProductInfo("" + productData.productDetail.entity_id);
				}
			}
		}

		// The copy keeps the analytics calls working from the session as it was at completion.
		orderSnapshot = order != null ? order.copy() : null;
		// The delivery type follows the checkboxes: pick-up is checked first, then standard
		// delivery, and anything else counts as premium delivery.
		AnalyticsTracker.DeliveryType deliveryType = pickUpBox.isChecked() ? AnalyticsTracker.DeliveryType.SELF_COLLECT : deliverAddressBox.isChecked() ? AnalyticsTracker.DeliveryType.DELIVERY : AnalyticsTracker.DeliveryType.PREMIUM_DELIVERY;
		

		AnalyticsTracker.trackPurchaseAll(orderSnapshot);
		AnalyticsTracker.trackCompleteCheckout(orderSnapshot, deliveryType);

		updateNotifyBadge();
		
		playeService.fetchOrderStatus(orderResult.orderId);
		
		// Walks backwards so that removing index i does not shift items that are still to be
		// visited. Each removed product is saved again without its key.
		for (int i = PlayeApp.instance.getProductDetails().size() - 1; i >= 0; --i)
		{
			ProductDetailData productData = (ProductDetailData) PlayeApp.instance.getProductDetails().get(i);
			if (productData.productDetail.type_id.equals("virtual"))
			{
				PlayeApp.instance.getProductDetails().remove(i);
				PlayeApp.instance.saveProductDetailNoKey(productData);
			}
		}
			
		// The tips screen replaces this one, so back navigation does not return to the checkout.
		Intent intent = new Intent(this, DigitaltransTipsActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
	}

	@Override
	protected void onDestroy()
	{
		// The listener is held statically by PayHelper. Clearing it stops status codes from being
		// posted to this destroyed activity's handler.
		PayHelper.setStatusListener(null);
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		
		boolean promptState = false;
		boolean fromPayScheme = false;
		Intent intent = getIntent();
		
		if (intent != null)
		{
			Uri uri = intent.getData();
			
			if (uri != null)
			{
				String scheme = uri.getScheme();
				
				// A return through the playe scheme counts as a cancelled payment. A cancelled
				// status is posted, and awaitingPayment is cleared so the pending checks below are
				// skipped.
				if (scheme.equals("playe"))
				{
					awaitingPayment = false;

					Message msg = new Message();
			    	msg.what = 1;
			    	msg.arg1 = PayHelper.STATE_CANCELLED;
					uiHandler.sendMessageDelayed(msg, 100);
					fromPayScheme = true;
				}
				
			}
		}
		
		
		// Addresses may have been changed elsewhere while the screen was paused, so they are
		// reloaded into the adapter.
		if (addressAdapter != null)
		{
			addressList = PlayeApp.instance.getProfileItems();
			addressAdapter.setAddresses(addressList);
		}
		
		if (checkoutAdapter != null)
			checkoutAdapter.notifyDataSetChanged();
		
		// Back from an outside payment: with method 26 selected, no scheme return and the last
		// step showing, the screen steps back. Otherwise a stored pay-URL result is processed
		// through message 2, or a pending status is posted through message 1.
		if (awaitingPayment == true)
		{
			if (paymentAdapter != null)
			{
				PaymentMethod method = paymentAdapter.getSelectedItem();
				
				if (method != null && method.id == 26 && fromPayScheme == false && stepViews != null && currentStep == stepViews.size() - 1)
				{
					this.showOtherDeviceLoginDialog();
					stepBack();
					promptState = true;
				}
			}
			
			if (promptState == false)
			{
				if (PlayeApp.instance.payUrlResult != null)
				{
					uiHandler.sendEmptyMessageDelayed(2, 100);
				}
				else
				{
					Message msg = new Message();
			    	msg.what = 1;
			    	msg.arg1 = PayHelper.STATE_PENDING;
					uiHandler.sendMessageDelayed(msg, 100);
				}
			}
		}
	}

	/**
	 * Back navigation. In digital mode the summary step leaves for the cart. With the address form
	 * open, back only closes the form. At step 0 it opens the cart, and any other step shows the
	 * previous panel.
	 */
	private void stepBack()
	{
		if (digitalOnly && currentStep == 2)
		{
			// no delivery information here, go back to cart
			Intent intent = new Intent(this, CartActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		if (currentStep == 1 && editAddressLayout.getVisibility() ==View.VISIBLE)
		{
			toggleAddressEdit(false);
			return;
		}
		if (currentStep < 0 || currentStep > stepViews.size() - 1)
		{
			return;
		}
		
		if (currentStep == 0)
		{
			Intent intent = new Intent(this, CartActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			for (int i = 0; i < stepViews.size(); ++i)
			{
				stepViews.get(i).setVisibility(View.GONE);
			}
			
			currentStep--;
			stepViews.get(currentStep).setVisibility(View.VISIBLE);
			
			showStep(currentStep);
		}
		
	}

	/**
	 * Runs the same checks and moves as stepBack. onCreate calls it once to drop from the start
	 * value to the first panel shown.
	 */
	private void goBackStep()
	{
		if (digitalOnly && currentStep == 2)
		{
			// no delivery information here, go back to cart
			Intent intent = new Intent(this, CartActivity.class);
			startActivity(intent);
			finish();
			return;
		}
		if (currentStep == 1 && editAddressLayout.getVisibility() ==View.VISIBLE)
		{
			toggleAddressEdit(false);
			return;
		}
		if (currentStep < 0 || currentStep > stepViews.size() - 1)
		{
			return;
		}
		
		if (currentStep == 0)
		{
			Intent intent = new Intent(this, CartActivity.class);
			startActivity(intent);
			finish();
		}
		else
		{
			for (int i = 0; i < stepViews.size(); ++i)
			{
				stepViews.get(i).setVisibility(View.GONE);
			}
			
			currentStep--;
			stepViews.get(currentStep).setVisibility(View.VISIBLE);
			
			showStep(currentStep);
		}
		
	}
	/**
	 * Shows the next panel. On the last panel it does nothing, so extra success replies cannot
	 * move past step 3.
	 */
	private void advanceStep()
	{
		if (currentStep < 0 || currentStep > stepViews.size() - 1 || currentStep == stepViews.size() - 1)
		{
			return;
		}
		
		for (int i = 0; i < stepViews.size(); ++i)
		{
			stepViews.get(i).setVisibility(View.GONE);
		}
		
		currentStep++;
		stepViews.get(currentStep).setVisibility(View.VISIBLE);
		
		showStep(currentStep);
	}
	
	/**
	 * Requests shipping methods. If the request cannot be sent, a toast is shown; if it is sent,
	 * progress is shown until a reply hides it.
	 */
	private void verifyShopAddress()
	{
		if (playeService != null)
		{
			if (playeService.fetchShippingMethods() == false)
			{
				PlayeApp.instance.showToast(R.string.STR_SHOP_ADDRESS_FAIL);
				return;
			}
			else
				PlayeApp.instance.showProgress(this);
		}
	}
	
	/**
	 * Switches the address panel into store mode: the store prompt is shown, the add-address row
	 * is hidden and the list/map toggle appears. The adapter is created once, and later lists
	 * replace its items.
	 */
	private void showShops(ArrayList<WareHouseInfo> dataList)
	{
		if (dataList == null)
			return;
		
		selectTipsView.setText(R.string.STR_SELECT_STORE);
		addAddressLayout.setVisibility(View.GONE);
		toggleMapList(true);

		addressListView.setVisibility(View.GONE);
		
		if (shopAdapter == null)
		{
			shopAdapter = new WareHouseInfoAdapter(this, dataList);
			shopListView.setAdapter(shopAdapter);
		}
		else
		{
			shopAdapter.setItems(dataList);
		}
		
	}
	
	/**
	 * Switches the panel to the saved-address list. When the adapter is first built, the first
	 * address with isDefault 1 is preselected, or position 0 if there is none.
	 */
	private void showAddressList()
	{
		selectTipsView.setText(R.string.STR_SELECT_SHIPPING_ADDRESS);
		addAddressLayout.setVisibility(View.VISIBLE);
		toggleMapList(false);
		addressListView.setVisibility(View.VISIBLE);
		
		if (addressAdapter == null)
		{
			addressAdapter = new AddressAdapter(this, addressList, new AddressAdapter.AddressActionListener() {
				
				@Override
				public void onEdit(Address address)
				{
					toggleAddressEdit(true);
					fillAddressForm(address);
				}
				
				@Override
				public void onDelete(Address address)
				{
					showPasswordDialog(getText(R.string.STR_DELETE_ADDRESS_TIPS).toString(), address, 0);
				}
			});
			addressListView.setAdapter(addressAdapter);
			addressListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					addressAdapter.setSelectedPosition(position);
					addressAdapter.notifyDataSetChanged();
				}
			});
			
			boolean found = false;
			
			for (int i = 0; i < addressList.size(); ++i)
			{
				if (addressList.get(i).isDefault == 1)
				{
					found = true;
					addressAdapter.setSelectedPosition(i);
					break;
				}
			}
			if (found == false)
				addressAdapter.setSelectedPosition(0);
		}
		
	}

	/**
	 * Colours the progress strip for the given step and runs that step's entry work. Step 1 loads
	 * addresses unless pick-up is chosen, step 2 refreshes the summary, and steps 1 and 3 reset
	 * walletQueryCount. Every step ends by hiding the loading image.
	 */
	private void showStep(int step)
	{
		switch (step)
		{
		case 0:
			deliveryStepIcon.setImageResource(R.drawable.icon_complete);
			addressStepBar.setBackgroundResource(R.color.COLOR_CARD_PROGRESS_UNSELECT);
			addressStepIcon.setImageResource(R.drawable.icon_incomplete);
			addressStepIcon.setVisibility(View.GONE);
			summaryStepBar.setBackgroundResource(R.color.COLOR_CARD_PROGRESS_UNSELECT);
			summaryStepIcon.setImageResource(R.drawable.icon_incomplete);
			paymentStepBar.setBackgroundResource(R.color.COLOR_CARD_PROGRESS_UNSELECT);
			paymentStepIcon.setImageResource(R.drawable.icon_incomplete);
			
			deliveryLabel.setTextColor(getResources().getColor(R.color.COLOR_CARD_PROGRESS));
			paymentLabel.setTextColor(getResources().getColor(R.color.COLOR_CARD_PROGRESS_UNSELECT));
			confirmLabel.setTextColor(getResources().getColor(R.color.COLOR_CARD_PROGRESS_UNSELECT));
			
			break;
		case 1:
			// choose addresses / shops 

			deliveryStepIcon.setImageResource(R.drawable.icon_complete);
			addressStepBar.setBackgroundResource(R.color.COLOR_CARD_PROGRESS);
			addressStepIcon.setImageResource(R.drawable.icon_midway);
			addressStepIcon.setVisibility(View.VISIBLE);
			summaryStepBar.setBackgroundResource(R.color.COLOR_CARD_PROGRESS_UNSELECT);
			summaryStepIcon.setImageResource(R.drawable.icon_incomplete);
			paymentStepBar.setBackgroundResource(R.color.COLOR_CARD_PROGRESS_UNSELECT);
			paymentStepIcon.setImageResource(R.drawable.icon_incomplete);
			
			deliveryLabel.setTextColor(getResources().getColor(R.color.COLOR_CARD_PROGRESS));
			paymentLabel.setTextColor(getResources().getColor(R.color.COLOR_CARD_PROGRESS_UNSELECT));
			confirmLabel.setTextColor(getResources().getColor(R.color.COLOR_CARD_PROGRESS_UNSELECT));

			// The address list is loaded lazily the first time step 1 is shown.
			if (addressList == null)
			{
				addressList = PlayeApp.instance.getProfileItems();
			}
			
			if (pickUpBox.isChecked() == false)
			{
				showAddressList();
				toggleAddressEdit(false);
			}
			
			walletQueryCount = 0;
			break;
			
		case 2:
			// order summary
			deliveryStepIcon.setImageResource(R.drawable.icon_complete);
			addressStepBar.setBackgroundResource(R.color.COLOR_CARD_PROGRESS);
			addressStepIcon.setImageResource(R.drawable.icon_complete);
			addressStepIcon.setVisibility(View.GONE);
			summaryStepBar.setBackgroundResource(R.color.COLOR_CARD_PROGRESS);
			summaryStepIcon.setImageResource(R.drawable.icon_complete);
			paymentStepBar.setBackgroundResource(R.color.COLOR_CARD_PROGRESS_UNSELECT);
			paymentStepIcon.setImageResource(R.drawable.icon_incomplete);
			
			deliveryLabel.setTextColor(getResources().getColor(R.color.COLOR_CARD_PROGRESS));
			paymentLabel.setTextColor(getResources().getColor(R.color.COLOR_CARD_PROGRESS));
			confirmLabel.setTextColor(getResources().getColor(R.color.COLOR_CARD_PROGRESS_UNSELECT));

			// Entering the summary clears awaitingPayment, so onResume does not treat this return
			// as a payment outcome.
			refreshCheckoutSummary();
			awaitingPayment = false;
			break;
			
		case 3:
			// payment selections
			walletQueryCount = 0;
			deliveryStepIcon.setImageResource(R.drawable.icon_complete);
			addressStepBar.setBackgroundResource(R.color.COLOR_CARD_PROGRESS);
			addressStepIcon.setImageResource(R.drawable.icon_complete);
			addressStepIcon.setVisibility(View.GONE);
			summaryStepBar.setBackgroundResource(R.color.COLOR_CARD_PROGRESS);
			summaryStepIcon.setImageResource(R.drawable.icon_complete);
			paymentStepBar.setBackgroundResource(R.color.COLOR_CARD_PROGRESS);
			paymentStepIcon.setImageResource(R.drawable.icon_complete);
			
			deliveryLabel.setTextColor(getResources().getColor(R.color.COLOR_CARD_PROGRESS));
			paymentLabel.setTextColor(getResources().getColor(R.color.COLOR_CARD_PROGRESS));
			confirmLabel.setTextColor(getResources().getColor(R.color.COLOR_CARD_PROGRESS));

			
			break;
		}
		
		loadingImage.setVisibility(View.INVISIBLE);
		mainLayout.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Swaps between the address list and the edit form. Closing the form clears editingAddress, so
	 * the next save adds a new address unless a row's edit action loads one first.
	 */
	private void toggleAddressEdit(boolean edit)
	{
		if (edit)
		{
			addressLayout.setVisibility(View.GONE);
			editAddressLayout.setVisibility(View.VISIBLE);
			addAddressLayout.setVisibility(View.GONE);
		}
		else
		{
			editingAddress = null;
			addressLayout.setVisibility(View.VISIBLE);
			editAddressLayout.setVisibility(View.GONE);
			addAddressLayout.setVisibility(View.VISIBLE);
			
			selectTipsView.setText(R.string.STR_SELECT_SHIPPING_ADDRESS);
		}
	}

	/**
	 * Loads an address into the form, or clears the form for a new address when given null. The
	 * button label switches between save and add to match.
	 */
	private void fillAddressForm(Address address)
	{
		editingAddress = address;
		
		if (address != null)
		{
			selectTipsView.setText(R.string.STR_EDIT_ADDRESS);
			firstNameEdit.setText(address.firstName);
			lastNameEdit.setText(address.lastName);
			addressLine1Edit.setText(address.addressLine1);
			cityEdit.setText(address.city);
			postCodeEdit.setText(address.postCode);		
			
			if (countryHelper != null)
			{
				// The stored phone is split into a country-code picker index and the local number.
				// The country view is set separately from the address's country code.
				CountryCodeAdapter.PhoneCodeParts parts = countryHelper.parsePhone(address.phone);
				
				countryHelper.onItemSelected(parts.index, null, countryCodeView);			
				mobileEdit.setText(parts.number);
				
				int index = countryHelper.indexOfCode(address.countryCode);
				countryHelper.onItemSelected(index, null, countryView);
			}
			
			saveAddressButton.setText(R.string.STR_SAVE);
		}
		else
		{
			selectTipsView.setText(R.string.STR_ADD_ADDRESS);
			firstNameEdit.setText("");
			lastNameEdit.setText("");
			addressLine1Edit.setText("");
			cityEdit.setText("");
			postCodeEdit.setText("");
			mobileEdit.setText("");
			
			if (countryHelper != null)
			{
				countryHelper.onItemSelected(0, null, countryView);
			}
			
			saveAddressButton.setText(R.string.STR_ADD);
		}
	}

	/**
	 * The form is complete only when all six text fields are non-empty; lengths are checked later
	 * by the save handler.
	 */
	private boolean isAddressFormComplete()
	{
		if (firstNameEdit.getText().toString().isEmpty() == true || lastNameEdit.getText().toString().isEmpty() == true || addressLine1Edit.getText().toString().isEmpty() == true
					|| cityEdit.getText().toString().isEmpty() == true || postCodeEdit.getText().toString().isEmpty() == true || mobileEdit.getText().toString().isEmpty() == true)
		{
			return false;
		}
		
		return true;
	}
	
	@Override
	public void onClick(View v)
	{
		boolean state = false;
		switch (v.getId())
		{
		case R.id.imgvBack:
			showOtherDeviceLoginDialog();
			stepBack();
			break;
		// The three delivery checkboxes behave as one choice: clicking one unchecks the other two.
		// pickUpSelected mirrors the pick-up box.
		case R.id.chDeliverAddressPremium:
			pickUpBox.setChecked(false);
			pickUpSelected = false;
			deliverAddressBox.setChecked(false);
			premiumDeliveryBox.setChecked(true);
			break;
		case R.id.chDeliverAddress:
			pickUpBox.setChecked(false);
			pickUpSelected = false;
			premiumDeliveryBox.setChecked(false);
			deliverAddressBox.setChecked(true);
			break;
			
		case R.id.chPickUpSelf:
			deliverAddressBox.setChecked(false);
			pickUpSelected = true;
			premiumDeliveryBox.setChecked(false);
			pickUpBox.setChecked(true);
			break;
			
		// Next on the delivery step needs one option chosen. Delivery options advance directly,
		// while pick-up has to prepare the session first.
		case R.id.btnCratNext1:
			if ((pickUpBox.isChecked() == false && deliverAddressBox.isChecked()== false && premiumDeliveryBox.isChecked()==false))
			{
				PlayeApp.instance.showToast(R.string.STR_SELECT_SHIP_WAY);
				return;
			}
			else
			{
				// For pick-up, the first excluded product is removed and an order is sent with the
				// remaining items. If no item is excluded, or the session is empty, shipping
				// methods are requested instead.
				if (pickUpBox.isChecked() == true)
				{
					pickUpSelected = true;
					Cart paymentSession = PlayeApp.instance.getPaymentSession();
					boolean result = false;
					if (paymentSession != null && paymentSession.items != null && paymentSession.items.size() >= 1)
					{						
						for (ProductDetailData itemData :paymentSession.items)
						{
						    if (PlayeUtils.isExcludedProduct(itemData))
							{
								// Breaking right after remove ends the for-each loop before its
								// iterator touches the changed list.
								paymentSession.items.remove(itemData);
								
								if (playeService != null && playeService.sendProductOrderWithArgs(paymentSession.items, 0, null, null) == true)
								{
									PlayeApp.instance.showProgress(this);
									result = true;
								}
								else
									result = true;
								
								break;
							}
						}
						if (result == false)
							verifyShopAddress();
					}
					else
						verifyShopAddress();
				}
				else
				{
					advanceStep();
				}
			}
			break;
			
		case R.id.tvAddAddress:
			toggleAddressEdit(true);			
			fillAddressForm(null);
			break;
		case R.id.btnListView:
			showMapView = false;
			toggleMapList(true);
			break;
		// If the maps app is missing, the store page for the Play services package opens, the map
		// area is hidden and a toast asks for the install. Either way the toggle switches to map
		// mode.
		case R.id.btnMapView:
			boolean mapsInstalled = isGoogleMapsInstalled();
			
			if (!mapsInstalled) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
				startActivity(intent);
				mapParent.setVisibility(View.INVISIBLE);
				String err = String.format(getString(R.string.common_google_play_services_install_text_phone).toString(), getString(com.zxing.R.string.app_name));
				PlayeApp.instance.showToast(err);
			}
			showMapView = true;
			toggleMapList(true);
			break;
			
		// Next on the address step. For pick-up it sets store pick-up shipping for the selected
		// store. For delivery it uses flat-rate shipping when the session holds the item with the
		// matching fixed entity id, and otherwise requests a delivery quote.
		case R.id.btnCratNext2:
			if (playeService == null)
				break;
			
			if (pickUpBox.isChecked() == true)
			{
				if (shopAdapter == null || shopAdapter.isItemListEmpty())
				{
					PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
					break;
				}
				
				WareHouseInfo wareHouseInfo = shopAdapter.getSelectedInfo();
				
				if (wareHouseInfo == null)
				{
					PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
					break;
				}
				
				if (playeService.setShippingMethod("gamificshipping_storepickup", wareHouseInfo) == false)
				{
					PlayeApp.instance.showToast(R.string.STR_GET_SHIPPING_FEE_FAIL);
				}
				else
				{
					// With pickUpSelected set, this branch only shows progress and waits for the
					// shipping reply for the chosen store.
					if (addressList.isEmpty() && !pickUpSelected)
					{
						PlayeApp.instance.showToast(R.string.STR_ENTER_ADDRESS);
						break;
					}
					
					if(!pickUpSelected){
					verifyShopAddress();
					}else if(pickUpSelected){
						PlayeApp.instance.showProgress(this);
					}
				}
				
				break;
			}	
			
			Cart paymentSession = PlayeApp.instance.getPaymentSession();
			// Picks one of two fixed entity ids, depending on whether the standard-delivery box is
			// checked.
			int entityId = deliverAddressBox.isChecked() ? 62987 : 63011;
			
			if (addressAdapter == null || addressAdapter.hasNoAddresses() == true || addressAdapter.getSelectedAddress() == null)
			{
				PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
				break;
	        }
			
			// confirmFlatRateShipping always returns true, so a matching item skips the delivery
			// request below.
			for (ProductDetailData productData : paymentSession.items)
			{
				if (productData.productDetail.entity_id == entityId)
				{
					state = confirmFlatRateShipping();
					break;
				}
			}
			
			if (state == false)
			{
				if (playeService != null && paymentSession != null)
				{
					if (deliverAddressBox.isChecked() == true)
					{
						state = playeService.sendDeliveryRequest(paymentSession.items, 1);
					}
					else
					{
						state = playeService.sendDeliveryRequest(paymentSession.items, 2);
					}
				}
				
				if (state == false)
				{
					PlayeApp.instance.showToast(R.string.STR_GET_SHIPPING_FEE_FAIL);
				}
				else
				{
					PlayeApp.instance.showProgress(this);
				}
			}
			break;
			
		// Validates, then saves: all six fields must be filled, the mobile number must be at least
		// 8 characters and the post code at least 6. Both paths mark the address as active and
		// default.
		case R.id.btnOK:
			if (isAddressFormComplete() == false)
			{
				PlayeApp.instance.showToast(R.string.STR_CHECK_ADDRESS);
				break;
			}
			else if (mobileEdit.getText().length() < 8)
			{
				PlayeApp.instance.showToast(R.string.STR_MOBILE_NO_LIMIT);
				break;
			}
			else if (postCodeEdit.getText().length() < 6)
			{
				PlayeApp.instance.showToast(R.string.STR_POSTAL_CODE_LIMIT);
				break;
			}
			
			if (editingAddress != null)
			{
				editingAddress.firstName = firstNameEdit.getText().toString();
				editingAddress.lastName = lastNameEdit.getText().toString();
				editingAddress.isActive = 1;
				editingAddress.isDefault = 1;
				editingAddress.countryCode = countryHelper.getCountryItem(countryHelper.indexOfName(countryView)).code;
				editingAddress.addressLine1 = addressLine1Edit.getText().toString();
				editingAddress.city = cityEdit.getText().toString();
				editingAddress.postCode = postCodeEdit.getText().toString();
				
				String phoneNumber = mobileEdit.getText().toString();
				// The saved phone is the country-code text followed by the typed number, for
				// example "+65" and "91234567" give "+6591234567".
				editingAddress.phone = getCountryCode() + phoneNumber;
				
				state = playeService.updateAddress(editingAddress);
			}
			else
			{
				Address address = new Address();
				address.firstName = firstNameEdit.getText().toString();
				address.lastName = lastNameEdit.getText().toString();
				address.isActive = 1;
				address.isDefault = 1;			
				address.countryCode = countryHelper.getCountryItem(countryHelper.indexOfName(countryView)).code;
				address.addressLine1 = addressLine1Edit.getText().toString();
				address.city = cityEdit.getText().toString();
				address.postCode = postCodeEdit.getText().toString();
				
				String phoneNumber = mobileEdit.getText().toString();
				address.phone = getCountryCode() + phoneNumber;
				
				if (playeService != null)
				{
					state = playeService.addAddress(address);
				}
			}
			
			if (state == true)
			{
				PlayeApp.instance.showProgress(this);
			}
			else
			{
				PlayeApp.instance.showToast(R.string.STR_SAVE_FAIL);
			}
			break;
			
		// The trimmed promo code must not be empty. promoCode keeps it so the reply can be
		// matched, and promoApplied goes with it as the action: 0 when the button reads apply, 1
		// when it reads remove.
		case R.id.btnPromoApplay:
			String promoString = promoEdit.getText().toString().trim();
			
			if (promoString.length() < 1)
			{
				PlayeApp.instance.showToast(R.string.STR_INPUT_PROMO_CODE);
			}
			else
			{
				promoCode = promoString;				
				if (playeService != null && playeService.applyCoupon(promoEdit.getText().toString(), promoApplied, "27") == true)
				{
					PlayeApp.instance.showProgress(this);
				}
			}
			break;
			
		// Confirm on the summary sets shipping on the server before payment. Digital orders always
		// use store pick-up with id 0. Otherwise pick-up needs a selected store and delivery uses
		// flat rate with the chosen address id.
		case R.id.btnConfirmNext:
			walletQueryCount = 0;
			
			if (playeService == null)
			{
				break;
			}
			
			// A free pick-up order skips setting shipping and goes straight to fetching payment
			// methods.
			if (digitalOnly == false)
			{	
				
				if (pickUpBox.isChecked() == true)
				{
					if (shopAdapter == null)
					{
						PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
						break;
					}
					else
					{
						if (shopAdapter.getSelectedInfo() == null)
						{
							PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
							break;
						}
						if (freeAmountPaid == true)
						{
							if (playeService.fetchPaymentMethods())
								PlayeApp.instance.showProgress(this);
							else
								PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
							break;
						}
					}
					
					state = playeService.setShippingMethodAndVersion(0, "gamificshipping_storepickup");
						
				}
				else
				{
					if (addressAdapter == null)
					{
						PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
						break;
					}

					Address address = addressAdapter.getSelectedAddress(); 
					
					if (address == null)
					{
						PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
						break;
					}	
					state = playeService.setShippingMethodAndVersion(address.id, "flatrate_flatrate");
				}
				
			}
			else
			{				
				state = playeService.setShippingMethodAndVersion(0, "gamificshipping_storepickup");
			}
			
			// User info is refreshed alongside the shipping request whenever a profile exists.
			if (playeService != null && PlayeApp.instance.getProfile() != null)
		    {
		    	playeService.sendUserInfo();
		    }
							
			if (state == false)
			{
				PlayeApp.instance.showToast(R.string.STR_PAYMENT_METHODS_FAIL);
				break;
			}
			else
			{
				PlayeApp.instance.showProgress(this);
				break;
			}	
			
	
		// Order now: checks the wallet amount against the balance, derives payMode, makes sure a
		// usable method is selected, then asks for the wallet password or fetches payment methods.
		case R.id.btnCratOrderNow:
			if (playeService == null)
			{
				break;
			}
			
			String amountString = amountEdit.getText().toString().trim();
			
			if (amountString.length() < 1)
			{
				amountEdit.setText("0");
			}
			
			// Example: with 25.00 payable, typing 0 gives mode 2, 25.00 gives mode 1 and 10 gives
			// mode 0. The 0.001 tolerance absorbs float rounding.
			float amount = PlayeUtils.parseFloatSafe(amountString);
			
			if (amount > walletBalance)
			{
				amountEdit.setText(moneyFormat.format(walletBalance));
				PlayeApp.instance.showToast(R.string.STR_AMOUNT_LIMIT);
				break;
			}
			else if (amount < 0)
			{
				PlayeApp.instance.showToast(R.string.STR_AMOUNT_NEGATIVE);
				break;
			}
			
			// 2: nothing from the wallet, 1: whole total from the wallet, 0: partly from the wallet
			if (amount < 0.001)
			{
				payMode = 2;
			}
			else if (Math.abs(amount - totalPayable) < 0.001)
			{
				payMode = 1;
			}
			else
			{
				payMode = 0;
			}
			
			// Any mode except whole-wallet needs a selected method. Method 26 also needs its app
			// package to be installed. Method 29 first requests an exchange rate for the part not
			// paid from the wallet, and the 1121 reply opens a confirm dialog.
			if (payMode != 1)
			{
				if (paymentAdapter == null)
				{
					PlayeApp.instance.showToast(R.string.STR_SELECT_PAYMENT);
					break;
				}
				
				
				PaymentMethod payMethod = paymentAdapter.getSelectedItem();
				if (payMethod == null)
	        	{
	        		PlayeApp.instance.showToast(R.string.STR_SELECT_PAYMENT);
					break;
	        	}
				else if (payMethod.id == 26)
				{
					try {
						getPackageManager().getPackageInfo("com.dbs.dbspaylah", PackageManager.GET_ACTIVITIES);
					} catch (PackageManager.NameNotFoundException e) {
						PlayeApp.instance.showToast(R.string.STR_NOT_INSTALL_DBS);
						e.printStackTrace();
						break;
					}
				}
				else if (payMethod.id == 29)			   
				{
					if (playeService.sendRatingMessage("HKD", "CNY", (totalPayable - amount)) == true)
						PlayeApp.instance.showProgress(this);
					else
						PlayeApp.instance.showToast(R.string.STR_RATE_FAIL);

					break;
				}
			}

			
			// With nothing taken from the wallet, no password is needed and the flow continues by
			// fetching payment methods.
			if (payMode == 2)
			{
			
				if (playeService.fetchPaymentMethods() == true)
					PlayeApp.instance.showProgress(this);
				else
					PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
				break;
			}

			// Modes 0 and 1 take money from the wallet, so the password dialog opens with result
			// code 1.
			showPasswordDialog(null, null, 1);
			
			break;

		// Both country views open the same picker, which writes its choice into the tapped view.
		case R.id.tvCountryCode:
		case R.id.tvCountry:
			if (countryHelper != null)
			{
				countryHelper.showCodePicker((TextView)v);
			}
			break;
		}
	}

	/**
	 * Re-indents a JSON object string for logging. Input that is not a JSON object throws from
	 * getAsJsonObject.
	 */
	public static String toJson(String json)
	{
		JsonObject jsonElement = new JsonParser().parse(json).getAsJsonObject();
		return new GsonBuilder().setPrettyPrinting().create().toJson(jsonElement);
	}

	/**
	 * Sends the place-order request for orderResult, with one OrderDetail per cartSnapshot item,
	 * the method and total from the payment panel, and the given value as the last field. On a 200
	 * reply it builds the wallet pay URL from the query part of orderResult.payUrl, sends it with
	 * the password, and stores a matching cancel URL.
	 */
	public void switchTheme (int paymentMethod) {
		UserProfile2 profile = PlayeApp.instance.getProfile();

		orderDetails.clear();

		for(int count=0; count < cartSnapshot.items.size(); count++)
		{
			orderDetails.add(new OrderDetail(cartSnapshot.items.get(count).productDetail.getPrice(), cartSnapshot.items.get(count).productDetail.sku, cartSnapshot.items.get(count).iNum));
		}



		PaymentMethod paymentMethodCode;
		// The two texts are compared as strings: an amount of "25.00" against a total of "25.00"
		// picks the wallet method, while "25" does not match and the list selection is used.
		if(amountEdit.getText().toString().equals(totalPurchaseView.getText().toString())){
			paymentMethodCode = walletOption;
		}else {
			paymentMethodCode = paymentAdapter.getSelectedItem();
		}
		String orderCurrency = PlayeApp.instance.getCurrencyCode();


		Call<PlaceOrderRespond> call = ApiClient.getInstance().placeOrderApi.postRawJson(
				new PlaceOrderRequest(orderResult.confirmId, orderResult.reference, "36683", profile.customerId, profile.country
						, profile.getFullName(), profile.phoneNumber, "" + paymentMethodCode.id, paymentMethodCode.name
						, orderCurrency, totalPurchaseView.getText().toString(), orderDetails, "" + paymentMethod));
		PlayeUtils.logError("---Request---");
		PlayeUtils.logError("Url : /api/Orders/PlaceOrder");
		com.google.gson.Gson gson = new com.google.gson.Gson();
		// The same request is built a second time only to serialise it for the log.
		String jsonInString = gson.toJson(new PlaceOrderRequest(orderResult.confirmId, orderResult.reference, "36683", profile.customerId, profile.country
				, profile.getFullName(), profile.phoneNumber, "" + paymentMethodCode.id, paymentMethodCode.name
				, orderCurrency, totalPurchaseView.getText().toString(), orderDetails, "" + paymentMethod));
		PlayeUtils.logError("Place Order : " + toJson(jsonInString));
		call.enqueue(new Callback<PlaceOrderRespond>() {
			@Override
			public void onResponse(Call<PlaceOrderRespond> call, Response<PlaceOrderRespond> response) {
				int code = response.code();
				PlaceOrderRespond producstSKU = response.body();

				PlayeUtils.logError("---Respond---");
				PlayeUtils.logError("Url : /api/Orders/PlaceOrder");
				PlayeUtils.logError("Code : " + code);

				if (code == 200) {
					PlayeUtils.logError("Message : " + producstSKU.getControlMessage());
					PlayeUtils.logError("Status : " + producstSKU.getControlStatus());

					if (orderResult.paymentMethod == null) {
						PlayeApp.instance.hideProgress();

						PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
						awaitingPayment = false;
					} else {
						// Example: for a pay URL ending "?x=1&tid=AB12&y=2", lastIndexOf finds
						// "tid=", the substring is "AB12&y=2", and cutting at "&" leaves "AB12".
						if (orderResult.paymentMethod.id == 26) {
							int idxCid = orderResult.payUrl.lastIndexOf("tid=");

							if (idxCid == -1) {
								PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
								return;
							}

							String tid = orderResult.payUrl.substring(idxCid + "tid=".length());

							transactionId = tid;
							idxCid = transactionId.indexOf("&");

							if (idxCid >= 0)
								transactionId = transactionId.substring(0, idxCid);
						}

						if (playeService != null) {
							String pw = "";

							UserProfile2 profile = PlayeApp.instance.getProfile();
							if (profile == null) {
								PlayeApp.instance.showToast(R.string.STR_USER_ABNORMAL);
								PlayeApp.instance.hideProgress();
								awaitingPayment = false;
								return;
							}
							if (passwordDialog != null) {
								pw = passwordDialog.getInput();
								if (pw == null)
									pw = "";
							}

							// The query part starts at the first "?". For "...?x=1&tid=AB12" it is
							// "?x=1&tid=AB12", and both the pay and cancel URLs reuse it. A URL
							// without "?" ends the flow with an error.
							int idxFrontParam = orderResult.payUrl == null ? -1 : orderResult.payUrl.indexOf("?");
							if (idxFrontParam < 0) {
								PlayeApp.instance.hideProgress();
								PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
								awaitingPayment = false;
								return;
							}
							String frontParams = orderResult.payUrl.substring(idxFrontParam);

							String amount = amountEdit.getText().toString();

							StringBuilder builder = PlayeApp.instance.getStringBuilder();

							// The pay URL is the media base, the pay page, the query part, the
							// typed wallet amount and the customer id. The password goes as a
							// separate argument, not in the URL.
							builder.append(PlayeService.getMediaUrl()).append("playe/playe_pay.aspx").append(frontParams).append("&wamount=").append(amount).append("&cid=").append(profile.customerId);
							playeService.sendCodeMessage(builder.toString(), "password=" + pw);

							builder = PlayeApp.instance.getStringBuilder();
							// This cancel URL is what uiHandler's status message sends when a
							// PayHelper state arrives.
							builder.append(PlayeService.getMediaUrl()).append("playe/playe_cancel.aspx").append(frontParams).append("&cid=").append(profile.customerId);
							orderResult.cancelUrl = builder.toString();
						}
					}
				} else {
					PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
				}

			}

			@Override
			public void onFailure(Call<PlaceOrderRespond> call, Throwable t) {
				PlayeApp.instance.showToast(R.string.STR_NETWORK_ABNORMAL);
			}
		});
	}




	/**
	 * Posts the order confirmation for orderResult.confirmId. Both callbacks are empty, so the
	 * reply is not used.
	 */
	public void updateNotifyBadge() {
		Call<ConfirmOrderResponse> call = ApiClient.getInstance().confirmOrderApi.post(orderResult.confirmId);
		PlayeUtils.logError("---Request---");
		PlayeUtils.logError("Url : api/Orders/ConfirmOrder");
		PlayeUtils.logError("Order ID : " + orderResult.confirmId);
		call.enqueue(new Callback<ConfirmOrderResponse>() {
			@Override
			public void onResponse(Call<ConfirmOrderResponse> call, Response<ConfirmOrderResponse> response) {
			}

			@Override
			public void onFailure(Call<ConfirmOrderResponse> call, Throwable t) {

			}
		});
	}

	public void showOtherDeviceLoginDialog()
	{
	}

	/**
	 * With true, it shows a loading image and progress over the main layout; with false, it hides
	 * both again. The image is a random entry from the analytics content rotation, or the default
	 * image when the rotation, its entries or the chosen entry are missing.
	 */
	private void showLoading(boolean bLoad)
	{
		if (bLoad == true)
		{
			ContentRotation rotation = PlayeApp.instance.getAnalyticsConfig();

			if (rotation == null)
			{
				LoadingController.setLoadingImage(loadingImage);
			}
			else if (rotation.entries == null)
			{
				LoadingController.setLoadingImage(loadingImage);
			}
			else
			{
				int count = rotation.entries.size();

				if (count < 1)
				{
					LoadingController.setLoadingImage(loadingImage);
				}
				else
				{
					// Picks one rotation entry at random within the list's size.
					int index = PlayeUtils.randomInRange(0, count);
					ContentEntry entry = rotation.entries.get(index);

					if (entry == null)
					{
						LoadingController.setLoadingImage(loadingImage);
					}
					else
					{
						int loadingId = LoadingController.getDefaultRes();
						// Picasso shows the default loading image while the remote image
						// downloads, and keeps it if the download fails.
						Picasso.with(this).load(entry.imageUrl).placeholder(loadingId).error(loadingId).into(loadingImage);
					}
				}
			}
			
			loadingImage.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.INVISIBLE);
			PlayeApp.instance.showProgress(this);
		}
		else
		{
			PlayeUtils.logError("[Debug] Hiding loading...");
			loadingImage.setVisibility(View.INVISIBLE);
			mainLayout.setVisibility(View.VISIBLE);
			PlayeApp.instance.hideProgress();
		}
	}

	/**
	 * Returns true when the maps app package is found; otherwise the lookup throws
	 * NameNotFoundException and the result stays false.
	 */
	private boolean isGoogleMapsInstalled()
	{
		boolean installed = false;
	    try
	    {
	        getPackageManager().getApplicationInfo("com.google.android.apps.maps", 0);
	        installed = true;
	    }
	    catch(PackageManager.NameNotFoundException e)
	    {
	        //Google Maps app is not installed
	    	e.printStackTrace();
	    }

	    return installed;
	}
	
	/**
	 * The hardware back key follows the same path as the on-screen back button and is always
	 * reported as handled.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		boolean handled = false;
		
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			showOtherDeviceLoginDialog();
			stepBack();
			handled = true;
		}
		else
		{
			handled = super.onKeyUp(keyCode, event);
		}
		
		return handled;
	}

	public void performPendingAction()
	{
	}

	/**
	 * Central reply handler: the base class sees each reply first, then the branches below run by
	 * message id. Most branches hide the progress shown when the request was sent. Branches that
	 * return early without hiding it are passing over replies meant for a different request.
	 */
	@Override
	public boolean msgCallback(int iMsgId, int iMsgValue, Object obj)
	{
		super.msgCallback(iMsgId, iMsgValue, obj);
		
		// An address add or update reply. A reply for id 7 already at index 2 replaces the entry
		// at index 2, and an unknown id is appended.
		if (iMsgId == 1000 || iMsgId == 1001)
		{
			// address saved
			PlayeApp.instance.hideProgress();
			
			if (iMsgValue == 1 && obj instanceof Address)
			{
				Address data = (Address)obj;
				
				if (addressList != null)
				{
					boolean found = false;
					int index = -1;
					
					for (int i = 0; i < addressList.size(); ++i)
					{
						if (addressList.get(i).id == data.id)
						{
							index = i;
							found = true;
							break;
						}
					}
					if (found == false)
					{
						addressList.add(data);
					}
					else
					{
						addressList.remove(index);
						addressList.add(index, data);
					}
				}
				else
				{
					addressList = new ArrayList<Address>();
					addressList.add(data);
				}
				
				
				if (addressAdapter != null)
				{
					addressAdapter.notifyDataSetChanged();
				}
				else
				{
					// With no adapter yet, the first saved address builds the list view.
					showAddressList();
				}
				
				PlayeApp.instance.showToast(R.string.STR_SAVE_SUCC);
				toggleAddressEdit(false);
			}
			else
			{
				PlayeApp.instance.showToast(R.string.STR_SAVE_FAIL);				
			}
		}
		else if (iMsgId == 1002)
		{
			// address removed
			PlayeApp.instance.hideProgress();
			
			if (iMsgValue == 1 && obj instanceof Address)
			{
				Address data = (Address)obj;
				int index = -1;
				
				if (addressList != null)
				{
					for (int i = 0; i < addressList.size(); ++i)
					{
						if (addressList.get(i).id == data.id)
						{
							index = i;
							addressList.remove(index);
							break;
						}
					}
					
					// If the removed row was the selected one, the selection returns to position
					// 0.
					if (addressAdapter != null)
					{
						if (addressAdapter.getSelectedPosition() == index)
							addressAdapter.setSelectedPosition(0);
						
						addressAdapter.notifyDataSetChanged();
					}
				}
				
				PlayeApp.instance.showToast(R.string.STR_DELETE_SUCC);
				toggleAddressEdit(false);
			}
			else
				PlayeApp.instance.showToast(R.string.STR_DELETE_FAIL);
		}
		else if (iMsgId == 103)
		{
			// Profile reload: the address list is rebuilt from the profile, or cleared when the
			// profile has none.
			if (addressAdapter != null)
			{
				if (PlayeApp.instance.getProfileItems() == null)
				{
					addressList.clear();
				}
				else
				{
					addressList = PlayeApp.instance.getProfileItems();
				}
				
				addressAdapter.setAddresses(addressList);
			}
		}
		else if (iMsgId == 1101)
		{
			// shipping fee result
			if (obj instanceof Address)
			{
				// A shipping-fee reply counts only if it is for the address or store currently
				// selected. A stale reply returns early and leaves progress showing.
				Address data = (Address)obj;
				Address address = addressAdapter.getSelectedAddress();
				
				if (address == null)
				{
					return false;
				}
				else if (address.id != data.id)
				{
					return false;
				}
			}
			else if (obj instanceof WareHouseInfo)
			{
				WareHouseInfo whInfo = (WareHouseInfo)obj;
				WareHouseInfo storeInfo = shopAdapter.getSelectedInfo();
				
				if (storeInfo == null)
				{
					return false;
				}
				else if (storeInfo.warehouse_id != whInfo.warehouse_id)
				{
					return false;
				}			
			}
			else
				return false;
			
			// Success moves to the next step; failure stays on this step with a toast.
			PlayeApp.instance.hideProgress();
			if (iMsgValue == 1)
			{
				advanceStep();
			}
			else
			{
				PlayeApp.instance.showToast(R.string.STR_GET_SHIPPING_FEE_FAIL);
			}
		}
		else if (iMsgId == 1102)
		{
			// promotion code result
			if (obj == null)
			{
				return false;
			}
			
			// A promo reply carries msg, code and action, and it is matched to the current
			// promoCode and promoApplied.
			HashMap<String, String> infoData = (HashMap<String, String>)obj;
			String msg = infoData.get("msg");
			String code = infoData.get("code");
			int action = PlayeUtils.parseIntOrDefault(infoData.get("action"), 0);
			
			if (code.equals(promoCode) == false || action != promoApplied)
			{
				return false;
			}
			
			PlayeApp.instance.hideProgress();
			// 303 sends the user to log in. 200 refreshes the summary while it is showing. Any
			// other code clears the promo field and shows the server message.
			if (iMsgValue == 303)
			{
				Intent intent = new Intent(this, LoginActivity.class);
				startActivity(intent);
			}
			else if (iMsgValue == 200)
			{
				if (currentStep == 2)
					refreshCheckoutSummary();
				PlayeApp.instance.showToast(msg);
			}
			else
			{
				promoEdit.setText("");
				PlayeApp.instance.showToast(msg);
			}
		}
		else if (iMsgId == 1103)
		{
			// payment methods result
			if (iMsgValue == 1)
			{
				// A payment-method list reply: the list is filtered, the wallet method is pulled
				// out and the list is shown.
				if (obj instanceof ArrayList)
				{
					ArrayList<PaymentMethod> paymentMethods = (ArrayList<PaymentMethod>)obj;
				
					UserProfile2 profile = PlayeApp.instance.getProfile();				
					if (profile == null)
					{
						PlayeApp.instance.showToast(R.string.STR_USER_ABNORMAL);
						return false;
					}
					
					// Without SMS verification, the method with id 1 is removed from the list.
					if (profile.isSmsVerified == false && paymentMethods != null)
					{
						for (int i = paymentMethods.size() - 1; i >= 0; --i)
						{
							PaymentMethod pm = paymentMethods.get(i);
							
							if (pm.id == 1)
							{
								paymentMethods.remove(i);
								break;
							}
								
						}
					}					
					
					if (paymentMethods != null)
					{
						// The wallet method (id 24) is shown in its own panel, not in the
						// selectable list. A list without it ends with a wallet error.
						for (int i = paymentMethods.size() - 1; i >= 0; --i)
						{
							PaymentMethod pm = paymentMethods.get(i);
							
							// the wallet is kept apart from the selectable methods
							if (pm.id == 24)
							{
								paymentMethods.remove(i);
								walletOption = pm;
								break;
							}
								
						}
					}
					
					if (walletOption == null)
					{
						PlayeApp.instance.hideProgress();
						PlayeApp.instance.showToast(R.string.STR_REGEDIT_WALLET_FAIL);
						return false;
					}
				
					// The new list holds new objects, so the previous selection is carried over by
					// matching ids.
					if (paymentAdapter != null)
					{
						PaymentMethod payMethod = paymentAdapter.getSelectedItem();
						
						if (payMethod != null)
						{
							for (int i = 0; i < paymentMethods.size(); ++i)
							{
								PaymentMethod pm = paymentMethods.get(i);
								if (pm.id == payMethod.id)
								{
									pm.selected = true;
									paymentAdapter.setSelectedItem(pm);
									break;
								}
							}
						}
					}					
			
					showPaymentMethods(paymentMethods);
					// Only the second of the two paired replies refreshes the amounts and reserves
					// stock; the first only increments the count.
					if (walletQueryCount == 1)
					{
						refreshAmounts(true);
						bindSearchButton();
					}
					else
					{						
						walletQueryCount++;
					}
				}
			}
			else
			{
				if (obj != null && obj instanceof String)
					PlayeApp.instance.showToast((String)obj);
				
				PlayeApp.instance.hideProgress();
			}
		}
		else if (iMsgId == 1104)
		{
			// payment request result
			if (iMsgValue == 0)
			{
				PlayeApp.instance.hideProgress();
				
				// A failure message from the server closes the screen after it is shown.
				if (obj != null && obj instanceof String)
				{
					PlayeApp.instance.showToast((String)obj);		
					finish();
				}
				
				// With no usable order or service the screen steps back; otherwise the pending
				// action runs.
				if (orderResult == null || orderResult.orderId == null || orderResult.orderId.length()<= 0 || playeService == null)
				{
					this.showOtherDeviceLoginDialog();
					stepBack();					
				}
				else
					performPendingAction();
				
				awaitingPayment = false;
			}
			else
			{
				if (!(obj instanceof OrderResult))
				{
					PlayeApp.instance.hideProgress();
					awaitingPayment = false;
					return false;
				}
				
				// A successful place reply: the order is kept and, if anything is payable, the
				// place-order request goes out.
				orderResult = (OrderResult)obj;

				// The total is read back from the payment panel text, so that text must hold a
				// plain number such as "25.00".
				double totalPrice = Double.parseDouble(totalPurchaseView.getText().toString());

				if(totalPrice > 0) {
					switchTheme(0);
				}

				if (orderResult == null)
				{
					PlayeApp.instance.hideProgress();
					PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
					awaitingPayment = false;
					return false;
				}
				
				// No pay URL on a free pick-up order means it is already complete: item info is
				// refreshed, analytics recorded, virtual products dropped, the order confirmed and
				// the tips screen opened.
				if (orderResult.payUrl == null || orderResult.payUrl.length() < 1)
				{
					PlayeApp.instance.hideProgress();
					
					if (freeAmountPaid == true && pickUpBox.isChecked() == true)
					{
						if (playeService != null)
						{
							Cart order = PlayeApp.instance.getPaymentSession();
							
							if (order != null && order.items != null && order.items.size() != 0)
							{
								for (int i = 0; i < order.items.size(); ++i)
								{
									ProductDetailData productData = order.items.get(i);
									if (productData.productDetail != null)
									{
										playeService.getProductInfo("" + productData.productDetail.entity_id);
									}
								}
							}
						}
						
						AnalyticsTracker.trackPurchaseAll(cartSnapshot);
						AnalyticsTracker.trackCompleteCheckout(cartSnapshot, AnalyticsTracker.DeliveryType.SELF_COLLECT);

						for (int i = PlayeApp.instance.getProductDetails().size() - 1; i >= 0; --i)
						{
							ProductDetailData productData = (ProductDetailData) PlayeApp.instance.getProductDetails().get(i);
							if (productData.productDetail.type_id.equals("virtual"))
							{
								PlayeApp.instance.getProductDetails().remove(i);
							}
						}
							
						updateNotifyBadge();
						Intent intent = new Intent(this, DigitaltransTipsActivity.class);
						startActivity(intent);
						finish();
						return false;
					}
				}
			}
		}
		else if (iMsgId == 1109)
		{
			PlayeApp.instance.hideProgress();
			
			// Success on the payment panel steps back; a failure shows the server's message.
			if (iMsgValue == 1)
			{
				if (stepViews != null && currentStep == stepViews.size() - 1)
				{
					this.showOtherDeviceLoginDialog();
					stepBack();
				}
			}
			else if (obj != null && obj instanceof String)
			{
				PlayeApp.instance.showToast((String)obj);	
			}
		}
		else if (iMsgId == 1105)
		{
			// payment confirm result
			if (iMsgValue == 200)
			{
				// A payment-confirm reply of 200 places the order with the chosen method.
				if (playeService == null)
				{
					PlayeApp.instance.hideProgress();
					return false;
				}
				
				PaymentMethod payMethod = null;
				
				// A method must be selected unless the whole total comes from the wallet, or the
				// order is a free pick-up.
				if ((freeAmountPaid == false || pickUpBox.isChecked() == false) && payMode != 1)
				{
					if (paymentAdapter == null)
					{
						PlayeApp.instance.hideProgress();
						PlayeApp.instance.showToast(R.string.STR_SELECT_PAYMENT);
						return false;
					}
					
					payMethod = paymentAdapter.getSelectedItem();
					
					if (payMethod == null)
					{
						PlayeApp.instance.hideProgress();
						PlayeApp.instance.showToast(R.string.STR_SELECT_PAYMENT);
						return false;
					}
				}
				
				boolean state = false;
				
				if (digitalOnly == false)
				{						
		        	if (pickUpBox.isChecked() == true)
			        {
						WareHouseInfo wareHouseInfo = shopAdapter.getSelectedInfo();
						if (wareHouseInfo == null)
						{
							PlayeApp.instance.hideProgress();
							PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
							return false;
						}
		            
	        			switch(payMode)
	        			{
	        			default:
	        				break;
	        			}
	        		}
		        	else
		        	{
		        		Address address = addressAdapter.getSelectedAddress(); 
						if (address == null)
						{
							PlayeApp.instance.hideProgress();
							PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
							return false;
						}
						
	        			switch(payMode)
	        			{
	        			default:
	        				break;
	        			}
		        	}
				}
				else
				{			
					WAREHOUSE warehosueInfo = new WAREHOUSE();
					warehosueInfo.setID("32");	// it's for digital item purchase
					
					// Mode 0 passes the chosen method with flag 1, mode 1 passes the wallet option
					// with flag 0, and mode 2 passes the chosen method with flag 0.
					switch (payMode)
		        	{
		        	case 0:
		        		state = playeService.placeOrder(warehosueInfo, "gamificshipping_storepickup", payMethod, String.valueOf(longtitude), String.valueOf(latiude), 1);
		        		break;
		        		
		        	case 1:
		        		state = playeService.placeOrder(warehosueInfo, "gamificshipping_storepickup", walletOption, String.valueOf(longtitude), String.valueOf(latiude), 0);
		        		break;
		        		
		        	case 2:
		        		state = playeService.placeOrder(warehosueInfo, "gamificshipping_storepickup", payMethod, String.valueOf(longtitude), String.valueOf(latiude), 0);
		        		break;
		        	}
				}
				
				if (state == false)
				{
					PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
				}
				else
				{
					// awaitingPayment lets onResume check the outcome once an outside payment page
					// returns.
					awaitingPayment = true;
					PlayeApp.instance.showProgress(this);
				}
			}
			else if (iMsgValue == 205)
			{
				PlayeApp.instance.hideProgress();
				if (obj != null && obj instanceof String)
				{
					PlayeApp.instance.showToast((String)obj);	
				}
			}
			else
			{
				PlayeApp.instance.hideProgress();
				if (obj != null && obj instanceof String)
				{
					PlayeApp.instance.showToast((String)obj);	
				}
			}
		}
		else if (iMsgId == 1107)
		{
			// warehouse list result
			PlayeApp.instance.hideProgress();
			
			// The stores get distances, are sorted with WareHouseDistanceComparator, then fill the
			// list and map before the step advances. An empty list stays on this step with a
			// toast.
			if (iMsgValue == 1)
			{
				if (obj instanceof ArrayList)
				{
					ArrayList<WareHouseInfo> warehouseInfos = (ArrayList<WareHouseInfo>)obj;
					
					if (warehouseInfos.size() < 1)
					{
						PlayeApp.instance.showToast(R.string.STR_NO_WAREHOUSE);
						return true;
					}				
					
					computeShopDistances(warehouseInfos);
					Collections.sort(warehouseInfos, new WareHouseDistanceComparator());
					showShops(warehouseInfos);
					updateMapMarkers(warehouseInfos);
					advanceStep();
				}
			}
			else if (obj != null && obj instanceof String)
			{
				PlayeApp.instance.showToast((String)obj);
			}
		}
		else if (iMsgId == 23000)
		{
			// The reply counts only if obj matches the current pay URL, ignoring case. 0 opens the
			// user-info page with the profile phone, and 2 means no network.
			if (orderResult == null || orderResult.payUrl == null || obj == null)
			{
				return false;
			}
			else if (obj.toString().equalsIgnoreCase(orderResult.payUrl) == false)
			{
				return false;
			}
			
			PlayeApp.instance.hideProgress();
			
			if (iMsgValue == 0)
			{
				UserProfile2 profile = PlayeApp.instance.getProfile();
				if (profile == null)
				{
					PlayeApp.instance.showToast(R.string.STR_USER_ABNORMAL);
					return false;
				}
				
				PlayeApp.instance.setZipayNumber(profile.phoneNumber);
    			openUserInfoPage(orderResult.payUrl, profile.phoneNumber);
			}
			else if (iMsgValue == 2)
			{
				PlayeApp.instance.showToast(R.string.STR_NO_NETWORK);
			}			
			else
			{
				PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
			}
		}
		else if (iMsgId == 23001)
		{
			// Same matching as above. On 0 the customer id is saved and the pay page opens with it
			// appended.
			if (orderResult == null || orderResult.payUrl == null || obj == null)
			{
				return false;
			}
			else if (obj.toString().equalsIgnoreCase(orderResult.payUrl) == false)
			{
				return false;
			}
			
			PlayeApp.instance.hideProgress();
			
			if (iMsgValue == 0)
			{
				UserProfile2 profile = PlayeApp.instance.getProfile();
				if (profile == null)
				{
					PlayeApp.instance.showToast(R.string.STR_USER_ABNORMAL);
					return false;
				}
				
				PlayeApp.instance.saveClientId(profile.customerId, false);
    			openPayPageWithCid(orderResult.payUrl, profile.customerId);
			}
			else if (iMsgValue == 2)
			{
				PlayeApp.instance.showToast(R.string.STR_NO_NETWORK);
			}			
			else
			{
				PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
			}
		}
		else if (iMsgId == 1303)
		{
			// referral bonus apply result
			if (iMsgValue == 1)
			{
				// Each successful apply flips bonusState. On failure the server text is shown, or
				// a default message when there is none.
				if (bonusState == 0)
					bonusState = 1;
				else
					bonusState = 0;
			}
			else if (obj != null)
				PlayeApp.instance.showToast(obj.toString());
			else
				PlayeApp.instance.showToast(R.string.STR_FAIL_APPLY_BONUS);
		}
		else if (iMsgId == 1302)
		{
			// referral balance query result
			if (iMsgValue == 1 && obj != null)
			{
				HashMap<String, String> infoData = (HashMap<String, String>)obj;
				
				if (infoData.containsKey("balance"))
					String.format(getString(R.string.STR_REFERRAL_BONUS_BALANCE).toString(), infoData.get("balance"));			
			}
		}
		else if (iMsgId == 1400)
		{
			// wallet balance result
			if (iMsgValue == 0)
			{
				try {
					// The balance reply is JSON. With code 1 the balance is rounded to cents:
					// "7.129" gives 712.9, rounds to 713, and ends as 7.13. A missing balance
					// gives 0.
					JSONObject jsonobject = new JSONObject(obj.toString());
			
					if (PlayeService.optInt(jsonobject, "code", 0) == 1)
					{
						String balance = PlayeService.optString(jsonobject, "balance");
						walletBalance = balance == null ? 0 : Math.round(PlayeUtils.parseFloatSafe(balance) * 100) / 100f;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					PlayeApp.instance.showToast(R.string.STR_QUERY_WALLET_BALANCE_FAIL);
				}
			}
			else
			{
				PlayeApp.instance.showToast(R.string.STR_QUERY_WALLET_BALANCE_FAIL);
			}
			
			if (walletQueryCount == 1)
			{
				// the payment methods came first: as on their answer, the codes are reserved before the payment step
				refreshAmounts(true);	
				bindSearchButton();
				walletQueryCount = 0;
			}
			else
			{
				walletQueryCount++;
			}
		}
		else if (iMsgId == 1110)
		{
			// pay url result
			awaitingPayment = false;

			// Reads the stored pay-URL JSON. Code 1 with a URL opens the pay page, or for method
			// 26 resolves the app link through 1114. Code 1 with no URL means nothing is left to
			// pay and the checkout finishes. Any other code shows its description.
			if (PlayeApp.instance.payUrlResult != null)
			{
				try {
					JSONObject jsonobject = new JSONObject(PlayeApp.instance.payUrlResult);
					int code = PlayeService.optInt(jsonobject, "code", 0);
					PlayeService.optString(jsonobject, "status");
					String description = PlayeService.optString(jsonobject, "description");
					String url = PlayeService.optString(jsonobject, "url");

					PlayeUtils.logError("pay url:" + PlayeApp.instance.payUrlResult);
					// Clearing the stored result right after reading it keeps a later onResume
					// from processing it again.
					PlayeApp.instance.payUrlResult = null;
			
					if (code == 1)
					{
						if (url != null && url.length() > 0)
						{
							if (orderResult != null && orderResult.paymentMethod != null && orderResult.paymentMethod.id == 26)
							{
								if (playeService != null)
								{
									awaitingPayment = true;
									playeService.sendIdMessage(url, 1114);
								}
								return true;
							}
							
							PlayeApp.instance.hideProgress();
							
							Intent intent = new Intent(this, MakePay.class);
							intent.putExtra("url", url);
							intent.putExtra("bgColor", getResources().getColor(R.color.COLOR_BKG_NEW));
							intent.putExtra("newTitle", 1);
							intent.putExtra("resId", R.layout.playe_cart_checkout_pay_title);
							startActivity(intent);
							
							return true;
						}
						else
						{
							PlayeApp.instance.hideProgress();
							finishCheckout();
							return true;
						}
						
					}
					else
					{
						PlayeApp.instance.showToast(description);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					PlayeApp.instance.showToast(R.string.STR_PAY_FAIL);
				}
				
				PlayeApp.instance.hideProgress();
				if (playeService != null && orderResult != null)
					performPendingAction();			
			}
			else
			{
				PlayeApp.instance.hideProgress();
				PlayeApp.instance.showToast(R.string.STR_PAY_FAIL);
				awaitingPayment = false;
				
				// With no stored result, a pending status goes out as message 1, which sends the
				// cancel URL for the order.
				Message msg = new Message();
		    	msg.what = 1;
		    	msg.arg1 = PayHelper.STATE_PENDING;
				uiHandler.sendMessageDelayed(msg, 100);
			}
		}
		else if (iMsgId == 23001)
		{
			if (obj == null)
			{
				return false;
			}
			
			int code = ((Integer)obj).intValue();
			
			if (code == 1)
			{
				if (iMsgValue == 2)
				{
					PlayeApp.instance.hideProgress();
					PlayeApp.instance.showToast(R.string.STR_NO_NETWORK);
				}
				else if (iMsgValue != 0)
				{
					PlayeApp.instance.hideProgress();
					PlayeApp.instance.showToast(R.string.STR_QUERY_WALLET_BALANCE_FAIL);
				}
			}
		}
		else if (iMsgId == 1111)
		{
			// wallet payment result
			if (obj == null)
			{
				PlayeApp.instance.hideProgress();
				PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
				return false;
			}
			
			// Wallet payment reply. Code 1 means the password was accepted, and payment methods
			// are fetched again with progress still showing. Code 2 shows the wrong-password
			// message, code 3 the amount message, and anything else a general payment error.
			String resultString = obj.toString();
			try {
				JSONObject jsonobject = new JSONObject(resultString);
				int code = PlayeService.optInt(jsonobject, "code", 0);
				PlayeService.optString(jsonobject, "status");
				PlayeService.optString(jsonobject, "description");
				
				if (code == 1)
				{
					if (playeService.fetchPaymentMethods() == false)
					{
						PlayeApp.instance.hideProgress();
						PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
					}
					return false;
				}
				
				if (code == 2)
					PlayeApp.instance.showToast(R.string.STR_PASSWORD_ERROR);
				else if (code == 3)
					PlayeApp.instance.showToast(R.string.STR_AMOUNT_NOT_ENGOU);
				else
					PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
			} catch (JSONException e) {
				e.printStackTrace();
				PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
			}
			PlayeApp.instance.hideProgress();
		}
		else if (iMsgId == 1112)
		{
			// order status result
			if (obj == null)
			{
				return false;
			}
			OrderResult result = (OrderResult)obj;

			// Value 2 and unknown values go to handleOrderResult. Value 0 finishes the checkout
			// when orderResult.status is 2 and otherwise cancels the order, leaving progress
			// showing for the cancel reply.
			if (iMsgValue == 2)
			{
				handleOrderResult(result);
			}
			else if (iMsgValue == 0)
			{
				boolean hideMessage = true;

				if (orderResult.status == 2)
				{
					finishCheckout();
				}
				else if (playeService != null)
				{
					playeService.cancelOrder(orderResult.orderId);
					hideMessage = false;
				}
				
				if (hideMessage == true)
				{
					PlayeApp.instance.hideProgress();
				}
			}
			else
			{				
				handleOrderResult(result);
			}
		}
		else if (iMsgId == 1114)
		{
			// DBS payment result
			PlayeApp.instance.hideProgress();
			// A non-empty link opens the external wallet activity by explicit component. If the
			// link is missing or empty, or the launch throws, the value becomes 3 so the general
			// payment error shows.
			if (iMsgValue == 0)
			{
				if (obj != null)		// It's the movement to DBS Pay activity
				{
					String schemeString = obj.toString();

					if (schemeString.length() > 0) {
						try {
							Uri uri = Uri.parse(schemeString);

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

				}

				iMsgValue = 3;

			}

			// If the payment panel is showing, the screen steps back one panel before the error
			// toast.
			if (stepViews != null && currentStep == stepViews.size() - 1)
			{
				this.showOtherDeviceLoginDialog();
				stepBack();
			}

			if (iMsgValue == 2)
			{
				PlayeApp.instance.showToast(R.string.STR_NO_NETWORK);
			}			
			else
			{				
				PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
			}
		}
		else if (iMsgId == 1118)
		{
			PlayeApp.instance.hideProgress();
			if (iMsgValue != 0)
			{
				PlayeApp.instance.showToast(R.string.STR_GET_SHIPPING_FEE_FAIL);
			}
		}
		else if (iMsgId == 1117)
		{
			// 200 sets flat-rate shipping for the selected address, and the result of that call is
			// returned as the handled flag.
			if (iMsgValue == 200)
			{
				return confirmFlatRateShipping();
			}
			PlayeApp.instance.showToast(R.string.STR_GET_SHIPPING_FEE_FAIL);
		}
		else if (iMsgId == 1100)
		{
			// checkout request result
			CheckoutSession.getInstance().onRequestResult(iMsgId, iMsgValue, obj);
			// Cart-sync reply from startup: the session helper is updated and the loading image
			// hidden. 200 refreshes the summary. Any other code goes back to the cart, with
			// 999999999 showing the network message.
			showLoading(false);
			
			if (iMsgValue == 200)
			{
				refreshCheckoutSummary();
			}
			else
			{
				PlayeApp.instance.hideProgress();
				this.startActivity(new Intent(this, CartActivity.class));
				
				if (iMsgValue == 999999999)
					PlayeApp.instance.showToast(R.string.STR_NETWORK_ABNORMAL);
				else
					PlayeApp.instance.showToast(R.string.STR_SHOP_ADDRESS_FAIL);
				
				finish();
			}
			
			// While on step 1, this reply also counts as the shipping result and advances the step
			// on 200.
			if (currentStep == 1)
			{				
				if (iMsgValue != 200)
				{
					PlayeApp.instance.hideProgress();
					PlayeApp.instance.showToast(R.string.STR_GET_SHIPPING_FEE_FAIL);
				}
				else
				{
					PlayeApp.instance.hideProgress();
					advanceStep();
				}
			}
		}
		else if (iMsgId == 1121)
		{
			// exchange rate result
			PlayeApp.instance.hideProgress();
			// The exchange-rate reply opens the confirm dialog with code 2 and the converted
			// amount. Confirming continues according to payMode.
			if (obj == null || !(obj instanceof ExchangeRate))
				return true;
			
			ExchangeRate linker = (ExchangeRate)obj;
			showPasswordDialog(String.format(getText(R.string.STR_RATE_TIPS).toString(), linker.amount), obj, 2);
		}
		
		return false;	
	}

	//Post Reserve
	public void bindSearchButton()
	{
		// Sends a stock reservation with each cartSnapshot item's SKU and quantity, a fixed id and
		// the customer id. On a 200 reply with status "Success" the payment panel is shown;
		// otherwise the returned product codes are reported out of stock. The products list is
		// emptied after either 200 outcome.
		UserProfile2 profile = PlayeApp.instance.getProfile();

		for(int count=0; count < cartSnapshot.items.size(); count++)
			products.add(new Product(cartSnapshot.items.get(count).productDetail.getSku(), cartSnapshot.items.get(count).iNum));

		// Integer.parseInt throws NumberFormatException if customerId is not a plain number.
		Call<ReserveResponse> call = ApiClient.getInstance().reserveApi.postRawJson(
				new ReserveRequest(36683,
								products, Integer.parseInt(profile.customerId)));

		PlayeUtils.logError("---Request---");
		PlayeUtils.logError("Url : /api/Warehouses/Reserve");

		for(int count=0; count < cartSnapshot.items.size(); count++)
		{
			PlayeUtils.logError("SKU ["+count+"]: " +cartSnapshot.items.get(count).productDetail.getSku());
			PlayeUtils.logError("Quantity ["+count+"]: " +cartSnapshot.items.get(count).iNum);
		}
		PlayeUtils.logError("Merchant ID : 36683");

		call.enqueue(new Callback<ReserveResponse>() {
			@Override
			public void onResponse(Call<ReserveResponse> call, Response<ReserveResponse> response) {
				int code = response.code();
				ReserveResponse reserveResponse = response.body();

				PlayeUtils.logError("---Respond---");
				PlayeUtils.logError("Url : /api/Warehouses/Reserve");
				PlayeUtils.logError("Code : " + code);

				if (code == 200) {

					for(int count=0; count < reserveResponse.getDataList().size(); count++)
					{
						PlayeUtils.logError("Products Code ["+count+"]: " +((DataList) reserveResponse.getDataList().get(count)).getProductCode());
						PlayeUtils.logError("Quantity ["+count+"]: " +((DataList) reserveResponse.getDataList().get(count)).getQuantity());
					}
					PlayeUtils.logError("Message : "+ reserveResponse.getControlMessage());
					PlayeUtils.logError("Status : "+ reserveResponse.getControlStatus());

					if(reserveResponse.getControlStatus().equals("Success")){

						advanceStep();
						products.clear();
					}else{
						// Example: returned codes A1 and B2 give the toast "A1, B2, Out of Stock".
						String outOfStockCodes = "";

						for(int count=0; count < reserveResponse.getDataList().size(); count++)
						{
							outOfStockCodes += ((DataList) reserveResponse.getDataList().get(count)).getProductCode() + ", ";
						}
						PlayeApp.instance.showToast(outOfStockCodes + "Out of Stock");
						products.clear();
					}
				}
			}

			@Override
			public void onFailure(Call<ReserveResponse> call, Throwable t) {

			}
		});
	}

	/**
	 * A cancelled or successful PayHelper state shows the query message and finishes the checkout.
	 * Any other state cancels the order.
	 */
	private void handleOrderResult(OrderResult result)
	{
		if (result.resultState == PayHelper.STATE_CANCELLED || result.resultState == PayHelper.STATE_SUCCESS)
		{
			PlayeApp.instance.hideProgress();
			PlayeApp.instance.showToast(R.string.STR_QUERY_FAIL);
			finishCheckout();
		}	
		else
		{
			if (playeService != null)
            {
				playeService.cancelOrder(result.orderId);
            }
		}
	}
	
	/**
	 * Sets flat-rate shipping for the selected address, or shows a toast when there is no address
	 * or none is selected. It returns true in every case.
	 */
	private boolean confirmFlatRateShipping()
	{
		if (addressAdapter == null || addressAdapter.hasNoAddresses() == true)
			PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
		else
		{
			Address address = addressAdapter.getSelectedAddress();
			
			if (address == null)
				PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
			else if (playeService != null)
			{
				if (playeService.setShippingMethod("flatrate_flatrate", address) == true)
				{
					PlayeApp.instance.showProgress(this);
				}
				else
				{
					PlayeApp.instance.showToast(R.string.STR_GET_SHIPPING_FEE_FAIL);
				}
			}
		}
				
		return true;
	}

	/**
	 * Fills the payment panel from the session. The currency falls back to the app symbol when it
	 * is missing or "none". The other amount is the whole total when all is true, and otherwise
	 * the total minus the typed wallet amount, for example 25.00 minus 10 gives 15.00.
	 */
	private void refreshAmounts(boolean all)
	{
		PlayeApp.instance.hideProgress();
		
		Cart order = PlayeApp.instance.getPaymentSession();
		if(order != null)
		{
			String currencyUnit = order.currency;
			
			if (currencyUnit == null || currencyUnit.equalsIgnoreCase("none") == true)
			{
				currencyUnit = PlayeApp.instance.getCurrencySymbol();
			}
		
			
			currencyView.setText(currencyUnit + " ");
			totalSymbolView.setText(currencyUnit + " ");
			totalPurchaseView.setText(moneyFormat.format(totalPayable));		
	
			float otherAmount = 0;
			String availableLabel = getText(R.string.STR_AVAILABLE).toString();
			
			if (all == true)
			{
				otherAmount = totalPayable - 0.0f;
				otherAmountView.setText(currencyUnit + " " + moneyFormat.format(otherAmount));
			}
			else
			{
				float curAmount = PlayeUtils.parseFloatSafe(amountEdit.getText().toString());
				otherAmount = totalPayable - curAmount;
				otherAmountView.setText(currencyUnit + " " + moneyFormat.format(otherAmount));
			}
			
			walletLeftView.setText(currencyUnit + moneyFormat.format(walletBalance));
		}
	}

	/**
	 * Example: with userId "+6512" and a URL ".../payapi/netipay/index.aspx?username=old&x=1", the
	 * plus is dropped, every "old" in the URL becomes "6512", and the page becomes userinfo.aspx.
	 */
	private void openUserInfoPage(String url, String userId)
	{
		userId = userId.replace("+", "");
		int idxCid = url.indexOf("username=");

		String clientStr = url.substring(idxCid + "username=".length());

		int idxClientEnd = clientStr.indexOf("&");
		clientStr = clientStr.substring(0, idxClientEnd);

		url = url.replace(clientStr, userId);
		url = url.replace("payapi/netipay/index.aspx", "payapi/netipay/userinfo.aspx");
		Intent intent = new Intent(this, MakePay.class);
		intent.putExtra("url", url);
		this.startActivity(intent);
	}
	
	/**
	 * Appends the customer id to the pay URL and also passes it to MakePay as its own extra.
	 */
	private void openPayPageWithCid(String url, String paycid)
	{		
		url = url + "&cid=" + paycid;
		Intent intent = new Intent(this, MakePay.class);
		intent.putExtra("url", url);
		intent.putExtra("cid", paycid);
		this.startActivity(intent);
	}

	/**
	 * Reuses one PopupDialog, and its result code decides what confirm does: 1 checks the wallet
	 * password, 2 continues after the rate prompt, and any other code deletes the Address stored
	 * as the tag. Code 1 shows an input field; other codes show msg without one.
	 */
	private void showPasswordDialog(String msg, Object object, int iCode)
	{
		if (passwordDialog == null)
		{
			passwordDialog = new PopupDialog(this);
			passwordDialog.setIconRes(0);
			passwordDialog.setTitleVisible(true);
			passwordDialog.setConfirmListener(new PopupDialog.ConfirmListener() {
				@Override
				public boolean onConfirm(boolean sOK)
				{
					if (sOK == true)
					{
						int code = passwordDialog.getResultCode();
						
						if (code == 1)
						{
							// An empty password shows a toast and returns false instead of true.
							if (passwordDialog.getInput().trim().length() < 1)
							{
								PlayeApp.instance.showToast(R.string.STR_INPUT_PASSWORD);
								return false;
							}
							
							UserProfile2 profile = PlayeApp.instance.getProfile();
							if (profile == null)
							{
								PlayeApp.instance.showToast(R.string.STR_USER_ABNORMAL);
								return false;
							}
							
							String pw = passwordDialog.getInput();	
							
							if (pw == null)
								return false;
			
							String amount = amountEdit.getText().toString();
							
							// The typed wallet amount is sent with the password, and the 1111
							// reply decides what happens next.
							if (playeService.verifyWalletPassword(profile.customerId, pw, amount) == true)
							{
								PlayeApp.instance.showProgress(DigitalCheckOutActivity.this);
							}
							else
							{
								PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
							}
							
						}
						else if (code == 2)
						{
							// After the rate prompt, nothing-from-wallet goes to fetching payment
							// methods, and the other modes ask for the password.
							if (payMode == 2)
							{
								if (playeService.fetchPaymentMethods() == true)
									PlayeApp.instance.showProgress(DigitalCheckOutActivity.this);
								else
									PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
							}
							else
								showPasswordDialog(null, null, 1);
						}
						else
						{
							// Deletion only runs when the tag is an Address; the 1002 reply then
							// updates the list.
							if (playeService != null)
							{		
								if (passwordDialog.getTag() instanceof Address)
								{
									if (playeService.removeAddress((Address)passwordDialog.getTag()) == true)
									{
										PlayeApp.instance.showProgress(DigitalCheckOutActivity.this);
									}
									else
										PlayeApp.instance.showToast(R.string.STR_DELETE_FAIL);
								}
							}
						}
					}
					
					return true;
				}
			});
		}
		
		// The code and tag are set on each call, so the shared dialog always acts on the latest
		// request.
		passwordDialog.setResultCode(iCode);
		
		if (iCode == 1)
		{
			passwordDialog.setTag(object);
			passwordDialog.setButtonLabels(R.string.STR_OK, R.string.STR_CANCEL_CAP);
			passwordDialog.setTitleRes(R.string.STR_PASSWORD);
			passwordDialog.setMessageRes(R.string.STR_ENTER_PASSWORD);
			passwordDialog.setInputVisible(true);
		}
		else
		{
			passwordDialog.setTag(object);
			passwordDialog.setButtonLabels(R.string.STR_OK, R.string.STR_CANCEL_CAP);
			passwordDialog.setTitleRes(R.string.STR_CHECKOUT);
			passwordDialog.setMessage(msg);
			passwordDialog.setInputVisible(false);
		}
		
		passwordDialog.show();
	}

	private TextView deliveryTipView;
	private PaymentAdapter paymentAdapter;
	private View customerView;

	/**
	 * Two fixed decimals for every money text, for example 3.5 becomes "3.50".
	 */
	private DecimalFormat moneyFormat = new DecimalFormat("0.00");
	
	/**
	 * Builds the summary footer (promo entry, amounts, delivery method, confirm button) and
	 * header, and attaches them to the summary list.
	 */
	private void setupFooterViews()
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		View summaryFooter = inflater.inflate(R.layout.playe_cart_checkout3_footer_digital, null);
		checkoutListView.setFooterDividersEnabled(true);
		checkoutListView.addFooterView(summaryFooter);
		
		promoEdit = (EditText)summaryFooter.findViewById(R.id.etPromo);	// promotion code
		promoButton = (Button)summaryFooter.findViewById(R.id.btnPromoApplay);
		promoButton.setOnClickListener(this);
		promoTipsView = (TextView)summaryFooter.findViewById(R.id.tvPromoTips);
		
		subTotalView = (TextView)summaryFooter.findViewById(R.id.tvSubTotal);					// total item price
		promoCodeView = (TextView)summaryFooter.findViewById(R.id.tvPromoCode);				// promotion code discount
		shippingFeeView = (TextView)summaryFooter.findViewById(R.id.tvShippingFee);			// shipping fee
		totalView = (TextView)summaryFooter.findViewById(R.id.tvTotal);						// total need to pay
		deliveryView = (TextView)summaryFooter.findViewById(R.id.tvDelivery);					// shipping method
		confirmButton = (Button)summaryFooter.findViewById(R.id.btnConfirmNext);
		confirmButton.setOnClickListener(this);
		
		View summaryHeader = inflater.inflate(R.layout.playe_cart_checkout3_header, null);
		
		checkoutListView.addHeaderView(summaryHeader);
	}

	/**
	 * Rebuilds the summary from the payment session, and stores the session in cartSnapshot and
	 * its total in totalPayable. It returns early when there is no session.
	 */
	private void refreshCheckoutSummary()
	{
		cartSnapshot = PlayeApp.instance.getPaymentSession();
		if (cartSnapshot == null)
			return;
		
		String currencyUnit = cartSnapshot.currency;
		
		if (currencyUnit == null || currencyUnit.equalsIgnoreCase("none") == true)
		{
			currencyUnit = PlayeApp.instance.getCurrencySymbol();
		}

		// Excluded products are priced apart from the rest; only the others are listed as rows.
		ArrayList<ProductDetailData> excluded = new ArrayList<ProductDetailData>();
		ArrayList<ProductDetailData> items = new ArrayList<ProductDetailData>();

		if (cartSnapshot.items != null && cartSnapshot.items.size() > 0) {

			for (ProductDetailData data : cartSnapshot.items) {
				if (PlayeUtils.isExcludedProduct(data))
					excluded.add(data);
				else
					items.add(data);
			}
		}


		float pointSum = 0;
		String priceString;

		if(excluded != null) {
			for (ProductDetailData productDetailData : excluded) {
				priceString = productDetailData.productDetail.final_price;
				float unitPrice = PlayeUtils.parseFloatSafe(priceString);
				pointSum += (productDetailData.iNum * unitPrice);
			}
		}


		// Example: a subtotal of "50.00" with two excluded items at 5.00 gives pointSum 10. The
		// subtotal row shows 40.00, and the shipping row shows 10.00 instead of the session's
		// shipping fee.
		float excludedItemsPrice = PlayeUtils.parseFloatSafe(cartSnapshot.subTotal);
		excludedItemsPrice -= pointSum;

		String amountString = moneyFormat.format(excludedItemsPrice);
		subTotalView.setText(currencyUnit + amountString);


		if (pointSum < 0.001f) {
			float shippingFee = PlayeUtils.parseFloatSafe(cartSnapshot.shippingFee);
			amountString = moneyFormat.format(shippingFee);
		} else {
			amountString = moneyFormat.format(pointSum);
		}
		
		shippingFeeView.setText(currencyUnit + amountString);
		
		// A code already on the session locks the field and turns the button into remove, with
		// promoApplied set to 1.
		if (cartSnapshot.promoCode == null || cartSnapshot.promoCode.length() < 1)
		{
			promoEdit.setText("");			
			promoEdit.setEnabled(true);
			promoApplied = 0;
			promoButton.setText(R.string.STR_APPLAY);
		}
		else
		{
			promoEdit.setText(cartSnapshot.promoCode);
			promoEdit.setEnabled(false);
			promoApplied = 1;
			promoButton.setText(R.string.STR_REMOVE);
		}
		
		if (cartSnapshot.referralUse != null)
		{
			float amount = PlayeUtils.parseFloatSafe(cartSnapshot.referralUse);
			amountString = moneyFormat.format(amount);
			referralUseView.setText(currencyUnit + amountString);
		}
		else
		{
			referralUseView.setText(currencyUnit + "0.00");
		}
		
		if (cartSnapshot.referralTotal != null)
		{
			float amount = PlayeUtils.parseFloatSafe(cartSnapshot.referralTotal);
			amountString = moneyFormat.format(amount);
			amountString = String.format(getText(R.string.STR_TOTAL_REFERRAL_BONUS).toString(), currencyUnit + amountString);
			referralTotalView.setText(amountString);
		}
		else
		{
			amountString = String.format(getText(R.string.STR_TOTAL_REFERRAL_BONUS).toString(), currencyUnit + "0.00");
			referralTotalView.setText(amountString);
		}
		
		if (cartSnapshot.promoTips == null)
			cartSnapshot.promoTips = "";
		
		if (cartSnapshot.promoDiscount == null)
		{
			promoTipsView.setText("");			
			promoTipsView.setVisibility(View.GONE);			
			promoCodeView.setText(currencyUnit + "0.00");
		}
		else
		{
			float promoValue = PlayeUtils.parseFloatSafe(cartSnapshot.promoDiscount);
			
			if (promoValue < 0.001)
			{
				promoTipsView.setText("");
				promoTipsView.setVisibility(View.GONE);
				promoCodeView.setText(currencyUnit + "0.00");
			}
			else
			{
				amountString = moneyFormat.format(promoValue);
				promoTipsView.setText(cartSnapshot.promoTips);
				promoTipsView.setVisibility(View.VISIBLE);
				promoCodeView.setText(currencyUnit + amountString);
			}
		}
	
		// total amount
		float totalAmount = PlayeUtils.parseFloatSafe(cartSnapshot.total);

		// A total below 0.001 marks the order as free, which later lets pick-up orders skip method
		// selection.
		if (totalAmount < 0.001f) {
			freeAmountPaid = true;
		} else {
			freeAmountPaid = false;
		}

		totalPayable = totalAmount;
		amountString = moneyFormat.format(totalAmount);
		totalView.setText(currencyUnit + amountString);		
	
		// shipping method
		if (digitalOnly == false)
		{
			if (pickUpBox.isChecked())
				deliveryView.setText(getText(R.string.STR_PICK_UP_SELF).toString());
			else
				deliveryView.setText(getText(R.string.STR_DELIVER).toString());
		}
		else
		{
			deliveryView.setText(getText(R.string.STR_DIGITAL).toString());
		}
		
		// The adapter is created once with compact rows; later refreshes replace its items.
		if (checkoutAdapter == null && items != null)
		{
			checkoutAdapter = new CartItemAdapter(this, items, new CartItemAdapter.CartListener() {
				
				@Override
				public void onQuantityClicked(Button qtyButton)
				{
				
				}
				
				@Override
				public void onCartChanged()
				{
					
				}
				
				@Override
				public void requestImageDownload(MediaData data)
				{

				}
				
				@Override
				public Bitmap getCachedBitmap(String id)
				{
					return DigitalCheckOutActivity.this.getCachedBitmap(id);
				}
				
				@Override
				public void cacheBitmap(String id, Bitmap bitmap)
				{
					DigitalCheckOutActivity.this.cacheBitmap(id, bitmap);
				}
			}, false);
			checkoutAdapter.setCompactMode(true);
			checkoutListView.setAdapter(checkoutAdapter);		
		}
		else if (items != null)
		{
			checkoutAdapter.setItems(items);
		}
	}	
	
	/**
	 * Shows the selectable payment methods, creating the adapter once and replacing its items
	 * afterwards; a null list is ignored.
	 */
	private void showPaymentMethods(ArrayList<PaymentMethod> paymentMethods) 
	{
		if (paymentMethods == null)
			return;
		
		if (paymentAdapter == null)
		{
			paymentAdapter = new PaymentAdapter(this, paymentMethods);
			paymentListView.setAdapter(paymentAdapter);
			
		}
		else
		{
			paymentAdapter.setItems(paymentMethods);
		}
	}
	
	/**
	 * The country-code view's text, used as the phone prefix when saving an address.
	 */
	private String getCountryCode()
	{
		return countryCodeView.getText().toString();
	}
	
	/**
	 * location_x is read as the longitude and location_y as the latitude, and Double.parseDouble
	 * throws on non-numeric values. With locationResult 0 every distance is 0; since
	 * Collections.sort is stable, the server order is then kept.
	 */
	private void computeShopDistances(ArrayList<WareHouseInfo> shopList)
	{
		if (shopList == null)
			return;
		
		int count = shopList.size();
		int currentPos = 0;
		if (count > 0 && shopAdapter != null)
		{
			currentPos = shopAdapter.getSelectedPosition();
			if (currentPos >= count)
				currentPos = count - 1;
		}
		
		for (int i = 0; i < count; ++i)
		{
			WareHouseInfo info = shopList.get(i);
			if (info != null)
			{
				double lon = Double.parseDouble(info.location_x);
				double lat = Double.parseDouble(info.location_y);
				
				if (locationResult == 0)
					info.distance = 0;
				else
				{
					DistanceCalculator calculator = DistanceCalculator.getInstance();
					info.distance = calculator.distance(lat, lon, longtitude, latiude);
				}
			}
		}
	}
	
	/**
	 * Rebuilds markers and map bounds for a new store list. The info panel for the selected store
	 * is refreshed first, even when the map is not ready. The selected store gets the highlighted
	 * icon and becomes selectedMarker, and a selection past the end is clamped to the last store.
	 */
	private void updateMapMarkers(ArrayList<WareHouseInfo> shopList)
	{
		boundsBuilder = LatLngBounds.builder();
		shopMarkers = new ArrayList<Marker>();
		selectedMarker = null;

		// Needs shopAdapter and a selected store; showShops has already set up the adapter before
		// this is called.
		updateSelectedShopInfo();
		
		if (mapInstance == null)
		{
			return;
		}
		else
			mapInstance.clear();

		LatLng myLocation = new LatLng(latiude, longtitude);
		MarkerOptions options = new MarkerOptions().position(myLocation).
				icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_currentlocation)).
				title(getString(R.string.STR_YOU_ARE_HERE));
		mapInstance.addMarker(options);
		boundsBuilder.include(myLocation);

		if (shopList != null)
		{
			int count = shopList.size();
			int currentPos = 0;
			if (count > 0 && shopAdapter != null)
			{
				currentPos = shopAdapter.getSelectedPosition();
				if (currentPos >= count)
					currentPos = count - 1;
			}
			
			for (int i = 0; i < count; ++i)
			{
				WareHouseInfo info = shopList.get(i);
				if (info != null)
				{
					double lon = Double.parseDouble(info.location_x);
					double lat = Double.parseDouble(info.location_y);

					if (mapInstance != null)
					{
						LatLng curLocation = new LatLng(lat, lon);
						int iconId = R.drawable.icon_location_playe;
						if (i == currentPos)
							iconId = R.drawable.icon_location_selected;
						options = new MarkerOptions().position(curLocation).
								icon(BitmapDescriptorFactory.fromResource(iconId));
						Marker marker = mapInstance.addMarker(options);
						boundsBuilder.include(curLocation);
						shopMarkers.add(marker);

						if (i == currentPos)
							selectedMarker = marker;
					}
				}
			}
		}
	}

	/**
	 * Shows the selected store's name, street and formatted distance in the panel above the list
	 * and map.
	 */
	private void updateSelectedShopInfo()
	{
		WareHouseInfo shopInfo;
		if (shopAdapter != null)
		{
			shopInfo = shopAdapter.getSelectedInfo();

			TextView tvShopName = (TextView)findViewById(R.id.tvShopName);
			TextView tvShopAddress = (TextView)findViewById(R.id.tvShopAddress);
			Button btnShopDistance = (Button)findViewById(R.id.btnShopDistance);

			tvShopName.setText(shopInfo.label);
			btnShopDistance.setText(DistanceCalculator.formatDistance(shopInfo.distance));

			tvShopAddress.setText(shopInfo.street);
		}
	}
	
	
	/**
	 * With show false, the toggle and the store list are hidden and the map is left INVISIBLE.
	 * With show true, the toggle appears along with either the map, fitted to the bounds, or the
	 * list, and the icons and colours mark the active view.
	 */
	private void toggleMapList(boolean show)
	{
		int listViewVisibility = View.GONE;
		int mapViewVisibility = View.GONE;

		if (show == false)
		{
			viewToggleLayout.setVisibility(View.GONE);
			mapViewVisibility = View.INVISIBLE;
		}
		else
		{
			viewToggleLayout.setVisibility(View.VISIBLE);
			final int iconColor = ContextCompat.getColor(this, R.color.COLOR_NORMAL_TEXT);
			final int iconFocusedColor = ContextCompat.getColor(this, R.color.COLOR_NORMAL_TEXT_COLORFUL);
			
			if (showMapView)
			{
				mapLayout.setVisibility(View.VISIBLE);
				mapViewVisibility = View.VISIBLE;
				mapViewButton.setTextColor(iconFocusedColor);
				mapViewButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.icon_listview_h), null, null, null);
				listViewButton.setTextColor(iconColor);
				listViewButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.icon_mapview), null, null, null);
				
				if (mapInstance != null && boundsBuilder != null)
				{
					// INVISIBLE rather than GONE keeps the map laid out, which newLatLngBounds
					// with padding needs; the 20 is the padding in pixels.
					mapInstance.moveCamera(CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 20));  
				}
			}
			else
			{
				mapViewButton.setTextColor(iconColor);
				mapViewButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.icon_listview), null, null, null);
				listViewButton.setTextColor(iconFocusedColor);
				listViewButton.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(this, R.drawable.icon_mapview_h), null, null, null);
				
				listViewVisibility = View.VISIBLE;
				mapViewVisibility = View.INVISIBLE;
			}
		}

		shopListView.setVisibility(listViewVisibility);
		mapLayout.setVisibility(mapViewVisibility);
	}

	/**
	 * Selects a store from a list row or a marker tap: it updates the adapter and info panel, then
	 * moves the highlight from the old marker to the one at this position when that marker exists.
	 */
	private void selectShop(int position)
	{
		if (position < 0)
			return;

		if (shopAdapter != null)
		{
			shopAdapter.setSelectedPosition(position);
			shopAdapter.notifyDataSetChanged();
		}
		
		updateSelectedShopInfo();
		
		if (shopMarkers == null || position >= shopMarkers.size())
			return;
		
		Marker marker = shopMarkers.get(position);
		if (selectedMarker != null)
			selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_playe));
		selectedMarker = marker;
		selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_selected));
	}


}
