/*
 * Runs a four-step checkout screen: choose delivery or pickup, choose an address or store, review
 * the order summary with a promo code, then pay with a wallet amount and a payment method. The
 * step number in currentStep selects one of four views in stepViews, and goNext and goBack are the
 * only code that moves between them. Button taps go through onClick, which calls the service and
 * often waits. Service replies come back through msgCallback, keyed by message type, and usually
 * then advance the step or place the order. Static fields such as deliveryInfo, orderTotal and
 * paymentMode hold state that outlives one instance. Payment status from PayHelper, and returns to
 * the activity, are posted to payHandler, which retries every 100 ms until playeService exists.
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
import com.ralrevik.helper.DistanceCalculator;
import com.ralrevik.order.Cart;
import com.ralrevik.order.OrderResult;
import com.ralrevik.order.PaymentMethod;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own View.OnClickListener, so every button, checkbox and label that onCreate and
 * setupPromoFooter register with this goes through the single onClick switch on view id.
 */
public class CheckOutActivity extends BaseFrameActivity implements
		View.OnClickListener {

	/**
	 * Static and filled before the activity starts; onCreate finishes right away when it is null,
	 * and onResume returns early in that case. Its free-delivery tip text and same-day cutoff hour
	 * drive step 0.
	 */
	public static DeliveryInfoData deliveryInfo;

	/**
	 * Static, so it outlives a single activity instance. onClick sets it when a delivery option is
	 * tapped, and the store branches of onClick and the promo code call read it.
	 */
	private static boolean pickUpSelected = false;

	/**
	 * Static; 0 until a wallet balance reply (msgType 1400) arrives, then 1. While it is 0, the
	 * confirm button only marks walletQueryPending and waits. While it is 1, the confirm button
	 * sets the shipping method and moves on.
	 */
	private static int paymentMode = 0;

	/**
	 * Replaced in onCreate with the stores from the intent, minus the entry with id "27", sorted
	 * nearest first. Its indices match the shop adapter rows and the markers list, which is why
	 * selectShop can use one position for both.
	 */
	public static ArrayList<WAREHOUSE> warehouses = new ArrayList<WAREHOUSE>();

	/**
	 * Set from cart.total by refreshOrderSummary. It caps the wallet amount typed in useAmountEdit
	 * and is the reference for payChoice and the amount left to pay.
	 */
	private static float orderTotal = 0;

	/**
	 * Holds the value after "tid=" in the pay URL for payment method id 26, cut at the next "&";
	 * filled in the 1104 handler.
	 */
	public static String paymentTransactionId = null;

	/**
	 * 1 while the confirm button waits for the wallet balance reply; the 1400 handler then
	 * advances one step and resets it to 0.
	 */
	private static int walletQueryPending = 0;

	/**
	 * Index into stepViews, from 0 to 3; only goNext and goBack change it after onCreate.
	 */
	private int currentStep = 0;

	private AddressAdapter addressAdapter;

	private WarehouseAdapter shopAdapter;

	private PaymentAdapter paymentAdapter;

	private CartItemAdapter cartAdapter;

	private ArrayList<Address> addresses;

	private CheckBox pickUpCheck, deliverCheck, premiumCheck;

	/**
	 * The address loaded into the edit form; null means the OK button creates a new address
	 * instead of updating one. showAddressForm(false) clears it.
	 */
	private Address editingAddress = null;

	/**
	 * Taken from the intent; 0 makes computeDistances give every store distance 0, so sorting
	 * keeps the incoming order.
	 */
	private int locResult = 0;

	private double longitude = 0;

	private double latitude = 0;

	// map window related
	private LinearLayout mapParent;

	private LinearLayout mapView;

	private Button mapViewButton, listViewButton;

	private LinearLayout viewSwitchLayout;

	private GoogleMap googleMap;

	private LatLngBounds.Builder boundsBuilder;

	/**
	 * Store markers in the same order as the warehouses passed to refreshMarkers, so a marker's
	 * index is the store's list position. The "you are here" marker is not in this list.
	 */
	private ArrayList<Marker> markers;

	/**
	 * The marker currently drawn with the selected icon; selectShop switches it back to the normal
	 * icon before it highlights a new one.
	 */
	private Marker selectedMarker;

	/**
	 * Chooses what showMapView(true) displays: the map when true, the store list when false.
	 */
	private boolean showingMap = false;

	/**
	 * The four step layouts in order: delivery choice, address or store, summary, payment.
	 */
	private ArrayList<View> stepViews;

	private ImageView deliveryStepIcon, addressStepBar, addressStepIcon,
			summaryStepBar, summaryStepIcon, paymentStepBar, paymentStepIcon;

	private TextView deliveryLabel, paymentLabel, confirmLabel;

	private Button confirmNextButton, orderNowButton;

	private LinearLayout addressLayout, addAddressLayout;

	private LinearLayout editAddressLayout;

	private LinearLayout progressLayout;

	private View customerView;

	private TextView selectTipsLabel, countryLabel, countryCodeLabel,
			deliveryLabelText;

	private TextView subTotalLabel, shippingFeeLabel, totalLabel;

	private TextView leftAmountLabel, otherAmountLabel, currencyLabel;

	private TextView deliveryTipLabel;

	private ImageView loadingImage;

	private LinearLayout mainLayout;

	private AddressSwipeListView addressList;
	private ListView shopList;
	private ListView cartList;
	private ListView paymentList;
	private EditText firstNameEdit, lastNameEdit, address1Edit, cityEdit,
			postCodeEdit, mobileEdit;
	private Button addressOkButton;
	private CountryCodeAdapter addressFormHelper;

	// promo area
	private EditText promoEdit;

	private Button promoApplyButton;

	private TextView promoTipsLabel, promoCodeLabel;

	private TextView referralUseLabel, referralTotalLabel;

	private TextView totalPurchaseLabel;

	private EditText useAmountEdit;

	/**
	 * A single dialog reused for three jobs, picked by its result code: password entry (1),
	 * exchange-rate confirmation (2) and address deletion (0).
	 */
	private PopupDialog passwordDialog;

	/**
	 * The last code sent with applyCoupon; a 1102 reply is handled only when its code equals this
	 * value.
	 */
	private String promoCode;

	/**
	 * Sent as the action with applyCoupon and compared with the reply's action.
	 * refreshOrderSummary sets it to 1 when the cart already carries a promo code (the button then
	 * reads Remove) and to 0 otherwise.
	 */
	private int promoState = 0;

	/**
	 * Flipped between 0 and 1 each time a 1303 reply reports success.
	 */
	private int referralApplied = 0;

	/**
	 * The payment method with id 24, taken out of the list shown to the user. It is passed to
	 * placeOrder when payChoice is 1. It is not reset between replies, so an earlier value stays
	 * if a later list lacks id 24.
	 */
	private PaymentMethod walletMethod;
	/**
	 * Counts 1103 replies since it was last reset (on entering step 1 or 3, or on tapping
	 * confirm). The list is applied each time, but the step moves forward only on the second
	 * reply.
	 */
	private int walletCallCount = 0;

	/**
	 * Wallet balance rounded to cents by the 1400 handler; 0 until then, which makes any typed
	 * wallet amount above 0 get clamped back.
	 */
	private float walletBalance = 0;

	/**
	 * 2 means no wallet amount, 1 means the wallet amount equals the order total, 0 means the
	 * wallet pays part; set by the order-now button and read when the order is placed.
	 */
	private int payChoice;

	/**
	 * Formats prices with exactly two decimals, so 3.5 shows as "3.50" and 12 as "12.00".
	 */
	DecimalFormat priceFormat = new DecimalFormat("0.00");

	/**
	 * Copy of the cart taken just before completion clears it, kept for the analytics calls.
	 */
	private Cart orderInfo;

	/**
	 * The order returned by placeOrder (msgType 1104). Later status, cancel and pay-page steps all
	 * read its orderId, payUrl, paymentMethod and cancelUrl.
	 */
	private OrderResult payResult;

	private boolean digitalOnly = false;

	/**
	 * True from a successful placeOrder call until the payment outcome is handled. onResume uses
	 * it to decide whether to check the payment result when the user comes back from a pay page or
	 * another app.
	 */
	private boolean awaitingPayment = false;

	/**
	 * True when the summary total is below 0.001. With pickup, the confirm button then fetches
	 * payment methods directly, and no payment method is needed to place the order.
	 */
	private boolean walletFullyCovers = false;

	/**
	 * True only when the intent's store list held the entry with id "27"; delivery options are
	 * refused at step 0 without it.
	 */
	private boolean deliveryAvailable = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The custom title feature must be requested before the content view is set, which is why
		// requestWindowFeature comes before initDrawers, and setFeatureInt comes after.
		super.onCreate(savedInstanceState);
		// Progress control on title bar
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		super.initDrawers(R.layout.playe_cart_checkout);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.playe_nomal_title);
		this.setPageType(24);
		this.setTitleRes(R.string.STR_CHECKOUT);
		this.setBackClickListener(this);

		// Without deliveryInfo the tip text and same-day cutoff below cannot be read, so the
		// screen closes before any view is touched.
		if (deliveryInfo == null) {
			PlayeApp.instance.showToast(R.string.STR_FAIL_TO_GET_STORE);
			finish();
			return;
		}

		// These are instance fields, so they start at these values anyway. They are reset here
		// explicitly, while the static fields keep what an earlier instance left.
		awaitingPayment = false;
		referralApplied = 0;
		promoState = 0;

		LinearLayout titleLayout = (LinearLayout) this
				.findViewById(R.id.llCustomerTitleView);
		// The customer view is detached from the title row and the row is hidden, so this screen
		// shows only its own title bar.
		customerView = this.findViewById(R.id.customerView);
		if (titleLayout != null && customerView != null) {
			titleLayout.removeView(customerView);
		}
		titleLayout.setVisibility(View.GONE);

		// progress
		stepViews = new ArrayList<View>();
		stepViews.add(this.findViewById(R.id.lyCheckout1));
		stepViews.add(this.findViewById(R.id.lyCheckout2));
		stepViews.add(this.findViewById(R.id.lyCheckout3));
		stepViews.add(this.findViewById(R.id.lyCheckout4));

		progressLayout = (LinearLayout) this.findViewById(R.id.lyProgress);
		deliveryStepIcon = (ImageView) this.findViewById(R.id.imgvProgress1);
		addressStepBar = (ImageView) this.findViewById(R.id.imgvProgress2);
		addressStepIcon = (ImageView) this.findViewById(R.id.imgvProgress3);
		summaryStepBar = (ImageView) this.findViewById(R.id.imgvProgress4);
		summaryStepIcon = (ImageView) this.findViewById(R.id.imgvProgress5);
		paymentStepBar = (ImageView) this.findViewById(R.id.imgvProgress6);
		paymentStepIcon = (ImageView) this.findViewById(R.id.imgvProgress7);
		deliveryLabel = (TextView) this.findViewById(R.id.tvDelivity);
		paymentLabel = (TextView) this.findViewById(R.id.tvPaymentNew);
		confirmLabel = (TextView) this.findViewById(R.id.tvConfirm);

		// step 1
		deliverCheck = (CheckBox) this.findViewById(R.id.chDeliverAddress);
		deliverCheck.setOnClickListener(this);
		pickUpCheck = (CheckBox) this.findViewById(R.id.chPickUpSelf);
		pickUpCheck.setOnClickListener(this);
		pickUpCheck.setVisibility(View.GONE); // pick up option hidden
		deliveryTipLabel = (TextView) this.findViewById(R.id.tvDeliveryTip);
		deliveryTipLabel.setText(deliveryInfo.freeDeliveryTipDescription);

		premiumCheck = (CheckBox) this
				.findViewById(R.id.chDeliverAddressPremium);
		premiumCheck.setOnClickListener(this);
		premiumCheck.setText(String.format(
				getString(R.string.STR_PREMIUM_DELIVERY),
				deliveryInfo.getSameDayDeliveryTimeString()));

		// Same-day delivery stays selectable only before the cutoff hour. With a cutoff of 14, at
		// 15:00 the box is disabled, unchecked and grayed; at 13:00 it is enabled and checked, so
		// it becomes the default choice.
		int nowTime = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		if (nowTime >= deliveryInfo.getSameDayDeliveryTime()) {
			premiumCheck.setEnabled(false);
			premiumCheck.setChecked(false);
			premiumCheck.setTextColor(this.getResources().getColor(
					R.color.COLOR_DARK_DARK_GRAY));
		} else {
			premiumCheck.setEnabled(true);
			premiumCheck.setChecked(true);
			premiumCheck.setTextColor(this.getResources().getColor(
					R.color.COLOR_WHITE));
		}

		Button nextButton = (Button) this.findViewById(R.id.btnCratNext1);
		nextButton.setOnClickListener(this);

		// step 2
		nextButton = (Button) this.findViewById(R.id.btnCratNext2);
		nextButton.setOnClickListener(this);

		loadingImage = (ImageView) this.findViewById(R.id.iv_loading);
		mainLayout = (LinearLayout) this.findViewById(R.id.layout_main);
		// The swipe callback measures each row's action area; setRightViewWidth(0) sets the
		// initial right width to zero.
		addressList = (AddressSwipeListView) this.findViewById(R.id.lvAddress);
        addressList.setParams(addressSwipeCallback);
		addressList.setRightViewWidth(0);
		TextView addButton = (TextView) this.findViewById(R.id.tvAddAddress);
		addButton.setOnClickListener(this);
		addAddressLayout = (LinearLayout) this.findViewById(R.id.lyAddAddress);
		shopList = (ListView) this.findViewById(R.id.lvShopAddress);
		// Tapping a row marks it in the adapter, then selectShop also updates the store details
		// panel and the map marker icons for the same position.
		shopList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				shopAdapter.setSelectedPosition(position);
				shopAdapter.notifyDataSetChanged();
				selectShop(position);	
			}
		});
		firstNameEdit = (EditText) this.findViewById(R.id.edtAddrFirstName);
		lastNameEdit = (EditText) this.findViewById(R.id.edtAddrLastName);
		address1Edit = (EditText) this.findViewById(R.id.edtAddr1);
		cityEdit = (EditText) this.findViewById(R.id.edtCity);
		postCodeEdit = (EditText) this.findViewById(R.id.edtPostCode);
		mobileEdit = (EditText) this.findViewById(R.id.edtMobileNo);
		addressOkButton = (Button) this.findViewById(R.id.btnOK);
		addressOkButton.setOnClickListener(this);

		addressLayout = (LinearLayout) this.findViewById(R.id.lyAdress);
		editAddressLayout = (LinearLayout) this.findViewById(R.id.lyEditAdress);
		selectTipsLabel = (TextView) this.findViewById(R.id.tvSelectTips);

		countryLabel = (TextView) this.findViewById(R.id.tvCountry);
		countryLabel.setCompoundDrawablesWithIntrinsicBounds(null, null, null,
				null);

		// mobile number
		countryCodeLabel = (TextView) this.findViewById(R.id.tvCountryCode);
		// When the app fixes the country code, the label gets no click handler and loses its
		// drawables, so it cannot open the picker.
		if (!PlayeApp.instance.isCountryCodeFixed()) {
			countryCodeLabel.setOnClickListener(this);
		} else {
			countryCodeLabel.setCompoundDrawables(null, null, null, null);
		}

		// Backs both the phone country-code label and the country label: it parses stored phone
		// numbers, finds list indices and opens the picker.
		addressFormHelper = new CountryCodeAdapter(this);

		// step 3
		cartList = (ListView) this.findViewById(R.id.lvCheckoutConfirm);
		// Must run before refreshOrderSummary sets the cart adapter, since it adds the header and
		// footer views that hold the promo controls, the totals and the confirm button.
		setupPromoFooter();

		// step 4
		paymentList = (ListView) this.findViewById(R.id.lvPayMent);
		orderNowButton = (Button) this.findViewById(R.id.btnCratOrderNow);
		orderNowButton.setOnClickListener(this);

		referralUseLabel = (TextView) this.findViewById(R.id.tvRefferUse);
		referralTotalLabel = (TextView) this.findViewById(R.id.tvRefferTotal);
		totalPurchaseLabel = (TextView) this.findViewById(R.id.tvTotalPurchas);
		useAmountEdit = (EditText) this.findViewById(R.id.etUseAmount);

		LinearLayout orderWalletLayout = (LinearLayout) this
				.findViewById(R.id.llOrderWallet);
		LinearLayout orderLine1Layout = (LinearLayout) this
				.findViewById(R.id.llOrderLine1);
		LinearLayout orderLine2Layout = (LinearLayout) this
				.findViewById(R.id.llOrderLine2);
		LinearLayout balanceLayout = (LinearLayout) this
				.findViewById(R.id.llOrderBalance);
		// The wallet, order line and balance rows start hidden.
		orderWalletLayout.setVisibility(View.GONE);
		orderLine1Layout.setVisibility(View.GONE);
		orderLine2Layout.setVisibility(View.GONE);
		balanceLayout.setVisibility(View.GONE);

		// Runs on every edit of the wallet amount. Because setText inside onTextChanged fires this
		// watcher again, each correction below is re-checked on the corrected text before
		// refreshBalance shows the remaining amount.
		useAmountEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
					int arg3) {
		
				String amountText = arg0.toString();
				
				// keep at most two decimals
				if (amountText.contains(".")){
					// Cuts input to two decimals: for "12.345" the dot is at index 2, 2 + 3 = 5 is
					// below the length 6, so the text becomes "12.34" and the cursor moves to the
					// end.
					int index = amountText.indexOf("."); 
					if (index+3 < amountText.length()){
						amountText = amountText.substring(0, index+3);
						useAmountEdit.setText(amountText);
						useAmountEdit.setSelection(amountText.length());
					}
				}
								
				float amount = 0;
				
				// Empty text counts as 0, so clearing the field leaves the whole total to the
				// other payment method.
				if (amountText.length() >= 1) {
					amount = PlayeUtils.parseFloatSafe(amountText);
				}

				// Order of checks: above the wallet balance clamps to the balance; a leading "00"
				// collapses to "0"; negative only warns; anything else is then capped at
				// orderTotal. With a balance of 30, a total of 20 and input 25, the balance check
				// passes and the text is capped to "20.00".
				if (amount > walletBalance) {
					useAmountEdit.setText(priceFormat.format(walletBalance));	
					PlayeApp.instance.showToast(R.string.STR_AMOUNT_LIMIT);					
				} else if (amountText.startsWith("0", 0)
						&& amountText.startsWith("0", 1)) {
					// Reached when both the first and second characters are '0', e.g. "00" or
					// "007"; "05" does not match because its second character is '5'.
					useAmountEdit.setText("0");
					useAmountEdit.setSelection(useAmountEdit.getText().length());
				} else if (amount < 0) {
					PlayeApp.instance.showToast(R.string.STR_AMOUNT_NEGATIVE);
				} else {
					if (amount > orderTotal) {
						useAmountEdit.setText(priceFormat.format(orderTotal));
						amount = orderTotal;
					}
					// Passing false makes refreshBalance subtract the typed amount from orderTotal
					// for the other-amount label.
					refreshBalance(false);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void afterTextChanged(Editable arg0) {
			}
		});

		leftAmountLabel = (TextView) this.findViewById(R.id.tvLeftAmount);
		otherAmountLabel = (TextView) this.findViewById(R.id.tvOtherAmount);
		currencyLabel = (TextView) this.findViewById(R.id.tvUseCurrency);

		Intent in = getIntent();
		// Location and its success flag come from the starting intent; they feed the distances,
		// the "you are here" marker and every placeOrder call.
		locResult = in.getIntExtra("iLocResult", 0);
		longitude = in.getDoubleExtra("iLon", 0);
		latitude = in.getDoubleExtra("iLat", 0);
		deliveryAvailable = false;
		ArrayList<WAREHOUSE> lwarehouses = (ArrayList<WAREHOUSE>) in
				.getSerializableExtra("wareHouseList");
		warehouses = new ArrayList<WAREHOUSE>();
		if (lwarehouses != null) {
			warehouses.addAll(lwarehouses);
			// The loop reads lwarehouses and removes from warehouses by the same index. The
			// indices line up because warehouses was just filled from lwarehouses in the same
			// order, and the loop stops at the first removal.
			for (int i = 0; i < warehouses.size(); i++) {
				WAREHOUSE shop = lwarehouses.get(i);
				if (shop.getID().equals("27")) { // delivery entry, not a store
					warehouses.remove(i);
					deliveryAvailable = true;
					break;
				}
			}
		}
		// Distances must be set before sorting, because sortWarehousesByDistance compares
		// getDistance values only.
		computeDistances(warehouses);
		sortWarehousesByDistance(warehouses);

		digitalOnly = false;

		TextView digitalTipsText = (TextView) this
				.findViewById(R.id.tvDigitalTips);
		// The start step is set one above the step to show, because goBack hides all step views,
		// lowers currentStep and shows the view at the new index.
		if (digitalOnly) {
			currentStep = 3;
			digitalTipsText.setVisibility(View.VISIBLE);
		} else {
			currentStep = 1;
			digitalTipsText.setVisibility(View.GONE);
		}

		goBack();

		// PayHelper holds one static listener. Status codes are posted to payHandler as message
		// what 1 with a 100 ms delay, and onDestroy clears the listener so it no longer reaches
		// this activity.
		PayHelper.setStatusListener(new StatusListener() {

			@Override
			public void onStatusCode(int iCode) {
				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = iCode;
				payHandler.sendMessageDelayed(msg, 100);
			}

			@Override
			public void onStatusText(String sResult) {
				PlayeUtils.debugLog("GetMakePayResult sResult:" + sResult);
			}
		});

		// map view
		viewSwitchLayout = (LinearLayout) this.findViewById(R.id.btnView);
		listViewButton = (Button) this.findViewById(R.id.btnListView);
		listViewButton.setOnClickListener(this);

		mapViewButton = (Button) this.findViewById(R.id.btnMapView);
		mapViewButton.setOnClickListener(this);

		mapView = (LinearLayout) this.findViewById(R.id.mapView);
		mapParent = (LinearLayout) this.findViewById(R.id.mapParent);
		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map))
				.getMapAsync(new OnMapReadyCallback() {

					@Override
					public void onMapReady(GoogleMap map) {
						// The map arrives asynchronously. Until then googleMap is null,
						// refreshMarkers only resets its lists, and showMapView skips the camera
						// move.
						googleMap = map;
						googleMap.getUiSettings().setZoomControlsEnabled(false);
						googleMap.addMarker(new MarkerOptions().position(
								new LatLng(latitude, longitude)).title(
								getString(R.string.STR_YOU_ARE_HERE)));

						// Starts at zoom 10 on the user's position; showMapView later fits the
						// camera to all markers once the map is shown.
						googleMap.moveCamera(CameraUpdateFactory
								.newLatLngZoom(new LatLng(latitude, longitude),
										10.0f));

						googleMap
								.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

									@Override
									public boolean onMarkerClick(Marker marker) {
										// Store markers sit in the same order as the warehouses,
										// so the index found here is the store position. Any other
										// marker (the user's own) only shows its info window.
										// Returning true consumes the click, so the map's default
										// camera move and info window are skipped.
										int pos = markers.indexOf(marker);
										if (pos < 0) {
											marker.showInfoWindow();
											return true;
										}
										selectShop(pos);
										return true;
									}

								});

						// Markers are built here rather than in onCreate because they need the map
						// instance.
						refreshMarkers(warehouses);
					}
				});
		// The map, store list and list/map switch start hidden; showWarehouses shows them when
		// pickup reaches step 1.
		showMapView(false);

	}

	/**
	 * Finishes a paid order. It removes every cart item on the service, keeps a copy of the cart
	 * for analytics, asks for the order status with the order id, drops non-virtual items from the
	 * local cart, and opens the tips screen with type 1 for pickup and 0 otherwise. It does
	 * nothing unless both the service and payResult exist.
	 */
	private void bindSearchButton() {

		if (playeService == null)
			return;
		if (payResult == null)
			return;

		Cart cart = PlayeApp.instance.getCart();

		if (cart != null) {
			if (cart.items != null && cart.items.size() != 0) {
				for (int k = 0; k < cart.items.size(); k++) {
					ProductDetailData pd = cart.items.get(k);
					if (pd.productDetail != null)
						playeService.removeCartItemById("" + pd.productDetail.entity_id);
				}
			}
		}
		// The copy is taken after the removal requests are sent but before the local cart is
		// trimmed below, so analytics still sees every item.
		orderInfo = cart != null ? cart.copy() : null;

		// ANALYTICS: collect transaction for analytics
		AnalyticsTracker.DeliveryType deliveryMethodType;
		// The delivery type for analytics falls to premium delivery when neither pickup nor
		// standard delivery is checked.
		if (pickUpCheck.isChecked())
			deliveryMethodType = AnalyticsTracker.DeliveryType.SELF_COLLECT;
		else if (deliverCheck.isChecked())
			deliveryMethodType = AnalyticsTracker.DeliveryType.DELIVERY;
		else
			deliveryMethodType = AnalyticsTracker.DeliveryType.PREMIUM_DELIVERY;

		AnalyticsTracker.trackPurchaseAll(orderInfo);
		AnalyticsTracker.trackCompleteCheckout(orderInfo, deliveryMethodType);

		playeService.fetchOrderStatus(payResult.orderId); // unbinding
		// show transaction tips
		int orderType = 0;
		if (digitalOnly || pickUpCheck.isChecked()) {
			orderType = 1;
		}
		
		// remove non-virtual products
		for (int i = PlayeApp.instance.getCartItems().size() - 1; i >= 0; i--) {
			ProductDetailData pd = (ProductDetailData) PlayeApp.instance.getCartItems().get(i);
			if (!pd.productDetail.type_id.equals("virtual")) {
				PlayeApp.instance.getCartItems().remove(i);
				PlayeApp.instance.removeFromCart(pd);
			}
		}

		Intent in = new Intent(this, transTipsActivity.class);
		in.putExtra("type", orderType);
		startActivity(in);
		this.finish();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so the onResume that follows reads the data URI of the new
		// intent, such as a return with the "playe" scheme.
		setIntent(intent);
	}

	@Override
	protected void onDestroy() {
		PayHelper.setStatusListener(null);
		super.onDestroy();
	}

	/**
	 * Runs on the first start and whenever the user comes back, for example from a pay page or
	 * another app. It detects a cancellation return, reloads addresses and, while a payment is
	 * awaited, checks the outcome.
	 */
	@Override
	protected void onResume() {

		super.onResume();
		if (deliveryInfo == null)
			return;
		
		boolean failed = false;

		Intent in = getIntent();
		Uri data = null;
		if (in != null) {
			data = in.getData();
			if (data != null) {
				String s = data.getScheme();
				// Coming back through a "playe" scheme URI is treated as a cancelled payment:
				// awaitingPayment is cleared and STATE_CANCELLED is posted to payHandler.
				if (s.equals("playe")) {
					failed = true;
					awaitingPayment = false;

					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = PayHelper.STATE_CANCELLED;
					payHandler.sendMessageDelayed(msg, 100);
				}
			}
		}

		// Addresses are reloaded from the app on every resume, so edits made elsewhere show up.
		if (addressAdapter != null) {
			addresses = PlayeApp.instance.getAddresses();
			addressAdapter.setAddresses(addresses);
		}
		if (cartAdapter != null)
			cartAdapter.notifyDataSetChanged();

		if (awaitingPayment) {
			boolean checkPayment = false;
			if (paymentAdapter != null) {
				PaymentMethod p = paymentAdapter.getSelectedItem();
				if (p != null) {
					// For method id 26, a return without the cancel URI while on the last step
					// only goes back one step and skips the check below; the 1114 and 1109 replies
					// handle that flow.
					if (p.id == 26) {
						if (!failed) {	
							if (stepViews != null){							
								if (currentStep == stepViews.size() - 1) {
									goBack();
									checkPayment = true;
								}
							}
						}					
					} 
				}
			}
			// Otherwise, a stored pay URL result is processed as message 2, which runs the 1110
			// handler. Without one, a pending status is posted for the order.
			if (!checkPayment){
				if (PlayeApp.instance.payUrlResult != null) {
					payHandler.sendEmptyMessageDelayed(2, 100);
				} else {
					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = PayHelper.STATE_PENDING;
					payHandler.sendMessageDelayed(msg, 100);	
				}
			}	
		}
	}

	/**
	 * Handles two message kinds: what 1 carries a payment status code to record and send to
	 * cancelUrl, and what 2 runs the pay URL result handler. Both wait in 100 ms steps until
	 * playeService is available.
	 */
	private Handler payHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 1) {
				if (playeService != null) {
					AnalyticsTracker.resumeAppseeRecording();

					if (payResult != null) {
						// The status is stored on the order, and the whole OrderResult is sent to
						// the cancel URL built in the 1104 handler; a URL of one character or less
						// is skipped.
						payResult.status = msg.arg1;

						if (payResult.cancelUrl != null && payResult.cancelUrl.length() > 1) {
							if (playeService.sendObjectMessage(payResult.cancelUrl, payResult)) {
								PlayeApp.instance.showProgress(CheckOutActivity.this);
							}
						}
					}
				} else {
					// A message being delivered is still marked in use, so it cannot be sent
					// again; Message.obtain makes a copy with the same what and arg1 for the
					// retry.
					payHandler.sendMessageDelayed(Message.obtain(msg), 100); // retry
				}
			} else if (msg.what == 2) {
				if (playeService != null) {
					msgCallback(1110, 0, null);
				} else {
					payHandler.sendEmptyMessageDelayed(2, 100); // retry
				}
			}
			return false;
		}
	});

	/**
	 * Moves one step back. It is also the way the first step is shown. At step 0 it returns to the
	 * cart screen, and at step 1 with the address form open it only closes the form.
	 */
	private void goBack() {
		if (digitalOnly && currentStep == 2) {
			Intent in = new Intent(this, CartActivity.class);
			startActivity(in);
			finish();
		} else {
			if (currentStep == 1 && editAddressLayout.getVisibility() == View.VISIBLE){				 
				 showAddressForm(false);	
				 return;
			}
			
			// Out-of-range steps are ignored, so a wrong currentStep cannot make the stepViews
			// lookup throw.
			if (currentStep < 0 || currentStep > stepViews.size() - 1)
				return;
			if (currentStep == 0) {
				Intent in = new Intent(this, CartActivity.class);
				startActivity(in);
				finish();
				return;
			}

			for (int i = 0; i < stepViews.size(); i++) {
				View v = stepViews.get(i);
				v.setVisibility(View.GONE);
			}
			// All step views are hidden first, so exactly one stays visible after the decrement;
			// switchTheme then updates the progress bar and reloads data for that step.
			currentStep--;
			View v = stepViews.get(currentStep);
			v.setVisibility(View.VISIBLE);
			switchTheme(currentStep);
		}
	}

	/**
	 * Moves one step forward and stops at the last step. Several replies call it to finish an
	 * action, and on the payment step those calls do nothing.
	 */
	private void goNext() {
		if (currentStep < 0 || currentStep > stepViews.size() - 1)
			return;
		if (currentStep == stepViews.size() - 1)
			return;
		for (int i = 0; i < stepViews.size(); i++) {
			View v = stepViews.get(i);
			v.setVisibility(View.GONE);
		}
		currentStep++;
		View v = stepViews.get(currentStep);
		v.setVisibility(View.VISIBLE);
		switchTheme(currentStep);
	}

	/**
	 * Puts step 1 into store mode: the tip reads "select store", the add-address row and address
	 * list are hidden, and the map/list switch is shown. The adapter is created once and selects
	 * the first store; later calls only swap its items.
	 */
	private void showWarehouses(ArrayList<WAREHOUSE> shops) {
		PlayeUtils.debugLog("[Debug] Showing warehouses");
		PlayeUtils.debugLog(shops);

		if (shops != null) {
			selectTipsLabel.setText(R.string.STR_SELECT_STORE);
			addAddressLayout.setVisibility(View.GONE);

			showMapView(true);
			addressList.setVisibility(View.GONE);

			if (shopAdapter == null) {
				shopAdapter = new WarehouseAdapter(CheckOutActivity.this, shops);
				shopList.setAdapter(shopAdapter);
				shopList.setVisibility(View.VISIBLE);
				selectShop(0);	
			} else {
				shopAdapter.setItems(shops);
			}

		}
	}

	/**
	 * Puts step 1 into address mode and hides the store list and map. The adapter and its click
	 * handlers are created once; later calls only set the texts and visibility.
	 */
	private void showAddressList() {
		selectTipsLabel.setText(R.string.STR_SELECT_SHIPPING_ADDRESS);
		addAddressLayout.setVisibility(View.VISIBLE);

		showMapView(false);
		addressList.setVisibility(View.VISIBLE);

		if (addressAdapter == null) {
			addressAdapter = new AddressAdapter(this, addresses,
					new AddressAdapter.AddressActionListener() {
						@Override
						public void onEdit(Address add) {
							showAddressForm(true);
							fillAddressForm(add);
						}

						@Override
						public void onDelete(Address address) {
							// Deleting asks for confirmation through the shared dialog in mode 0,
							// with the address as its tag; the confirm branch then calls
							// removeAddress.
							showPasswordDialog(getText(
									R.string.STR_DELETE_ADDRESS_TIPS)
									.toString(), address, 0);
						}
					});					
			addressList.setAdapter(addressAdapter);
			addressList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	              @Override
	              public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	            	
	                addressAdapter.setSelectedPosition(position);
	                addressAdapter.notifyDataSetChanged();
	              }
	        });	
	        
			// preselect the default address, else the first one
			int defIndex = 0;
			boolean found = false;
			for (int i = 0; i < addresses.size(); i++) {
				Address add = addresses.get(i);
				if (add.isDefaultShipping == 1) {
					defIndex = i;
					found = true;
					break;
				}
			}
			// With no address flagged isDefaultShipping == 1, the first row is selected; on an
			// empty list index 0 is still passed to the adapter.
			if (!found) {
				defIndex = 0;
			}
			addressAdapter.setSelectedPosition(defIndex);
			
		}
	}

	/**
	 * Sets the progress icons, bars and labels for the step, then runs what each step needs on
	 * entry: step 1 loads addresses (address list unless pickup), step 2 refreshes the summary and
	 * sends user info, steps 1 and 3 reset walletCallCount.
	 */
	private void switchTheme(int step) {
		switch (step) {
		case 0:
			deliveryStepIcon.setImageResource(R.drawable.icon_complete);
			addressStepBar
					.setBackgroundResource(R.color.COLOR_CARD_PROGRESS_UNSELECT);

			addressStepIcon.setImageResource(R.drawable.icon_incomplete);
			addressStepIcon.setVisibility(View.GONE);
			summaryStepBar
					.setBackgroundResource(R.color.COLOR_CARD_PROGRESS_UNSELECT);

			summaryStepIcon.setImageResource(R.drawable.icon_incomplete);

			paymentStepBar
					.setBackgroundResource(R.color.COLOR_CARD_PROGRESS_UNSELECT);

			paymentStepIcon.setImageResource(R.drawable.icon_incomplete);

			deliveryLabel.setTextColor(this.getResources().getColor(
					R.color.COLOR_CARD_PROGRESS));

			paymentLabel.setTextColor(this.getResources().getColor(
					R.color.COLOR_CHECKEOUT_WHITE));
			confirmLabel.setTextColor(this.getResources().getColor(
					R.color.COLOR_CHECKEOUT_WHITE));

			break;
		case 1:
			deliveryStepIcon.setImageResource(R.drawable.icon_complete);
			addressStepBar
					.setBackgroundResource(R.color.COLOR_CARD_PROGRESS);

			addressStepIcon.setImageResource(R.drawable.icon_midway);
			addressStepIcon.setVisibility(View.VISIBLE);
			summaryStepBar
					.setBackgroundResource(R.color.COLOR_CARD_PROGRESS_UNSELECT);

			summaryStepIcon.setImageResource(R.drawable.icon_incomplete);

			paymentStepBar
					.setBackgroundResource(R.color.COLOR_CARD_PROGRESS_UNSELECT);

			paymentStepIcon.setImageResource(R.drawable.icon_incomplete);

			deliveryLabel.setTextColor(this.getResources().getColor(
					R.color.COLOR_CARD_PROGRESS));
			paymentLabel.setTextColor(this.getResources().getColor(
					R.color.COLOR_CHECKEOUT_WHITE));
			confirmLabel.setTextColor(this.getResources().getColor(
					R.color.COLOR_CHECKEOUT_WHITE));

			// Addresses are fetched lazily the first time step 1 is entered, which is why
			// showAddressList can rely on the list being set.
			if (addresses == null)
				addresses = PlayeApp.instance.getAddresses();
			if (!pickUpCheck.isChecked()) {
				showAddressList();
				showAddressForm(false);

			}
			walletCallCount = 0;
			break;
		case 2:
			deliveryStepIcon.setImageResource(R.drawable.icon_complete);

			addressStepBar
					.setBackgroundResource(R.color.COLOR_CARD_PROGRESS);

			addressStepIcon.setImageResource(R.drawable.icon_complete);
			addressStepIcon.setVisibility(View.GONE);
			summaryStepBar
					.setBackgroundResource(R.color.COLOR_CARD_PROGRESS);

			summaryStepIcon.setImageResource(R.drawable.icon_complete);
			paymentStepBar
					.setBackgroundResource(R.color.COLOR_CARD_PROGRESS_UNSELECT);

			paymentStepIcon.setImageResource(R.drawable.icon_incomplete);

			deliveryLabel.setTextColor(this.getResources().getColor(
					R.color.COLOR_CARD_PROGRESS));
			paymentLabel.setTextColor(this.getResources().getColor(
					R.color.COLOR_CARD_PROGRESS));
			confirmLabel.setTextColor(this.getResources().getColor(
					R.color.COLOR_CHECKEOUT_WHITE));

			refreshOrderSummary();
			// Returning to the summary drops any awaited payment, so a later onResume does not
			// check an old order.
			awaitingPayment = false;
			if (playeService != null) 
			if (PlayeApp.instance.getProfile() != null) {	
					playeService.sendUserInfo();
			}	
			break;

		case 3:
			walletCallCount = 0;
			deliveryStepIcon.setImageResource(R.drawable.icon_complete);

			addressStepBar
					.setBackgroundResource(R.color.COLOR_CARD_PROGRESS);

			addressStepIcon.setImageResource(R.drawable.icon_complete);
			addressStepIcon.setVisibility(View.GONE);
			summaryStepBar
					.setBackgroundResource(R.color.COLOR_CARD_PROGRESS);

			summaryStepIcon.setImageResource(R.drawable.icon_complete);
			paymentStepBar
					.setBackgroundResource(R.color.COLOR_CARD_PROGRESS);

			paymentStepIcon.setImageResource(R.drawable.icon_complete);

			deliveryLabel.setTextColor(this.getResources().getColor(
					R.color.COLOR_CARD_PROGRESS));
			paymentLabel.setTextColor(this.getResources().getColor(
					R.color.COLOR_CARD_PROGRESS));
			confirmLabel.setTextColor(this.getResources().getColor(
					R.color.COLOR_CARD_PROGRESS));
			break;

		}
		// Runs for every step, so a loading image left visible by showLoading is hidden whenever
		// the step changes.
		loadingImage.setVisibility(View.INVISIBLE);
	}

	/**
	 * Swaps between the address list and the edit form. Closing the form also clears
	 * editingAddress, so the next OK starts from a new address unless fillAddressForm sets one
	 * again.
	 */
	private void showAddressForm(boolean show) {
		if (show) {
			addressLayout.setVisibility(View.GONE);
			editAddressLayout.setVisibility(View.VISIBLE);
			addAddressLayout.setVisibility(View.GONE);
		} else {
			editingAddress = null;

			addressLayout.setVisibility(View.VISIBLE);
			editAddressLayout.setVisibility(View.GONE);
			addAddressLayout.setVisibility(View.VISIBLE);

			selectTipsLabel.setText(R.string.STR_SELECT_SHIPPING_ADDRESS);
		}
	}

	/**
	 * Loads an address into the form, or clears it for a new one, and sets the button to Save or
	 * Add to match. The stored telephone is split into a country-code choice and the local number,
	 * and the country label is set from countryId.
	 */
	private void fillAddressForm(Address add) {
		editingAddress = add;
		if (add != null) {
			selectTipsLabel.setText(R.string.STR_EDIT_ADDRESS);
			firstNameEdit.setText(add.firstName);  //First Name
			lastNameEdit.setText(add.lastName);  //Last Name
			address1Edit.setText(add.street); //Address 1
			cityEdit.setText(add.city); //City
			postCodeEdit.setText(add.postcode); //Post Code
			if (addressFormHelper != null) {	
				//Phone Code
				CountryCodeAdapter.PhoneCodeParts parts = addressFormHelper.parsePhone(add.telephone);
				addressFormHelper.onItemSelected(parts.index, null, countryCodeLabel);			
				mobileEdit.setText(parts.number); //Mobile Number
				
				//Country
				addressFormHelper.onItemSelected(addressFormHelper.indexOfCode(add.countryId), null, countryLabel);
			}
			addressOkButton.setText(R.string.STR_SAVE);
		} else {
			selectTipsLabel.setText(R.string.STR_ADD_ADDRESS);
			firstNameEdit.setText("");
			lastNameEdit.setText("");
			address1Edit.setText(""); 
			cityEdit.setText(""); 
			postCodeEdit.setText(""); 
			mobileEdit.setText("");

			if (addressFormHelper != null) {
				addressFormHelper.onItemSelected(0, null, countryLabel);
			}
			addressOkButton.setText(R.string.STR_ADD);
		}
	}

	/**
	 * Each of the six fields must be non-empty; isEmpty does not trim, so a field holding only
	 * spaces counts as filled.
	 */
	private boolean isAddressComplete() {
		String s = firstNameEdit.getText().toString();
		if (s.isEmpty())
			return false;

		s = lastNameEdit.getText().toString();
		if (s.isEmpty())
			return false;

		s = address1Edit.getText().toString();
		if (s.isEmpty())
			return false;

		s = cityEdit.getText().toString();
		if (s.isEmpty())
			return false;

		s = postCodeEdit.getText().toString();
		if (s.isEmpty())
			return false;

		s = mobileEdit.getText().toString();
		if (s.isEmpty())
			return false;
		return true;
	}

	@Override
	public void onClick(View child) {
		switch (child.getId()) {
		case R.id.imgvBack:
			goBack();
			break;
		case R.id.chDeliverAddressPremium:
			pickUpCheck.setChecked(false);
			pickUpSelected = false;
			deliverCheck.setChecked(false);
			premiumCheck.setChecked(true);
			break;
		case R.id.chDeliverAddress:
			pickUpCheck.setChecked(false);
			pickUpSelected = false;
			premiumCheck.setChecked(false);
			deliverCheck.setChecked(true);
			break;
		case R.id.chPickUpSelf:
			deliverCheck.setChecked(false);
			pickUpSelected = true;
			premiumCheck.setChecked(false);
			pickUpCheck.setChecked(true);
			break;
		case R.id.btnCratNext1:
			// Step 0 needs one option checked. Pickup also needs at least one store; delivery
			// needs the delivery entry found in onCreate. Both sync the cart with the service, and
			// a failed sync keeps the user on step 0.
			if (pickUpCheck.isChecked() || deliverCheck.isChecked() || premiumCheck.isChecked()) {
				if (pickUpCheck.isChecked()) {
					if (warehouses.size() < 1) {
						PlayeApp.instance.showToast(R.string.STR_NO_WAREHOUSE);
						return;
					}
					pickUpSelected = true;
					
					ArrayList<ProductDetailData> pds = CheckoutSession
							.getInstance().getCartItems();
					// The cart is synced only when the session has items; with an empty item list
					// the store list is shown straight away.
					if (pds != null && pds.size() > 0) {
						//get stock info before check out
						if (!CheckoutSession.getInstance().syncCart(playeService,
								null, false)) {
							PlayeApp.instance.showToast(R.string.STR_GET_ITEM_INFO_FAIL);
							return;
						}
						showWarehouses(warehouses);
						this.goNext();
					} else {
						showWarehouses(warehouses);
						this.goNext();
					}

				} else {
					if (!deliveryAvailable){
						PlayeApp.instance.showToast(R.string.STR_DELIVERY_NOT_AVAILABLE);
						return;
					}
						
					pickUpSelected = false;
					CheckoutSession.DeliveryMethod dm = 
							deliverCheck.isChecked() ? CheckoutSession.DeliveryMethod.DELIVERY : CheckoutSession.DeliveryMethod.PREMIUM_DELIVERY; 
	
					if (!CheckoutSession.getInstance().syncCart(playeService, dm,
							false)) {
						PlayeApp.instance.showToast(R.string.STR_GET_ITEM_INFO_FAIL);
						return;
					}
					this.goNext();
				}
			} else {
				PlayeApp.instance.showToast(R.string.STR_SELECT_SHIP_WAY);
			}
			break;
		case R.id.tvAddAddress:
			showAddressForm(true);
			fillAddressForm(null);
			break;
		case R.id.btnListView:
			showingMap = false;
			showMapView(true);
			break;
		case R.id.btnMapView:
			// When the maps app is missing, the store page for Play services is opened, the map
			// area is hidden and an install hint is shown; the map mode is still switched on
			// below.
			if (!isGoogleMapsInstalled()) {
				try {
					startActivity(new Intent(
							"android.intent.action.VIEW",
							Uri.parse("market://details?id=com.google.android.gms")));
					mapParent.setVisibility(View.INVISIBLE);
					String appLink = String.format(getString(
							R.string.common_google_play_services_install_text_phone)
							.toString(), getString(com.zxing.R.string.app_name));
					PlayeApp.instance.showMessage(appLink);
				} catch (Exception e) {				
					e.printStackTrace();
					String appLink = String.format(getString(
							R.string.common_google_play_services_install_text_phone)
							.toString(), getString(com.zxing.R.string.app_name));
					PlayeApp.instance.showMessage(appLink);
				}

			}
			showingMap = true;
			showMapView(true);
			break;
		case R.id.btnCratNext2:
			// Step 1 checks the selection. If the checkout session has no quote yet, it syncs if
			// needed, shows the loading screen and waits for the session listener; otherwise it
			// moves on at once.
			if (playeService != null) {
				if (pickUpCheck.isChecked()) {
					if (shopAdapter == null || shopAdapter.isItemListEmpty()) {
						PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
					} else if (shopAdapter.getSelectedWarehouse() == null) {
						PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
					} else if (this.addresses.isEmpty() && !pickUpSelected) {
						PlayeApp.instance.showToast(R.string.STR_ENTER_ADDRESS);
					} else {
						//Call update cart to see if the item still in storage
						if (!pickUpSelected) {
							goNext();
						} else if (pickUpSelected) {	
							PlayeApp.instance.showProgress(this);						
							CheckoutSession checkSession = CheckoutSession.getInstance();
							Cart cart = checkSession.getQuote();
							if (cart == null) {
								
								if (!checkSession.synced) {
									if (!checkSession.syncCart(playeService,
											null, false)) {
										PlayeApp.instance.showToast(R.string.STR_NETWORK_ABNORMAL);
										return;
									}
								}
								
								showLoading(true);

								checkSession.setListener(
										new CheckoutSession.CheckoutListener() {

											@Override
											public void onResult(int result) {
												// The listener is removed before acting, so a later
												// session result does not run this callback again.
												// 200 moves on, 999999999 shows a network toast, 303
												// opens login, and any other code sends the user
												// back to the cart with a stock message.
												CheckoutSession.getInstance().setListener(null);
												showLoading(false);

												if (result == 200) {
													PlayeUtils
															.debugLog("Cart is updated, and going to next");

													goNext();
												} else if (result == 999999999) {
													PlayeApp.instance
															.showToast(R.string.STR_NETWORK_ABNORMAL);
												} else if (result == 303) {
													Intent in = new Intent(
															CheckOutActivity.this,
															LoginActivity.class);
													startActivity(in);
												} else {
													PlayeApp.instance
															.showMessage(getString(R.string.STR_NO_STOCK));
													Intent in = new Intent(
															CheckOutActivity.this,
															CartActivity.class);
													startActivity(in);
													finish();
												}
											}

										});
							} else {
								goNext();
							}
						}
					}
				} else {
					if (addressAdapter == null || addressAdapter.hasNoAddresses()
							|| addressAdapter.getSelectedAddress() == null) {
						PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
					} else {
						if (CheckoutSession.getInstance().getQuote() == null) {
							CheckoutSession checkSession = CheckoutSession
									.getInstance();
							if (!checkSession.synced) {
								if (!checkSession.syncCart(playeService,
										null, false)) {
									PlayeApp.instance
											.showToast(R.string.STR_NETWORK_ABNORMAL);
									return;
								}
							}

							showLoading(true);

							CheckoutSession.getInstance()
									.setListener(new CheckoutSession.CheckoutListener() {
										@Override
										public void onResult(int result) {
											CheckoutSession.getInstance()
													.setListener(null);
											showLoading(false);

											if (result == 200) {
												goNext();
											} else if (result == 999999999) {
												PlayeApp.instance
														.showToast(R.string.STR_NETWORK_ABNORMAL);
											} else if (result == 303) {
												Intent in = new Intent(
														CheckOutActivity.this,
														LoginActivity.class);
												startActivity(in);
											} else {
												PlayeApp.instance
														.showMessage(getString(R.string.STR_NO_STOCK));
												Intent in = new Intent(
														CheckOutActivity.this,
														CartActivity.class);
												startActivity(in);
												finish();
											}
										}

									});
						} else {
							goNext();
						}

					}
				}
			}
			break;
		case R.id.btnOK:
			// Checks run in order: all fields filled, mobile at least 8 characters, postcode at
			// least 6; only the first failure is shown.
			if (!isAddressComplete()) {
				PlayeApp.instance.showToast(R.string.STR_CHECK_ADDRESS);
			} else if (mobileEdit.getText().length() < 8) {
				PlayeApp.instance.showToast(R.string.STR_MOBILE_NO_LIMIT);
			} else if (postCodeEdit.getText().length() < 6) {
				PlayeApp.instance.showToast(R.string.STR_POSTAL_CODE_LIMIT);
			} else {
				boolean success = false;
				if (editingAddress != null) {
					editingAddress.firstName = firstNameEdit.getText().toString();
					editingAddress.lastName = lastNameEdit.getText().toString();
					editingAddress.type = 1;
					editingAddress.isDefaultShipping = 1;
					editingAddress.countryId = addressFormHelper
							.getCountryItem(addressFormHelper.indexOfName(countryLabel)).code;

					editingAddress.street = address1Edit.getText().toString();
					editingAddress.city = cityEdit.getText().toString();
					editingAddress.postcode = postCodeEdit.getText().toString();
					String mobileNo = mobileEdit.getText().toString();

					// The stored phone number is the country-code label text followed by the typed
					// number, so "+65" and "91234567" give "+6591234567".
					String areaCode = countryCode();
					String formattedMobileNo = areaCode + mobileNo;

					editingAddress.telephone = formattedMobileNo;

					success = playeService.updateAddress(editingAddress);
				} else {
					Address add = new Address();
					add.firstName = firstNameEdit.getText().toString();  //First Name
					add.lastName = lastNameEdit.getText().toString();  //Last Name
					add.type = 1;
					add.isDefaultShipping = 1;
										
					add.countryId = addressFormHelper
							.getCountryItem(addressFormHelper.indexOfName(countryLabel)).code; //Country Code

					add.street = address1Edit.getText().toString(); //Street line 1
					
					add.city = cityEdit.getText().toString(); //city
					add.postcode = postCodeEdit.getText().toString(); //Postal Code
					String mobileNo = mobileEdit.getText().toString();

					String areaCode = countryCode();
					String formattedMobileNo = areaCode + mobileNo;

					add.telephone = formattedMobileNo; //Phone Code

					if (playeService != null){
						success = playeService.addAddress(add);
					}						
				}
				// The save result arrives later as msgType 1000 or 1001; here only the request is
				// sent and progress shown.
				if (success) {
					PlayeApp.instance.showProgress(this);
				} else {
					PlayeApp.instance.showToast(R.string.STR_SAVE_FAIL);
				}
			}
			break;

		case R.id.btnPromoApplay:
			String promoText = promoEdit.getText().toString();
			promoText = promoText.trim();
			if (promoText.length() < 1) {
				PlayeApp.instance.showToast(R.string.STR_INPUT_PROMO_CODE);

			} else {
				promoCode = promoText;
				if (playeService != null) {
					// The coupon is checked against warehouse "27" unless pickup is selected and a
					// store is chosen, in which case that store's id is used.
					String whCode = "27";
					if (pickUpSelected) {
						WAREHOUSE wh = shopAdapter.getSelectedWarehouse();
						if (wh != null) {
							whCode = wh.getID();
						}
					}
					// Sends the code with promoState as the action; the reply (msgType 1102) is
					// matched by this code and action.
					if (playeService.applyCoupon(promoEdit.getText()
							.toString(), promoState, whCode)) {
						PlayeApp.instance.showProgress(this);
					}
				}
			}
			break;
		case R.id.btnConfirmNext:
			// Leaving the summary needs a chosen store or address. With pickup and a zero total it
			// only fetches payment methods. Otherwise paymentMode decides: 0 waits for the wallet
			// balance reply, 1 sets the shipping method and moves to payment.
			walletCallCount = 0;
			if (playeService != null) {
				if (!digitalOnly) {
					if (pickUpCheck.isChecked()) {
						if (shopAdapter == null) {
							PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
							return;
						}
						WAREHOUSE wh = shopAdapter.getSelectedWarehouse();
						if (wh == null) {
							PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
							return;
						}
						if (walletFullyCovers) {
							if (playeService.fetchPaymentMethods()) {
								PlayeApp.instance.showProgress(this); 
							} else {
								PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
							}
							return;
						}
					} else {
						if (addressAdapter == null) {
							PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
							return;
						} else {
							Address add = addressAdapter.getSelectedAddress();
							if (add == null) {
								PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
								return;
							}
						}
					}
				}
				if (paymentMode == 0) {
					// Progress stays up until the 1400 reply sees walletQueryPending == 1,
					// advances to payment and hides it.
					walletQueryPending = 1;
					PlayeApp.instance.showProgress(this);
				} else if (paymentMode == 1) {
					// The shipping method is "flatrate_flatrate" for digital orders (with address
					// id 0) and for delivery (with the selected address), and
					// "gamificshipping_storepickup" for pickup.
					Address add = new Address();
					String shipMethod = "";
					if (digitalOnly) {
						shipMethod = "flatrate_flatrate";
						add.addressId = 0;
					} else {
						if (pickUpCheck.isChecked()) {
							shipMethod = "gamificshipping_storepickup";
						} else {
							shipMethod = "flatrate_flatrate";
							add = addressAdapter.getSelectedAddress();
							if (add == null) {
								PlayeApp.instance.hideProgress();
								PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
								return;
							}
						}
					}
					playeService.setShippingMethod(shipMethod, add);	
					this.goNext();
				}
			}
			break;
		case R.id.btnCratOrderNow:
			if (playeService != null) {
				// An empty field is shown as "0" and parsed as 0, which gives payChoice 2.
				String useAmt = useAmountEdit.getText().toString();
				useAmt = useAmt.trim();
				if (useAmt.length() < 1) {
					useAmountEdit.setText("0");
				}

				float useAmount = PlayeUtils.parseFloatSafe(useAmt);

				if (useAmount > walletBalance) {
					PlayeApp.instance.showToast(R.string.STR_AMOUNT_LIMIT);
					return;
				} else if (useAmount < 0) {
					PlayeApp.instance.showToast(R.string.STR_AMOUNT_NEGATIVE);
					return;
				} else {
					// 2: no wallet amount, 1: wallet covers the total, 0: partly
					if (useAmount < 0.001) {
						payChoice = 2;
					} else if (Math.abs(useAmount - orderTotal) < 0.001) {
						payChoice = 1;
					} else {
						payChoice = 0;
					}
				}
				// A payment method must be selected unless the wallet covers the total. Id 26 also
				// needs its external app installed. Id 29 first asks for an exchange rate on the
				// amount left, e.g. 20 - 5 = 15, and stops here; the 1121 reply opens the
				// confirmation dialog.
				if (payChoice != 1) {
					if (paymentAdapter == null) {
						PlayeApp.instance.showToast(R.string.STR_SELECT_PAYMENT);
						return;
					}
					PaymentMethod pm = paymentAdapter.getSelectedItem();
					if (pm == null) {
						PlayeApp.instance.showToast(R.string.STR_SELECT_PAYMENT);
						return;
					}
					if (pm.id == 26) {
						try {
							getPackageManager().getPackageInfo(
									"com.dbs.dbspaylah",
									PackageManager.GET_ACTIVITIES);
						} catch (PackageManager.NameNotFoundException e) {
							PlayeApp.instance.showToast(R.string.STR_NOT_INSTALL_DBS);
							e.printStackTrace();
							return;
						}
					} else if (pm.id == 29) {
						if (playeService.sendRatingMessage("HKD", "CNY",
								orderTotal - useAmount)) {
							PlayeApp.instance.showProgress(this);
						} else {
							PlayeApp.instance.showToast(R.string.STR_RATE_FAIL);
						}
						return;
					}
				}

				// With no wallet amount the payment methods are fetched again; otherwise the
				// password dialog opens, and its OK path calls submitPayment.
				if (payChoice == 2) {
					if (playeService.fetchPaymentMethods()) {
						PlayeApp.instance.showProgress(this);
					} else {
						PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
					}
				} else {
					showPasswordDialog(null, null, 1);
				}
			}
			break;
		case R.id.tvCountryCode:
		case R.id.tvCountry:
			// The country-code and country labels share the picker, which writes the chosen entry
			// back into the tapped label.
			if (addressFormHelper != null) {
				addressFormHelper.showCodePicker((TextView) child);
			}
			break;

		}

	}

	/**
	 * Showing covers the main layout with a loading image, picked at random from the app's loading
	 * content when it has entries and otherwise from LoadingController, and raises the progress
	 * indicator. Hiding reverses both.
	 */
	private void showLoading(boolean flag) {
		if (flag) {
			ContentRotation cr = PlayeApp.instance.getLoadingContent();
			if (cr == null) {
				LoadingController.setLoadingImage(loadingImage);
			} else {
				if (cr.entries == null) {
					LoadingController.setLoadingImage(loadingImage);
				} else {
					int size = cr.entries.size();
					if (size < 1) {
						LoadingController.setLoadingImage(loadingImage);
					} else {
						int index = PlayeUtils.randomInRange(0, size);

						ContentEntry ce = cr.entries.get(index);
						if (ce == null) {
							LoadingController.setLoadingImage(loadingImage);
						} else {
							int resId = LoadingController.getDefaultRes();
							try {
								Picasso.with(CheckOutActivity.this)
										.load(ce.imageUrl).placeholder(resId).error(resId)
										.into(loadingImage);
							} catch (java.lang.OutOfMemoryError err) {
								err.printStackTrace();
								LoadingController.setLoadingImage(loadingImage);
							}
						}
					}
				}
			}
			loadingImage.setVisibility(View.VISIBLE);
			mainLayout.setVisibility(View.INVISIBLE);
			PlayeApp.instance.showProgress(this);
		} else {
			loadingImage.setVisibility(View.INVISIBLE);
			mainLayout.setVisibility(View.VISIBLE);
			PlayeApp.instance.hideProgress();
		}

	}

	/**
	 * Places the order after the password is confirmed. It picks the payment method (walletMethod
	 * when payChoice is 1, otherwise the selected method), the destination (blank address with id
	 * 0, chosen store, or chosen address) and the shipping method. The last placeOrder argument is
	 * 1 only when the wallet pays part of the total.
	 */
	private void submitPayment() {
		PaymentMethod pm = null;

		// No selected method is needed when the wallet covers the total, or with pickup and a zero
		// order total.
		if (!(walletFullyCovers && pickUpCheck.isChecked())) {
			if (payChoice != 1) {
				if (paymentAdapter == null) {
					PlayeApp.instance.hideProgress();
					PlayeApp.instance.showToast(R.string.STR_SELECT_PAYMENT);
					return;
				}
				pm = paymentAdapter.getSelectedItem();
				if (pm == null) {
					PlayeApp.instance.hideProgress();
					PlayeApp.instance.showToast(R.string.STR_SELECT_PAYMENT);
					return;
				}
			}
		}
		boolean flag = false;
		if (digitalOnly) {
			Address add = new Address();
			add.addressId = 0;
			switch (payChoice) {
			case 0:
				flag = playeService.placeOrder(add, "flatrate_flatrate", pm,
						String.valueOf(longitude), String.valueOf(latitude), 1);
				break;
			case 1:
				flag = playeService.placeOrder(add, "flatrate_flatrate",
						walletMethod, String.valueOf(longitude),
						String.valueOf(latitude), 0);
				break;
			case 2:
				flag = playeService.placeOrder(add, "flatrate_flatrate", pm,
						String.valueOf(longitude), String.valueOf(latitude), 0);
				break;
			}

		} else {
			if (pickUpCheck.isChecked()) {
				WAREHOUSE wh = shopAdapter.getSelectedWarehouse();
				if (wh == null) {
					PlayeApp.instance.hideProgress();
					PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
					return;
				}
				switch (payChoice) {
				case 0:
					flag = playeService.placeOrder(wh,
							"gamificshipping_storepickup", pm,
							String.valueOf(longitude), String.valueOf(latitude),
							1);
					break;
				case 1:
					flag = playeService.placeOrder(wh,
							"gamificshipping_storepickup", walletMethod,
							String.valueOf(longitude), String.valueOf(latitude),
							0);
					break;
				case 2:
					flag = playeService.placeOrder(wh,
							"gamificshipping_storepickup", pm,
							String.valueOf(longitude), String.valueOf(latitude),
							0);
					break;
				}

			} else {
				Address add = addressAdapter.getSelectedAddress();
				if (add == null) {
					PlayeApp.instance.hideProgress();
					PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
					return;
				}
				switch (payChoice) {
				case 0:
					flag = playeService.placeOrder(add, "flatrate_flatrate", pm,
							String.valueOf(longitude), String.valueOf(latitude), 1);
					break;
				case 1: 
					flag = playeService.placeOrder(add, "flatrate_flatrate",
							walletMethod, String.valueOf(longitude),
							String.valueOf(latitude), 0);
					break;
				case 2:
					flag = playeService.placeOrder(add, "flatrate_flatrate", pm,
							String.valueOf(longitude), String.valueOf(latitude),
							0);
					break;
				}

			}
		}
		// On success the result comes back as msgType 1104; awaitingPayment tells onResume to
		// check the outcome when the user returns.
		if (flag) {
			awaitingPayment = true;
			PlayeApp.instance.showProgress(this);
		} else {
			PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
		}
	}

	/**
	 * Looks up the maps app package; the lookup throws when it is absent, which leaves the result
	 * false.
	 */
	private boolean isGoogleMapsInstalled() {
		boolean installed = false;
		try {
			getPackageManager().getApplicationInfo(
					"com.google.android.apps.maps", 0);
			installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return installed;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean handled = false;
		// The back key goes through goBack, so it steps back through the checkout instead of
		// closing the screen; returning true consumes it.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			goBack();
			handled = true;
		} else {
			handled = super.onKeyUp(keyCode, event);
		}
		return handled;
	}

	@Override
	public boolean msgCallback(int msgType, int re, Object obj) {
		// Dispatches service replies by msgType. Several branches first check that the reply
		// belongs to the current request (same address, store, promo code or pay URL) and return
		// false when it does not, leaving the screen unchanged.
		super.msgCallback(msgType, re, obj);

		// Address added or updated: an entry with the same addressId is replaced in place,
		// otherwise the address is appended. The list is refreshed (or built) and the form closed.
		if (msgType == 1000 || msgType == 1001) {
			PlayeApp.instance.hideProgress();
			if (re == 1 && obj instanceof Address) {
				Address add = (Address) obj;

				if (addresses == null) {
					addresses = new ArrayList<Address>();
					addresses.add(add);
				} else {
					if (addresses.size() >= 1) { // replace an existing address with the same id
						int index = -1;
						for (int i = 0; i < addresses.size(); i++) {
							Address address = addresses.get(i);
							if (address.addressId == add.addressId) {
								index = i;
								break;
							}
						}
						if (index == -1) {
							addresses.add(add);
						} else {
							addresses.remove(index);
							addresses.add(index, add);
						}
					} else {
						addresses.add(add);
					}
				}

				if (addressAdapter != null) {
					addressAdapter.notifyDataSetChanged();
				} else {
					showAddressList();
				}
				PlayeApp.instance.showToast(R.string.STR_SAVE_SUCC);
				showAddressForm(false);
			} else {
				PlayeApp.instance.showToast(R.string.STR_SAVE_FAIL);
			}
		} else if (msgType == 1002) {
			PlayeApp.instance.hideProgress();

			if (re == 1 && obj instanceof Address) {
				Address address = (Address) obj;

				if (addresses != null) {
					int index = -1;
					for (int i = 0; i < addresses.size(); i++) {
						Address add = addresses.get(i);
						if (add.addressId == address.addressId) {
							index = i;
							break;
						}
					}

					if (index != -1) {
						addresses.remove(index);
					}

					if (addressAdapter != null) {
						int idx = addressAdapter.getSelectedPosition();
						if (idx == index) {
							addressAdapter.setSelectedPosition(0);
						}
						addressAdapter.notifyDataSetChanged();
					}
				}

				PlayeApp.instance.showToast(R.string.STR_DELETE_SUCC);
				showAddressForm(false);
			} else {
				PlayeApp.instance.showToast(R.string.STR_DELETE_FAIL);
			}
		} else if (msgType == 1101) {
			// Shipping fee reply: handled only when it is for the address or store still selected,
			// then moves on for re == 1.
			if (obj instanceof Address) {
				Address add = (Address) obj;
				Address curr = addressAdapter.getSelectedAddress();
				if (curr == null)
					return false;
				if (curr.addressId != add.addressId)
					return false;
			} else if (obj instanceof WAREHOUSE) {
				WAREHOUSE shop = (WAREHOUSE) obj;
				WAREHOUSE currentShop = shopAdapter.getSelectedWarehouse();
				if (currentShop == null)
					return false;
				if (currentShop.getID() != shop.getID())
					return false;
			} else {
				return false;
			}
			PlayeApp.instance.hideProgress();
			if (re == 1) {
				goNext();
			} else {
				PlayeApp.instance.showToast(R.string.STR_GET_SHIPPING_FEE_FAIL);
			}
		} else if (msgType == 1102) {
			if (obj == null)
				return false;
			HashMap map = (HashMap) obj;
			String note = (String) map.get("msg");
			String code = (String) map.get("code");
			String action = (String) map.get("action");
			int actionInt = PlayeUtils.parseIntSafe(action, 0);

			// Promo reply: code and action must match what was sent. On 200 at the summary step
			// the totals are redrawn and the shipping method is set again. Any other result clears
			// the code field; 303 opens login.
			if (code.equals(promoCode) && actionInt == promoState) {
				PlayeApp.instance.hideProgress();
				if (re == 303) {
					Intent in = new Intent(this, LoginActivity.class);
					startActivity(in);
				} else if (re == 200) {
					if (currentStep == 2) {
						refreshOrderSummary();
						switchTheme(2);
						Address add = new Address();
						String shipMethod = "";
						if (digitalOnly) {
							shipMethod = "flatrate_flatrate";
							add.addressId = 0;
						} else {
							if (pickUpCheck.isChecked()) {
								shipMethod = "gamificshipping_storepickup";
							} else {
								shipMethod = "flatrate_flatrate";
								add = addressAdapter.getSelectedAddress();
								if (add == null) {
									PlayeApp.instance.hideProgress();
									PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
									return false;
								}
							}
						}
						playeService.setShippingMethod(shipMethod, add);
					}
					PlayeApp.instance.showMessage(note);
				} else {
					promoEdit.setText("");
					PlayeApp.instance.showMessage(note);
				}
			} else {
				return false;
			}
		} else if (msgType == 1103) {
			// Payment method list: it is filtered, the wallet entry is taken out, the earlier
			// selection is restored by id, the list is shown and passed to the checkout session.
			// The step moves on only when this is the second list since walletCallCount was reset.
			if (re == 1) {
				if (obj instanceof ArrayList) {
					ArrayList<PaymentMethod> payments = (ArrayList<PaymentMethod>) obj;

					UserProfile2 up = PlayeApp.instance.getProfile();
					if (up == null) {
						PlayeApp.instance.showToast(R.string.STR_USER_ABNORMAL);
						return false;
					}
					// When the profile's codEnabled is false, the method with id 1 is removed from
					// the list.
					if (!up.codEnabled) {
						if (payments != null) {
							for (int i = payments.size() - 1; i >= 0; i--) {
								PaymentMethod p = payments.get(i);
								if (p.id == 1) {
									payments.remove(i);
									break;
								}
							}
						}
					}

					if (payments != null) {
						// the wallet is kept apart from the listed methods
						for (int i = payments.size() - 1; i >= 0; i--) {
							PaymentMethod p = payments.get(i);
							if (p.id == 24) {
								payments.remove(i);
								walletMethod = p;
								break;
							}
						}
					}

					// Without the id 24 entry there is no method to pass for wallet payments, so
					// the list is not shown.
					if (walletMethod == null) {
						PlayeApp.instance.hideProgress();
						PlayeApp.instance.showToast(R.string.STR_REGEDIT_WALLET_FAIL);
						return false;
					}
					
					if (paymentAdapter != null) {
						PaymentMethod oldPm = paymentAdapter.getSelectedItem();
						if (oldPm != null){
							for (int i = 0; i < payments.size(); i++) {
								PaymentMethod p = payments.get(i);
								if (p.id == oldPm.id){
									p.selected = true;
									paymentAdapter.setSelectedItem(p);
									break;
								}									
							}
						}
					}
					
					setPaymentMethods(payments);

					CheckoutSession.getInstance().onPaymentMethodsResult(msgType, re, obj);

					// First list after a reset: walletCallCount goes from 0 to 1. Second list: the
					// balance labels are refreshed and the step advances.
					if (walletCallCount == 1) {
						refreshBalance(true);
						goNext();
					} else {
						walletCallCount++;
					}

				}
			} else {
				PlayeApp.instance.hideProgress();
			}
		} else if (msgType == 1104) {
			// Order placement failed: the server message is shown and the cart opened, and an
			// order that already has an id is cancelled; without one the step goes back.
			if (re == 0) {
				PlayeApp.instance.hideProgress();

				if (obj != null && obj instanceof String) {
					PlayeApp.instance.showMessage((String) obj);
					Intent in = new Intent(this,
							CartActivity.class);
					startActivity(in);
					finish();
				}
				if (payResult != null && payResult.orderId != null
						&& payResult.orderId.length() > 0 && playeService != null) {
					if (playeService.cancelOrder(payResult.orderId)) {
						PlayeApp.instance.showProgress(this);
					}
				} else {
					goBack();
				}

				awaitingPayment = false;
			} else {
				if (!(obj instanceof OrderResult)) {
					PlayeApp.instance.hideProgress();
					awaitingPayment = false;
					return false;
				}
				// Order placed: with no pay URL, a pickup order at zero total is completed here,
				// and payment method id 99 goes through bindSearchButton. Orders that need payment
				// post the password, wallet amount and customer id to the pay page and keep a
				// matching cancel URL.
				payResult = (OrderResult) obj;
				if (payResult == null) {
					PlayeApp.instance.hideProgress();
					PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
					awaitingPayment = false;
					return false;
				}

				if (payResult.payUrl == null || payResult.payUrl.length() < 1) {
					PlayeApp.instance.hideProgress();
					if (walletFullyCovers && pickUpCheck.isChecked()) {

						if (playeService != null) {
							Cart cart = PlayeApp.instance.getCart();

							if (cart != null) {
								if (cart.items != null && cart.items.size() != 0) {
									for (int k = 0; k < cart.items.size(); k++) {
										ProductDetailData pd = cart.items
												.get(k);
										if (pd.productDetail != null)
											playeService.removeCartItemById(""
													+ pd.productDetail.entity_id);
									}
								}
							}
						}			
						orderInfo = PlayeApp.instance.getCart();

						// ANALYTICS: collect transaction for analytics
						AnalyticsTracker.DeliveryType deliveryMethodType;
						if (pickUpCheck.isChecked())
							deliveryMethodType = AnalyticsTracker.DeliveryType.SELF_COLLECT;
						else if (deliverCheck.isChecked())
							deliveryMethodType = AnalyticsTracker.DeliveryType.DELIVERY;
						else
							deliveryMethodType = AnalyticsTracker.DeliveryType.PREMIUM_DELIVERY;

						AnalyticsTracker.trackPurchaseAll(orderInfo);
						AnalyticsTracker.trackCompleteCheckout(orderInfo, deliveryMethodType);
						
						// remove non-virtual products
						for (int i = PlayeApp.instance.getCartItems().size() - 1; i >= 0; i--) {
							ProductDetailData pd = (ProductDetailData) PlayeApp.instance.getCartItems().get(i);
							if (!pd.productDetail.type_id.equals("virtual")) {
								PlayeApp.instance.getCartItems().remove(i);
							}
						}

						// show transaction tips
						Intent in = new Intent(this, transTipsActivity.class);
						in.putExtra("type", 1);
						startActivity(in);
						finish();
						return true;
					}
					if (payResult.paymentMethod != null && payResult.paymentMethod.id == 99) {
						bindSearchButton();
						return true;
					}

				}

				if (payResult.paymentMethod == null) {
					PlayeApp.instance.hideProgress();
					PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
					awaitingPayment = false;
					return false;
				}

				if (payResult.paymentMethod.id == 26) {
					// lastIndexOf takes the last "tid=" in the URL; for "...?tid=42&amt=5" the id
					// becomes "42", and without a following "&" the rest of the URL is kept.
					int index = payResult.payUrl.lastIndexOf("tid=");
					if (index == -1) {
						PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
						return false;
					}

					paymentTransactionId = payResult.payUrl.substring(index
							+ "tid=".length());
					int end = paymentTransactionId.indexOf("&");
					if (end >= 0) {
						paymentTransactionId = paymentTransactionId
								.substring(0, end);
					}
				}

				if (playeService != null) {
					UserProfile2 up = PlayeApp.instance.getProfile();
					if (up == null) {
						PlayeApp.instance.showToast(R.string.STR_USER_ABNORMAL);
						PlayeApp.instance.hideProgress();
						awaitingPayment = false;
						return false;
					}

					String pwd = "";
					if (passwordDialog != null) {
						pwd = passwordDialog.getInput();
						if (pwd == null)
							pwd = "";
					}
					try {
						// The password is URL-encoded as UTF-8 for the form body, so "p@ss w" is
						// sent as "p%40ss+w".
						pwd = URLEncoder.encode(pwd, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}

					// Only the query part from "?" onward is reused, so the order parameters reach
					// both the pay page and the cancel page; without "?" the payment stops here.
					int pos = payResult.payUrl == null ? -1 : payResult.payUrl.indexOf("?");
					if (pos < 0) {
						PlayeApp.instance.hideProgress();
						PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
						awaitingPayment = false;
						return false;
					}
					String subString = payResult.payUrl.substring(pos);
					String amountString = useAmountEdit.getText()
							.toString();
					StringBuilder url = PlayeApp.instance.newStringBuilder();

					// postUrl
					url.append(PlayeService.getMediaUrl()).append(
							"playe/playe_pay.aspx");
					url.append(subString);
					url.append("&wamount=").append(amountString);
					url.append("&cid=").append(up.customerId);

					// The pay request URL is the media URL plus "playe/playe_pay.aspx", the query,
					// "&wamount=" with the typed wallet amount and "&cid=" with the customer id;
					// the password goes in the body.
					playeService.sendCodeMessage(url.toString(), "password=" + pwd);

					// cancelUrl
					url = PlayeApp.instance.newStringBuilder();
					url.append(PlayeService.getMediaUrl()).append(
							"playe/playe_cancel.aspx");
					url.append(subString);
					url.append("&cid=").append(up.customerId);

					// The cancel URL has the same query without the wallet amount. payHandler
					// later sends the order status to it.
					payResult.cancelUrl = url.toString();
				}
			}
		} else if (msgType == 1109) {
			// Leaves the payment step on this reply; on failure with a message it shows the
			// message and closes the screen.
			PlayeApp.instance.hideProgress();
			if (stepViews != null && currentStep == stepViews.size() - 1) {
				goBack();
			}
			if (re != 1) {
				if (obj != null && obj instanceof String) {
					String tips = (String) obj;
					PlayeApp.instance.showMessage(tips);
					finish();
				}
			}
		} else if (msgType == 1105) {
			// On 200 this places the order with the same method, destination and payment choice as
			// submitPayment. 205 and other codes only show the server text.
			if (re == 200) {
				if (playeService == null) {
					PlayeApp.instance.hideProgress();
					return false;
				}
				PaymentMethod pm = null;

				if (!(walletFullyCovers && pickUpCheck.isChecked())) {
					if (payChoice != 1) {

						if (paymentAdapter == null) {
							PlayeApp.instance.hideProgress();
							PlayeApp.instance.showToast(R.string.STR_SELECT_PAYMENT);
							return false;
						}
						pm = paymentAdapter.getSelectedItem();
						if (pm == null) {
							PlayeApp.instance.hideProgress();
							PlayeApp.instance.showToast(R.string.STR_SELECT_PAYMENT);
							return false;
						}
					}
				}
				boolean flag = false;
				if (digitalOnly) {
					Address add = new Address();
					add.addressId = 0;
					switch (payChoice) {
					case 0:
						flag = playeService.placeOrder(add, "flatrate_flatrate",
								pm, String.valueOf(longitude),
								String.valueOf(latitude), 1);
						break;
					case 1:
						flag = playeService.placeOrder(add, "flatrate_flatrate",
								walletMethod, String.valueOf(longitude),
								String.valueOf(latitude), 0);
						break;
					case 2:
						flag = playeService.placeOrder(add, "flatrate_flatrate",
								pm, String.valueOf(longitude),
								String.valueOf(latitude), 0);
						break;
					}

				} else {
					if (pickUpCheck.isChecked()) {
						WAREHOUSE wh = shopAdapter.getSelectedWarehouse();
						if (wh == null) {
							PlayeApp.instance.hideProgress();
							PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
							return false;
						}
						switch (payChoice) {
						case 0:
							flag = playeService.placeOrder(wh,
									"gamificshipping_storepickup", pm,
									String.valueOf(longitude),
									String.valueOf(latitude), 1);
							break;
						case 1:
							flag = playeService.placeOrder(wh,
									"gamificshipping_storepickup",
									walletMethod, String.valueOf(longitude),
									String.valueOf(latitude), 0);
							break;
						case 2:
							flag = playeService.placeOrder(wh,
									"gamificshipping_storepickup", pm,
									String.valueOf(longitude),
									String.valueOf(latitude), 0);
							break;
						}

					} else {
						Address add = addressAdapter.getSelectedAddress();
						if (add == null) {
							PlayeApp.instance.hideProgress();
							PlayeApp.instance.showToast(R.string.STR_SELECT_ADDRESS);
							return false;
						}
						switch (payChoice) {
						case 0:
							flag = playeService.placeOrder(add, "flatrate_flatrate",
									pm, String.valueOf(longitude),
									String.valueOf(latitude), 1);
							break;
						case 1:
							flag = playeService.placeOrder(add, "flatrate_flatrate",
									walletMethod, String.valueOf(longitude),
									String.valueOf(latitude), 0);
							break;
						case 2:
							flag = playeService.placeOrder(add, "flatrate_flatrate",
									pm, String.valueOf(longitude),
									String.valueOf(latitude), 0);
							break;
						}

					}
				}
				if (flag) {
					awaitingPayment = true;
					PlayeApp.instance.showProgress(this);
				} else {
					PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
				}

			} else if (re == 205) {
				PlayeApp.instance.hideProgress();
				if (obj != null && obj instanceof String) {
					PlayeApp.instance.showMessage((String) obj);
				}
			} else {
				PlayeApp.instance.hideProgress();
				if (obj != null && obj instanceof String) {
					PlayeApp.instance.showMessage((String) obj);
				}
			}
		} else if (msgType == 23000) {
			// Replies are matched by comparing obj with the pay URL, ignoring case, so a reply for
			// an earlier order is ignored. On success the pay username is set to the profile phone
			// number and the user-info pay page opens.
			if (payResult == null || payResult.payUrl == null)
				return false;
			if (obj == null)
				return false;
			if (!obj.toString().equalsIgnoreCase(payResult.payUrl))
				return false;

			PlayeApp.instance.hideProgress();

			if (re == 0) {
				UserProfile2 upi = PlayeApp.instance.getProfile();
				if (upi == null) {
					PlayeApp.instance.showToast(R.string.STR_USER_ABNORMAL);
					return false;
				}
				PlayeApp.instance.setPayUsername(upi.phoneNumber);
				redirectToUserInfo(payResult.payUrl, upi.phoneNumber);

			} else if (re == 2) {
				PlayeApp.instance.showToast(R.string.STR_NO_NETWORK);
			} else {
				PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
			}

		} else if (msgType == 23001 && !(obj instanceof Integer)) {
			if (payResult == null || payResult.payUrl == null)
				return false;
			if (obj == null)
				return false;
			if (!obj.toString().equalsIgnoreCase(payResult.payUrl))
				return false;

			PlayeApp.instance.hideProgress();

			if (re == 0) {
				UserProfile2 upi = PlayeApp.instance.getProfile();
				if (upi == null) {
					PlayeApp.instance.showToast(R.string.STR_USER_ABNORMAL);
					return false;
				}
				// On success the customer id is stored and the pay page opens with "&cid=" added.
				PlayeApp.instance.setPayCustomerId(upi.customerId, false);
				openPayPage(payResult.payUrl, upi.customerId);

			} else if (re == 2) {
				PlayeApp.instance.showToast(R.string.STR_NO_NETWORK);
			} else {
				PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
			}
		} else if (msgType == 1303) {
			// Each success flips referralApplied between 0 and 1.
			if (re == 1) {
				if (referralApplied == 0) {
					referralApplied = 1;
				} else {
					referralApplied = 0;
				}
				
			} else if (obj != null) {
				String error = obj.toString();
				PlayeApp.instance.showMessage(error);
			} else {
				PlayeApp.instance.showToast(R.string.STR_FAIL_APPLY_BONUS);
			}
		} else if (msgType == 1302) {
			if (re == 1) { 
				if (obj != null){
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) obj;					
					if (map.containsKey("balance")){
						String balanceString = String.format(getString(R.string.STR_REFERRAL_BONUS_BALANCE).toString(), map.get("balance"));
					}					
				}				
			}
		} else if (msgType == 1400) {
			// Wallet balance reply: the balance is kept only when code is 1, rounded to cents,
			// e.g. 12.3456 × 100 = 1234.56, Math.round gives 1235, which becomes 12.35. Either way
			// paymentMode becomes 1 and the labels are refreshed.
			if (re == 0) {
				try {
					JSONObject jo = new JSONObject(obj.toString());
					int returnCode = PlayeService.optInt(jo, "code", 0);

					if (returnCode == 1) {
						String balance = PlayeService.optString(jo, "balance");
						walletBalance = balance == null ? 0 : Math.round(PlayeUtils.parseFloatSafe(balance) * 100) / 100f;
					} 

					refreshBalance(true);
					paymentMode = 1;

					// Advances only when the confirm button is waiting for this reply, and then
					// clears the flag so a later balance reply does not move the step again.
					if (walletQueryPending == 1) {
						goNext();
						PlayeApp.instance.hideProgress();
						walletQueryPending = 0;
					}
				} catch (JSONException e) {
					e.printStackTrace();					
					PlayeApp.instance.showToast(R.string.STR_QUERY_WALLET_BALANCE_FAIL);
				}
			} else {
				PlayeApp.instance.showToast(R.string.STR_QUERY_WALLET_BALANCE_FAIL);
			}
		} else if (msgType == 1110) {
			awaitingPayment = false;
			if (PlayeApp.instance.payUrlResult != null) {
				try {
					JSONObject jo = new JSONObject(PlayeApp.instance.payUrlResult);
					int returnCode = PlayeService.optInt(jo, "code", 0);
					PlayeService.optString(jo, "status");
					String description = PlayeService.optString(jo, "description");
					String url = PlayeService.optString(jo, "url");
					PlayeUtils.debugLog("pay url:" + PlayeApp.instance.payUrlResult);
					PlayeApp.instance.payUrlResult = null;
					if (returnCode == 1) {
						if (url != null && url.length() > 0) {
							if (payResult != null && payResult.paymentMethod != null && payResult.paymentMethod.id == 26){
								String walletAPI = url;
								if (playeService != null){
									awaitingPayment=true;
									playeService.sendIdMessage(walletAPI, 1114);
								}
								return true;
							} else {
								PlayeApp.instance.hideProgress();
								Intent h5Page = new Intent(this,
										MakePay.class);
								h5Page.putExtra("url", url);
								h5Page.putExtra("bgColor", getResources()
										.getColor(R.color.COLOR_BKG_NEW));
								h5Page.putExtra("newTitle", 1);
								h5Page.putExtra("resId",
										R.layout.playe_cart_checkout_pay_title);
								startActivity(h5Page);
								AnalyticsTracker.pauseAppseeRecording();
								return true;
							}
						} else {
							PlayeApp.instance.hideProgress();
							bindSearchButton();
							return true;
						}

					} else {
						PlayeApp.instance.showMessage(description);
					}

				} catch (JSONException e) {
					e.printStackTrace();
					PlayeApp.instance.showToast(R.string.STR_PAY_FAIL);
				}

				// Reached after a non-1 code or a parse error: the order is cancelled when both
				// the service and the order exist.
				PlayeApp.instance.hideProgress();
				if (playeService != null && payResult != null) {
					if (playeService.cancelOrder(payResult.orderId)) {
						PlayeApp.instance.showProgress(CheckOutActivity.this);
					}
				}

			} else {
				// With no stored result, a pending status is posted for the order through
				// payHandler.
				PlayeApp.instance.hideProgress();
				PlayeApp.instance.showToast(R.string.STR_PAY_FAIL);
				awaitingPayment = false;

				Message msg = new Message();
				msg.what = 1;
				msg.arg1 = PayHelper.STATE_PENDING;
				payHandler.sendMessageDelayed(msg, 100);
			}
		} else if (msgType == 23001) {
			if (obj == null)
				return false;
			if (((Integer) obj).intValue() == 1) {
				if (re == 2) {
					PlayeApp.instance.hideProgress();
					PlayeApp.instance.showToast(R.string.STR_NO_NETWORK);
				} else if (re != 0) {
					PlayeApp.instance.hideProgress();
					PlayeApp.instance.showToast(R.string.STR_QUERY_WALLET_BALANCE_FAIL);
				}
			}
		} else if (msgType == 1111) {
			// Password check reply: code 1 fetches the payment methods and returns with progress
			// still up; codes 2 and 3 and anything else show their toasts and hide progress.
			if (obj == null) {
				PlayeApp.instance.hideProgress();
				PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
				return false;
			}
			String jsonString = obj.toString();
			try {
				JSONObject jo = new JSONObject(jsonString);
				int returnCode = PlayeService.optInt(jo, "code", 0);
				PlayeService.optString(jo, "status");
				PlayeService.optString(jo, "description");

				if (returnCode == 1) {
					if (!playeService.fetchPaymentMethods()) {
						PlayeApp.instance.hideProgress();
						PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
					}
					return false;
				} else if (returnCode == 2) {
					PlayeApp.instance.showToast(R.string.STR_PASSWORD_ERROR);
				} else if (returnCode == 3) {
					PlayeApp.instance.showToast(R.string.STR_AMOUNT_NOT_ENGOU);
				} else {
					PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
				}

			} catch (JSONException e) {
				e.printStackTrace();
				PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
			}
			PlayeApp.instance.hideProgress();
		} else if (msgType == 1112) {

			// Order status reply: re 0 completes the order when orderType is 2 and otherwise
			// cancels it; any other re goes through handlePaymentStatus.
			if (obj == null)
				return false;
			OrderResult check = (OrderResult) obj;
			if (re == 2) {
				handlePaymentStatus(check);
			} else if (re == 0) {
				boolean tips = true;
				if (payResult.orderType == 2) {
					bindSearchButton();
				} else if (playeService != null) {
					playeService.cancelOrder(payResult.orderId);
					tips = false;
				}
				if (tips) {
					PlayeApp.instance.hideProgress();
				}
			} else {
				handlePaymentStatus(check);
			}
		} else if (msgType == 1114) {
			PlayeApp.instance.hideProgress();
			// Wallet link reply: on success the link opens as a VIEW intent aimed at an explicit
			// component of the external app, and the method returns. Any failure sets re to 3 so
			// the generic payment error is shown below, while re 2 shows the network toast.
			if (re == 0) {
				if (obj != null) {
					String walletUrl = obj.toString();
					if (walletUrl.length() > 0) {
						try {
							// open the result in the DBS PayLah! app
							Uri uri = Uri.parse(walletUrl);
							Intent in = new Intent();
							in.setAction("android.intent.action.VIEW");
							in.setData(uri);
							in.setComponent(new ComponentName("com.dbs.dbspaylah",
									"com.dbs.dbspaylah.DBSMobileWallet"));
							startActivity(in);
							return true;
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				re = 3;
			}
			if (stepViews != null && currentStep == stepViews.size() - 1) {
				goBack();
			}
			if (re == 2) {
				PlayeApp.instance.showToast(R.string.STR_NO_NETWORK);
			} else {
				PlayeApp.instance.showToast(R.string.STR_PAYMENT_ERROR);
			}
		} else if (msgType == 1118) {
			// Only failures are reported; success just hides progress.
			PlayeApp.instance.hideProgress();
			if (re != 0) {
				PlayeApp.instance.showToast(R.string.STR_GET_SHIPPING_FEE_FAIL);
			}
		} else if (msgType == 1117) {
			// 200 moves on; any other result shows the shipping-fee toast and leaves progress as
			// it is.
			if (re == 200) {
				PlayeApp.instance.hideProgress();
				goNext();
				return true;
			}
			PlayeApp.instance.showToast(R.string.STR_GET_SHIPPING_FEE_FAIL);
		} else if (msgType == 1100) {
			// The reply is forwarded to the checkout session, which reports back through its own
			// listener.
			PlayeApp.instance.hideProgress();
			CheckoutSession.getInstance().onRequestResult(msgType, re, obj);
		} else if (msgType == 1121) {
			// Exchange-rate reply: the confirmation dialog opens in mode 2 with the converted
			// amount in the message; confirming either fetches payment methods or opens the
			// password dialog.
			PlayeApp.instance.hideProgress();
			if (obj == null || !(obj instanceof ExchangeRate)) {
				return true;
			}
			showPasswordDialog(String.format(
					getText(R.string.STR_RATE_TIPS).toString(),
					((ExchangeRate) obj).amount), obj, 2);
		}

		return false;
	}

	/**
	 * Statuses STATE_CANCELLED and STATE_SUCCESS show the query toast and go through
	 * bindSearchButton; every other status cancels the order.
	 */
	private void handlePaymentStatus(OrderResult order) {
		if (order.status == PayHelper.STATE_CANCELLED
				|| order.status == PayHelper.STATE_SUCCESS) {
			PlayeApp.instance.hideProgress();
			PlayeApp.instance.showToast(R.string.STR_QUERY_FAIL);
			bindSearchButton();
		} else {
			if (playeService != null) {
				playeService.cancelOrder(order.orderId);
			}
		}
	}

	/**
	 * Redraws the wallet labels from the checkout session's quote, not from the app cart; with no
	 * quote nothing changes. With isWallet true the other-amount label shows the whole total;
	 * otherwise it shows the total minus the typed amount, e.g. 20.00 - 5 = 15.00.
	 */
	private void refreshBalance(boolean isWallet) {
		// Progress is hidden first, so every path that refreshes the balance also clears the
		// indicator.
		PlayeApp.instance.hideProgress();

		Cart cart = CheckoutSession.getInstance().getQuote();
		if (cart != null) {
			String curre = cart.currency;
			if (curre == null || curre.equalsIgnoreCase("none")) {
				curre = PlayeApp.instance.getCurrency();
			}

			currencyLabel.setText(curre + " ");
			totalPurchaseLabel.setText(curre + " "
					+ priceFormat.format(orderTotal));
			String availableText = getText(R.string.STR_AVAILABLE).toString();
			if (isWallet) {
				otherAmountLabel.setText(curre + " " + priceFormat.format(orderTotal));
			} else {
				String useAmountText = useAmountEdit.getText().toString();
				float useAmount = PlayeUtils.parseFloatSafe(useAmountText);
				float rem = orderTotal - useAmount;
				otherAmountLabel.setText(curre + " " + priceFormat.format(rem));
			}
			leftAmountLabel.setText(curre
					+ priceFormat.format(walletBalance));
		}
	}

	/**
	 * Requires "username=" in the URL followed by another parameter: the value up to the next "&"
	 * is replaced with the phone number without "+", and the index page path becomes the user-info
	 * path. For "…/payapi/netipay/index.aspx?username=abc&x=1" and "+6512345678" the result is
	 * "…/payapi/netipay/userinfo.aspx?username=6512345678&x=1".
	 */
	private void redirectToUserInfo(String paymentUrl, String phoneNo) {
		String newPhoneNo = phoneNo.replace("+", "");
		String indStr = "username=";
		int pos = paymentUrl.indexOf(indStr);
		String pssString = paymentUrl.substring(pos + indStr.length());
		int end = pssString.indexOf("&");
		String originUser = pssString.substring(0, end);
		// String.replace swaps every occurrence of the old user value in the URL, not only the
		// username parameter.
		String newUrl = paymentUrl.replace(originUser, newPhoneNo);

		String subString = "payapi/netipay/index.aspx";
		String replaceString = "payapi/netipay/userinfo.aspx";
		newUrl = newUrl.replace(subString, replaceString);

		Intent h5Page = new Intent(this, MakePay.class);
		h5Page.putExtra("url", newUrl);
		startActivity(h5Page);
		AnalyticsTracker.pauseAppseeRecording();
	}

	private void openPayPage(String from, String customer) {
		// Adds "&cid=" and the customer id to the pay URL and also passes the id as its own extra.
		String newPhoneNo = from + "&cid=" + customer;
		Intent h5Page = new Intent(this, MakePay.class);
		h5Page.putExtra("url", newPhoneNo);
		h5Page.putExtra("cid", customer);
		startActivity(h5Page);
		AnalyticsTracker.pauseAppseeRecording();
	}

	/**
	 * The dialog and its listener are built once; each call sets the result code, tag, labels and
	 * text for the current use. The listener then branches on getResultCode: 1 checks the password
	 * and calls submitPayment, 2 continues after the rate confirmation, and any other code deletes
	 * the address stored in the tag.
	 */
	private void showPasswordDialog(String tips, Object obj, int mode) {
		if (passwordDialog == null) {
			passwordDialog = new PopupDialog(this);
			passwordDialog.setIconRes(0);
			passwordDialog.setCanceledOnTouchOutside(true);
			passwordDialog
					.setConfirmListener(new PopupDialog.ConfirmListener() {
						@Override
						public boolean onConfirm(boolean confirm) {
							if (confirm) {
								int ret = passwordDialog.getResultCode();
								if (ret == 1) {
									if (passwordDialog.getInput().trim().length() < 1) {
										PlayeApp.instance.showToast(R.string.STR_INPUT_PASSWORD);
										return false;
									}
									UserProfile2 up = PlayeApp.instance
											.getProfile();
									if (up == null) {
										PlayeApp.instance
												.showToast(R.string.STR_USER_ABNORMAL);
										return false;
									}

									if (passwordDialog.getInput() == null) {
										return false;
									}

									useAmountEdit.getText().toString();

									submitPayment();

								} else if (ret == 2) {
									// After the rate confirmation, no wallet amount means the
									// payment methods are fetched again; otherwise the password
									// dialog is reopened in mode 1.
									if (payChoice == 2) {
										if (playeService.fetchPaymentMethods()) {
											PlayeApp.instance
													.showProgress(CheckOutActivity.this);
										} else {
											PlayeApp.instance
													.showToast(R.string.STR_PAYMENT_ERROR);
										}
									} else {
										showPasswordDialog(null, null, 1);
									}
								} else {
									if (playeService != null
											&& passwordDialog.getTag() instanceof Address) {
										Address add = (Address) passwordDialog
												.getTag();
										if (playeService.removeAddress(add)) {
											PlayeApp.instance
													.showProgress(CheckOutActivity.this);
										} else {
											PlayeApp.instance
													.showToast(R.string.STR_DELETE_FAIL);
										}
									}
								}
							}
							return true;
						}
					});
		}

		// Mode 1 shows the password input; any other mode shows the given message without input.
		passwordDialog.setResultCode(mode);
		if (mode == 1) {
			passwordDialog.setTag(obj);
			passwordDialog.setButtonLabels(R.string.STR_OK, R.string.STR_CANCEL_CAP);
			passwordDialog.setTitleRes(R.string.STR_PASSWORD);
			passwordDialog.setMessageRes(R.string.STR_ENTER_PASSWORD);
			passwordDialog.setInputVisible(true);
		} else {
			passwordDialog.setTag(obj);
			passwordDialog.setButtonLabels(R.string.STR_OK, R.string.STR_CANCEL_CAP);
			passwordDialog.setTitleRes(R.string.STR_CHECKOUT);
			passwordDialog.setMessage(tips);
			passwordDialog.setInputVisible(false);
		}
		passwordDialog.show();
	}

	/**
	 * Measures the swipe area of an address row: the action layout's measured width plus its left
	 * and right margins, e.g. 120 + 8 + 8 = 136 pixels.
	 */
	private AddressSwipeListView.SwipeWidthCallback addressSwipeCallback = new AddressSwipeListView.SwipeWidthCallback() {

		@Override
		public int measureRightView(View itemView) {
			View actionView = itemView
					.findViewById(R.id.lLActionLayout);
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) actionView
					.getLayoutParams();
			int right = actionView.getMeasuredWidth() + params.leftMargin;
			right += params.rightMargin;
			return right;
		}
	};

	/**
	 * Builds the summary step's footer (promo field, subtotal, shipping, total, delivery label and
	 * confirm button) and its header, and adds both to the cart list. The adapter is set later in
	 * refreshOrderSummary.
	 */
	private void setupPromoFooter() {
		LayoutInflater inflater = LayoutInflater.from(this);
		View promoView = inflater.inflate(
				R.layout.playe_cart_checkout3_footer, null);
		cartList.setFooterDividersEnabled(true);
		cartList.addFooterView(promoView);

		promoEdit = (EditText) promoView.findViewById(R.id.etPromo);
		promoApplyButton = (Button) promoView.findViewById(R.id.btnPromoApplay);
		promoApplyButton.setOnClickListener(this);
		promoTipsLabel = (TextView) promoView.findViewById(R.id.tvPromoTips);
		subTotalLabel = (TextView) promoView.findViewById(R.id.tvSubTotal);
		promoCodeLabel = (TextView) promoView.findViewById(R.id.tvPromoCode);
		shippingFeeLabel = (TextView) promoView.findViewById(R.id.tvShippingFee);
		totalLabel = (TextView) promoView.findViewById(R.id.tvTotal);
		deliveryLabelText = (TextView) promoView.findViewById(R.id.tvDelivery);

		confirmNextButton = (Button) promoView
				.findViewById(R.id.btnConfirmNext);
		confirmNextButton.setOnClickListener(this);

		View cartHead = inflater.inflate(
				R.layout.playe_cart_checkout3_header, null);

		cartList.addHeaderView(cartHead);
	}

	/**
	 * Redraws the summary from the app cart. Items flagged by isExcludedProduct are summed
	 * separately and taken off the subtotal. The promo and referral fields follow the cart, and
	 * orderTotal and walletFullyCovers are set from cart.total. The item adapter is created once
	 * and then only updated.
	 */
	private void refreshOrderSummary() {
		Cart cart = PlayeApp.instance.getCart();
		if (cart != null) {
			String curre = cart.currency;
			if (curre == null || curre.equalsIgnoreCase("none")) {
				curre = PlayeApp.instance.getCurrency();
			}

			// split shipping fee products from the listed products
			ArrayList<ProductDetailData> expanded = new ArrayList<ProductDetailData>();
			ArrayList<ProductDetailData> pds = new ArrayList<ProductDetailData>();
			if (cart.items != null && cart.items.size() > 0) { 
				for (ProductDetailData pd : cart.items) {
					if (PlayeUtils.isExcludedProduct(pd)) {
						expanded.add(pd);
					} else {
						pds.add(pd);
					}
				}
			}
			// Adds price × quantity for each flagged item: one at 5.00 with quantity 2 gives
			// 10.00, so a subtotal of 50.00 shows as 40.00.
			float selected = 0;
			if (expanded != null) {
				for (ProductDetailData p : expanded) {
					float price = PlayeUtils.parseFloatSafe(p.productDetail.final_price);
					selected += price * p.iNum;
				}
			}

			float discountVal = PlayeUtils.parseFloatSafe(cart.subTotal);
			discountVal -= selected;
			String discountText = priceFormat.format(discountVal);
			subTotalLabel.setText(curre + discountText);

			float shipping = 0;
			// Without flagged items the cart's shipping fee is shown; otherwise the flagged sum is
			// shown as the shipping fee.
			if (selected < 0.001) {
				shipping = PlayeUtils.parseFloatSafe(cart.shippingFee);
				String shippingFeeText = priceFormat.format(shipping);
				shippingFeeLabel.setText(curre + shippingFeeText);
			} else {
				String shippingFeeText = priceFormat.format(selected);
				shippingFeeLabel.setText(curre + shippingFeeText);
			}

			// promo code
			if (cart.promoCode != null && cart.promoCode.length() >= 1) {
				promoEdit.setText(cart.promoCode);
				promoEdit.setEnabled(false);
				promoState = 1;
				promoApplyButton.setText(R.string.STR_REMOVE);
			} else {
				promoEdit.setText("");
				promoEdit.setEnabled(true);
				promoState = 0;
				promoApplyButton.setText(R.string.STR_APPLAY);
			}

			// referral
			if (cart.referralUse != null) {
				float ref = PlayeUtils.parseFloatSafe(cart.referralUse);
				String refereeString = priceFormat.format(ref);
				referralUseLabel.setText(curre + refereeString);
			} else {
				referralUseLabel.setText(curre + "0.00");
			}

			if (cart.referralTotal != null) {
				float referral = PlayeUtils.parseFloatSafe(cart.referralTotal);
				String refereeString = priceFormat.format(referral);
				String tips = String.format(
						getText(R.string.STR_TOTAL_REFERRAL_BONUS).toString(),
						curre + refereeString);
				referralTotalLabel.setText(tips);
			} else {
				String tips = String.format(
						getText(R.string.STR_TOTAL_REFERRAL_BONUS).toString(),
						curre + "0.00");
				referralTotalLabel.setText(tips);
			}
			 
			if (cart.promoTips == null) {
				cart.promoTips = "";
			}

			if (cart.promoDiscount != null) {
				float promo = PlayeUtils.parseFloatSafe(cart.promoDiscount);
				if (promo < 0.001) {
					promoTipsLabel.setText("");
					promoTipsLabel.setVisibility(View.GONE);
					promoCodeLabel.setText(curre + "0.00");
				} else {
					String promoText = priceFormat.format(promo);
					promoTipsLabel.setText(cart.promoTips);
					promoTipsLabel.setVisibility(View.VISIBLE);
					promoCodeLabel.setText(curre + promoText);
				}
			} else {
				promoTipsLabel.setText("");
				promoTipsLabel.setVisibility(View.GONE);
				promoCodeLabel.setText(curre + "0.00");
			}

			// A total below 0.001 counts as nothing left to pay; orderTotal then caps the wallet
			// amount and feeds payChoice.
			float total = PlayeUtils.parseFloatSafe(cart.total);
			if (total < 0.001) {
				walletFullyCovers = true;
			} else {
				walletFullyCovers = false;
			}

			orderTotal = total;

			String totalString = priceFormat.format(total);
			totalLabel.setText(curre + totalString);

			if (digitalOnly) {
				deliveryLabelText.setText(getText(R.string.STR_DIGITAL)
						.toString());
			} else {
				if (pickUpCheck.isChecked()) {
					deliveryLabelText.setText(getText(R.string.STR_PICK_UP_SELF)
							.toString());
				} else {
					deliveryLabelText.setText(getText(R.string.STR_DELIVER)
							.toString());
				}
			}

			if (cartAdapter == null && pds != null) {
				cartAdapter = new CartItemAdapter(this, pds,
						new CartItemAdapter.CartListener() {

							@Override
							public void onCartChanged() {

							}

							@Override
							public void onQuantityClicked(Button carbtn) {

							}

							@Override
							public void requestImageDownload(MediaData md) {

							}

							@Override
							public Bitmap getCachedBitmap(String name) {								
								return CheckOutActivity.this.getCachedBitmap(name);
							}

							@Override
							public void cacheBitmap(String name, Bitmap bm) { 
								CheckOutActivity.this.cacheBitmap(name, bm);
							}
						}, false);
				cartAdapter.setCompactMode(true);
				cartList.setAdapter(cartAdapter);
			} else if (pds != null) {
				cartAdapter.setItems(pds);
			}

			AnalyticsTracker.startScreenRecordActivity(this);
			
		}
	}

	/**
	 * Creates the payment adapter on the first list and only swaps its items afterwards; a null
	 * list changes nothing.
	 */
	private void setPaymentMethods(ArrayList<PaymentMethod> methods) {
		if (methods != null) {
			if (paymentAdapter == null) {
				paymentAdapter = new PaymentAdapter(this, methods);
				paymentList.setAdapter(paymentAdapter);
			} else {
				paymentAdapter.setItems(methods);
			}
		}
	}

	/**
	 * Returns the label text exactly as shown, including any "+", so it is prepended to the mobile
	 * number as is.
	 */
	private String countryCode() {
		return countryCodeLabel.getText().toString();
	}

	/**
	 * Fills each store's distance from its LOCATION_X (longitude) and LOCATION_Y (latitude) to the
	 * user's position; with locResult 0 every distance is 0. Coordinates are parsed with
	 * Double.parseDouble, so a non-numeric value throws.
	 */
	private void computeDistances(ArrayList<WAREHOUSE> shops) {
		if (shops != null) {
			int len = shops.size();
			for (int i = 0; i < len; i++) {
				WAREHOUSE shop = shops.get(i);
				if (shop != null) {
					double lon = Double.parseDouble(shop.getLOCATION_X());
					double lat = Double.parseDouble(shop.getLOCATION_Y());
					if (locResult == 0) {
						shop.setDistance(0);
					} else {
						double distance = DistanceCalculator.getInstance().distance(
								lon, lat, longitude, latitude);
						shop.setDistance(distance);
					}
				}
			}
		}
	}

	/**
	 * Rebuilds the markers from scratch. The old list and selection are dropped, the map is
	 * cleared, the user's position marker is added, and then one marker per store is added, with
	 * the adapter's selected position (clamped to the last store) using the selected icon. All
	 * positions feed boundsBuilder for the camera fit in showMapView.
	 */
	private void refreshMarkers(ArrayList<WAREHOUSE> shops) {
		boundsBuilder = LatLngBounds.builder();
		markers = new ArrayList<Marker>();
		selectedMarker = null;
		
		showSelectedShop();	

		if (googleMap != null) {
			googleMap.clear();

			LatLng curr = new LatLng(latitude, longitude);
			MarkerOptions cm = new MarkerOptions();
			cm.position(curr).icon(
					BitmapDescriptorFactory
							.fromResource(R.drawable.icon_currentlocation))
					.title(getString(R.string.STR_YOU_ARE_HERE));
			googleMap.addMarker(cm);
			boundsBuilder.include(curr);

			if (shops != null) {
				int selPos = 0;
				int size = shops.size();
				if (size > 0) {
					if (shopAdapter != null) {
						selPos = shopAdapter.getSelectedPosition();
						// A selected position beyond the list, left from a longer list, is clamped
						// to the last store so one marker still gets the selected icon.
						if (selPos >= size) {
							selPos = size - 1;
						}
					}
				}
				for (int m = 0; m < size; m++) {
					WAREHOUSE shop = shops.get(m);					
					if (shop != null) {

						double x = Double.parseDouble(shop.getLOCATION_X());
						double y = Double.parseDouble(shop.getLOCATION_Y());

						if (googleMap != null) {
							// LatLng takes latitude first, so LOCATION_Y comes before LOCATION_X
							// here.
							LatLng pos = new LatLng(y, x);
							MarkerOptions mo = new MarkerOptions();
							int resId = R.drawable.icon_location_playe;
							if (m == selPos) {
								resId = R.drawable.icon_location_selected;
							}
							mo.position(pos).icon(
									BitmapDescriptorFactory
											.fromResource(resId));

							Marker marker = googleMap.addMarker(mo);

							boundsBuilder.include(pos);								
							// A marker is added only for a non-null store, so marker indices match
							// store positions only while no entry is null.
							markers.add(marker);
							if (m == selPos) {								
								selectedMarker = marker;
							}
						}
					}
				}
			}

		}
	}

	/**
	 * Fills the store panel from the adapter's selected warehouse; this expects a selection to
	 * exist whenever the adapter does.
	 */
	private void showSelectedShop(){
		//display selected shop info
		if (shopAdapter != null){
			WAREHOUSE wh = shopAdapter.getSelectedWarehouse();
			
			TextView storeName = (TextView) this.findViewById(R.id.tvShopName);
			TextView storeAddress = (TextView) this.findViewById(R.id.tvShopAddress);
			Button storeDistance = (Button)this.findViewById(R.id.btnShopDistance);
			storeName.setText(wh.getLOC_NAME());
			storeDistance.setText(DistanceCalculator.formatDistance(wh.getDistance()));
			storeAddress.setText(wh.getSTREET());	
		}	
	}

	/**
	 * false hides the list/map switch, the store list and the map. true shows the switch and
	 * either the map, with the camera fitted to all markers with 20 pixels of padding, or the
	 * store list, depending on showingMap; the button colours and icons mark the active mode.
	 */
	private void showMapView(boolean mode) {
		int shopListVisibility = View.GONE;
		int mapViewVisibility = View.INVISIBLE;
		if (!mode) {
			viewSwitchLayout.setVisibility(View.GONE);
			shopListVisibility = View.GONE;
			mapViewVisibility = View.INVISIBLE;
		} else {
			viewSwitchLayout.setVisibility(View.VISIBLE);
			int norColor = ContextCompat.getColor(this,
					R.color.COLOR_NORMAL_TEXT);
			int selColor = ContextCompat.getColor(this,
					R.color.COLOR_PICKUP_BTN_TOP_SELECT);
			if (showingMap) {
				mapViewVisibility = View.VISIBLE;
				mapView.setVisibility(View.VISIBLE);
				
				mapViewButton.setTextColor(selColor);
				mapViewButton.setCompoundDrawablesWithIntrinsicBounds(
						ContextCompat.getDrawable(this, R.drawable.icon_mapview_h), null,
						null, null);
				listViewButton.setTextColor(norColor);
				listViewButton.setCompoundDrawablesWithIntrinsicBounds(
						ContextCompat.getDrawable(this, R.drawable.icon_listview), null,
						null, null);

				if (googleMap != null) {
					if (boundsBuilder != null){
						googleMap.moveCamera(CameraUpdateFactory
								.newLatLngBounds(boundsBuilder.build(), 20));
					}					
				}
			} else {
				shopListVisibility = View.VISIBLE;
				mapViewButton.setTextColor(norColor);
				mapViewButton.setCompoundDrawablesWithIntrinsicBounds(
						ContextCompat.getDrawable(this, R.drawable.icon_mapview), null,
						null, null);
				listViewButton.setTextColor(selColor);
				listViewButton.setCompoundDrawablesWithIntrinsicBounds(
						ContextCompat.getDrawable(this, R.drawable.icon_listview_h), null,
						null, null);
			}
		}

		shopList.setVisibility(shopListVisibility);
		mapView.setVisibility(mapViewVisibility);
	}
	
	/**
	 * Selects a store by position in the adapter, the details panel and the map. The previously
	 * highlighted marker gets the normal icon back before the new one is highlighted. Positions
	 * past the end of the marker list leave the markers as they are.
	 */
	private void selectShop(int pos){
		if (pos < 0) return;
		
		if (shopAdapter != null) {	
			shopAdapter.setSelectedPosition(pos);
			shopAdapter.notifyDataSetChanged();					
		}
		
		showSelectedShop();	
		
		if (markers != null){
			if (pos < markers.size()){
				Marker m = markers.get(pos);
				if (selectedMarker != null) {
					selectedMarker
							.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_playe));	
				}
				selectedMarker = m;
				
				selectedMarker
						.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_location_selected));
			}			
		}	
	}
	
	// selection sort: moves the nearest remaining warehouse to position i
	private void sortWarehousesByDistance(ArrayList<WAREHOUSE> shops){
		// Example with distances [3, 1, 2]: i = 0 finds 1 and moves it to the front, giving [1, 3,
		// 2]; i = 1 finds 2, giving [1, 2, 3]. The candidate replaces the current nearest only on
		// a strictly smaller distance.
		if (shops == null) return;
		int len = shops.size();
		for (int i = 0; i < len; i++) {
			WAREHOUSE nearest = shops.get(i);
			for (int j = i + 1; j < len; j++) {
				WAREHOUSE candidate = shops.get(j);
				if (nearest.getDistance() > candidate.getDistance()) {
					nearest = candidate;
				}
			}
			
			// The remove-then-insert at i keeps the list size the same, so len stays valid for the
			// loop.
			shops.remove(nearest);
			shops.add(i, nearest);
		}
	}
}
