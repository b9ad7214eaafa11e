/*
 * Shows the shopping cart split into a digital tab and a physical tab, and starts checkout for
 * either one. onCreate splits the cart list it gets from PlayeApp by product type into
 * digitalItems and physicalItems, builds a list adapter with a totals footer for each, fetches
 * warehouse stock for the physical items, and starts two location sources: a NetworkLocator and a
 * cell-tower lookup through the bound service. Physical checkout keeps only the warehouses that
 * can cover every quantity, asks the service for delivery info and, once msgCallback receives it,
 * opens CheckOutActivity. Digital checkout first posts a stock check and opens
 * DigitalCheckOutActivity when it passes. Both checkout screens get the location result and
 * coordinates gathered here as intent extras.
 */
package com.ralrevik.transaction;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.ralrevik.user.UserProfile2;
import com.ralrevik.activity.TermsPageActivity;
import com.ralrevik.customview.BadgeView;
import com.ralrevik.customview.PickerDialog;
import com.ralrevik.customview.PickerView;
import com.ralrevik.customview.PopupDialog;
import com.ralrevik.data.DeliveryInfoData;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.ProductStock;
import com.ralrevik.data.RequestProductID;
import com.ralrevik.data.WAREHOUSE;
import com.ralrevik.digital.CheckDPStockRequest;
import com.ralrevik.digital.CheckDPStockRespond;
import com.ralrevik.digital.DataList;
import com.ralrevik.digital.Product;
import com.ralrevik.helper.LocationDecoder;
import com.ralrevik.helper.NetworkLocator;
import com.ralrevik.permission.PermissionCallback;
import com.ralrevik.permission.PermissionManager;
import com.ralrevik.playe.ApiClient;
import com.ralrevik.playe.BaseFrameActivity;
import com.ralrevik.playe.LoginActivity;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.playe.userprofile.AddressSwipeListView;
import com.ralrevik.transaction.checkout.CheckoutSession;
import com.elvalia.mechat.CommonUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Button taps reach this activity through onClick, and service replies through msgCallback, which
 * tells cart, delivery-info and cell-location results apart by numeric type. The TabLayout
 * callbacks are empty because tab switching is handled by a TabHost listener set up in setupTabs.
 */
public class CartActivity extends BaseFrameActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener {
    /**
     * Static flags outlive any one activity instance, so onCreate resets both to false.
     * deliveryInfoReady keeps setupDeliveryCheckout from leaving this screen until delivery info
     * has arrived.
     */
    private static boolean cartUpdated = false;
    private static boolean deliveryInfoReady = false;
    private CheckBox cardTermsCheckBox;
    /**
     * Both footer builders assign this field, so after onCreate it points at the digital footer's
     * terms text. Both terms views still send their clicks to onClick.
     */
    private TextView cardTermsText; // linkable
    /**
     * Created on first use in showQuantityPicker and reused after that. quantityOptions holds the
     * labels "1" to n and is rebuilt each time the picker opens.
     */
    private PickerDialog quantityPicker;
    private ArrayList<String> quantityOptions;
    DecimalFormat priceFormat = new DecimalFormat("0.00");
    /**
     * Quantity button of the row whose picker is open. Its tag carries the ProductDetailData being
     * edited, and the picker listeners read it at the moment they fire.
     */
    private Button selectedButton = null;
    private Button checkOutButton;
    private PopupDialog messageDialog;
    /**
     * These three values go to both checkout screens as the extras "iLocResult", "iLon" and
     * "iLat". They stay 0 until updateLocation stores a result.
     */
    private int locationResult = 0; // 1 located; 0 not located
    private double latitude = 0;
    private double longitude = 0;
    private NetworkLocator locationTracker;
    private int locationState = 0; // 0 initial; 1 tracker located; 2 tracker failed; 3 cell located; 4 cell lookup failed
    TabHost tabHost;
    TabWidget tabWidget;
    BadgeView digitalBadge;
    BadgeView physicalBadge;
    private AddressSwipeListView cartListView; // carts
    private CartItemAdapter physicalAdapter;
    private CartAdapter digitalAdapter;
    private LinearLayout emptyPhysicalLayout; // layout for no product
    private LinearLayout emptyDigitalLayout; // layout for no product
    private TextView physicalTotalPrice;
    private TextView physicalItemCount;
    private AddressSwipeListView digitalCartListView; // carts
    ArrayList<ProductDetailData> cartProducts ;
    TextView digitalTotalPrice;
    TextView digitalItemCount;
    private CheckBox digitalTermsCheckBox;
    private Button digitalCheckOutButton;
    /**
     * Filled in onCreate with the same objects as cartProducts, so quantity and limit changes made
     * through these lists show up in cartProducts as well.
     */
    ArrayList<ProductDetailData> physicalItems = new ArrayList<>();
    ArrayList<ProductDetailData> digitalItems = new ArrayList<>();
    RequestProductID productIdRequest = new RequestProductID();
    /**
     * Comma-separated entity ids built by updateNotifyBadge, for example "12,34" for two physical
     * items.
     */
    String productIdList = "";
    /**
     * productStocks holds the warehouse stock reply. warehouses is the candidate list that
     * filterAvailableWarehouses rebuilds at physical checkout, and it is passed to
     * CheckOutActivity as "wareHouseList".
     */
    private List<ProductStock> productStocks = null;
    private List<WAREHOUSE> warehouses = null;
    /**
     * Main-thread handler that waits for the service binding. Message 1 starts the cell lookup
     * once playeService is set; until then it posts itself again. onDestroy removes any pending
     * message.
     */
    private Handler retryHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            switch (msg.what) {
                case 1: {
                    if (playeService != null) {
                        requestLocation();
                    }
                    else {
                        // Polls every 250 ms for as long as the service stays unbound and the
                        // activity is alive.
                        retryHandler.sendEmptyMessageDelayed(1, 250);
                    }
                }
                break;
            }
        }
    };

    /**
     * Merges the tracker's result with the state of the cell lookup, so that a fix from either
     * source is kept and "not located" is recorded only after both have failed.
     */
    private NetworkLocator.LocationCallback locationListener = new NetworkLocator.LocationCallback() {
        @Override
        public void onLocation(int state, double longitude, double latitude) {
            PlayeUtils.logError("[location]state:" + locationState + " lat:" + latitude + " lon:" + longitude);
            // A cell fix (state 3) wins, so tracker reports that arrive after it are ignored.
            if (locationState == 3) {
                return;
            }
            // A tracker fix is stored and becomes state 1. msgCallback then ignores a later cell
            // reply.
            if (state == 1) {
                updateLocation(1, latitude, longitude);
                locationState = 1;
            } else {
                // The tracker failed. If the cell lookup had already failed (state 4), "not
                // located" is recorded. Otherwise state 2 marks the tracker failure, and the cell
                // failure path in msgCallback keeps that state.
                if (locationState == 4) {
                    updateLocation(0, latitude, longitude);
                } else {
                    locationState = 2;

                }
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The custom-title feature is requested before initDrawers installs the layout and filled
        // in after it. Android requires this order for FEATURE_CUSTOM_TITLE.
        this.requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        initDrawers(R.layout.playe_cart);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.playe_nomal_title);
        setPageType(23);
        // Resets the static flags left over from any earlier cart screen.
        cartUpdated = false;
        deliveryInfoReady = false;;
        setTitleRes(R.string.STR_SHOPPING_CART);
        setBackClickListener(this);
        // tabHost has to exist before the badges are attached to its TabWidget and before
        // showOtherDeviceLoginDialog selects a tab.
        performPendingAction(); //(setup)
        tabWidget =  (TabWidget) findViewById(android.R.id.tabs);
        // Badge index 0 attaches to the digital tab and index 1 to the physical tab, matching the
        // order in which setupTabs adds them.
        digitalBadge = new BadgeView(this, tabWidget, 0);
        physicalBadge = new BadgeView(this, tabWidget, 1);
        physicalBadge.setBadgePosition(5);
        digitalBadge.setBadgePosition(5);
        // In deals mode the tab strip is hidden, but both lists are still built below.
        if (PlayeApp.instance.isShowDeals()) {
            tabWidget.setVisibility(View.GONE);
        }
        else {
            tabWidget.setVisibility(View.VISIBLE);
        }
        // The starting badge colors mark the physical tab as selected. Later changes come from the
        // listener in setupTabs.
        digitalBadge.setTextColor(getResources().getColor(R.color.COLOR_TAB_UNSELECT));
        physicalBadge.setTextColor(getResources().getColor(R.color.COLOR_TAB_SELECT));
        digitalBadge.show();
        physicalBadge.show();
        emptyPhysicalLayout = (LinearLayout)findViewById(R.id.lyNone); // empty message
        emptyDigitalLayout = (LinearLayout)findViewById(R.id.lyDigitalNone); // empty message
        cartListView = (AddressSwipeListView)findViewById(R.id.lvCart); // list of products
        digitalCartListView = (AddressSwipeListView)findViewById(R.id.lvDigitalCart);
        cartListView.setFooterViewCanSwipe(false);
        digitalCartListView.setFooterViewCanSwipe(false);
        cartProducts = PlayeApp.instance.getProductDetails();
        int i;
        int physicalPos = 0;
        int digitalPos = 0;
        for (i = 0; i < cartProducts.size(); i++) {
            ProductDetailData cartProduct = cartProducts.get(i);
            // Sets a floor of 1 on the limit so the quantity picker can open before stock is
            // known. updateMaxNumFromStock later replaces this value for physical items, and a
            // failed digital stock check replaces it for digital ones.
            if (cartProduct.iMaxNum < 1) {
                cartProduct.iMaxNum = 1;
            }
            // Products whose type_id is "virtual" go to the digital tab and every other product
            // goes to the physical tab. The indexed adds append, so each list keeps the cart's
            // order.
            if (cartProduct.productDetail.type_id.equals("virtual")) {
                digitalItems.add(digitalPos, cartProduct);
                digitalPos++;
            } else {
                physicalItems.add(physicalPos, cartProduct);
                physicalPos++;
            }
        }
        updateDigitalVisibility(digitalItems);
        updatePhysicalVisibility(physicalItems);
        // Footers must be added before the adapters and totals. The totals write into footer
        // TextViews, and the badge counts in loadStoreAndCart and setupDigitalList subtract the
        // footer row from getCount.
        addPhysicalFooter();
        addDigitalFooter();
        loadStoreAndCart();
        setupDigitalList();
        updatePhysicalTotal(physicalItems);
        updateDigitalTotal(digitalItems);
        // The adapters' image-download callbacks do nothing while playeService is null. Both lists
        // are redrawn when the service becomes ready, so rows drawn before then can request their
        // images.
        setServiceReadyListener(new ServiceReadyListener() {
            @Override
            public void onServiceReady() {
                if (physicalAdapter != null) {
                    physicalAdapter.notifyDataSetChanged();
                }
                if (digitalAdapter != null) {
                    digitalAdapter.notifyDataSetChanged();
                }
            }
        });
        // The tracker starts in state 0, and the cell lookup starts through retryHandler. The
        // rules in locationListener and msgCallback decide which result is kept.
        locationTracker = new NetworkLocator(this, locationListener);
        locationState = 0;
        locationTracker.start();
        retryHandler.sendEmptyMessage(1);
        // Fetches warehouse stock for the physical items. The limits it sets are used by the
        // picker and by checkout.
        updateNotifyBadge();
        showOtherDeviceLoginDialog();
        AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.Cart);
    }

    public void showOtherDeviceLoginDialog() {
        if (digitalItems.size() >= 1 && physicalItems.size() <= 0) {
            tabHost.setCurrentTab(0);
        }
        else if (digitalItems.size() <= 0 && physicalItems.size() >= 1) {
            tabHost.setCurrentTab(1);
        }
        else {
            tabHost.setCurrentTab(0);
        }
    }

    /**
     * First step of digital checkout: sends each digital item's SKU and quantity to the digital
     * stock API while a loading indicator is shown. On a 200 reply, control code 0 opens
     * DigitalCheckOutActivity and closes the cart. Any other code lowers each listed item's limit
     * and quantity to the stock the server reports.
     */
    public void bindSearchButton() {
        List<Product> products = new ArrayList<>();
        for (int i = 0; i < digitalItems.size(); i++) {
            products.add(i, new Product(digitalItems.get(i).productDetail.getSku(), digitalItems.get(i).iNum));
        }
        Call<CheckDPStockRespond> call = ApiClient.getInstance().digitalStockApi.postRawJson(
                new CheckDPStockRequest(products, 36683));
        PlayeUtils.logError("---Request---");
        PlayeUtils.logError("Url : /api/Warehouses/CheckStocks");

        for (int i = 0; i < products.size(); i++) {
            PlayeUtils.logError("Products Code [" + i + "]: " + products.get(i).getProductCode());
            PlayeUtils.logError("Quantity [" + i + "]: " + products.get(i).getQuantity());
        }

        PlayeApp.instance.showLoading(CartActivity.this);
        call.enqueue(new Callback<CheckDPStockRespond>() {
            @Override
            public void onResponse(Call<CheckDPStockRespond> call, Response<CheckDPStockRespond> response) {
                int code = response.code();
                PlayeUtils.logError("---Respond---");
                PlayeUtils.logError("Url : /api/Warehouses/CheckStocks");
                PlayeUtils.logError("Code : " + code);
                CheckDPStockRespond respond = response.body();
                // Loading is hidden before the reply is examined, so every response path clears
                // it; onFailure does the same.
                PlayeApp.instance.hideLoading();
                if (code == 200) {
                    if (respond.getControlCode().intValue() == 0) {
                        // If the service is not bound, a passing stock check goes no further.
                        if (playeService != null) {
                            CheckoutSession.getInstance().startSession(CheckoutSession.CartType.DIGITAL);
                            Intent intent = new Intent(CartActivity.this, DigitalCheckOutActivity.class);
                            // Uses the same location extras as setupDeliveryCheckout uses for the
                            // physical flow.
                            intent.putExtra("iLocResult", locationResult);
                            intent.putExtra("iLon", longitude);
                            intent.putExtra("iLat", latitude);
                            startActivity(intent);
                            finish();
                        }
                    } else {
                        PlayeApp.instance.showToast(R.string.STR_NO_STOCK);
                        List<DataList> dataList = respond.getDataList();

                        // Example: a listed SKU with quantity 2 sets that digital item's iMaxNum
                        // and iNum to 2. Unlisted items keep their values, and the inner break
                        // updates only the first item with that SKU.
                        if (dataList != null && dataList.size() != 0) {
                            for (DataList data : dataList) {
                                for (ProductDetailData productDetailData : digitalItems) {
                                    if (data.getProductCode().equals(productDetailData.productDetail.getSku())) {
                                        productDetailData.iMaxNum = data.getQuantity();
                                        productDetailData.iNum = productDetailData.iMaxNum;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    PlayeApp.instance.showToast(R.string.STR_NETWORK_ABNORMAL);
                }
            }

            @Override
            public void onFailure(Call<CheckDPStockRespond> call, Throwable t) {
                PlayeApp.instance.hideLoading();
                PlayeApp.instance.showToast(R.string.STR_NETWORK_ABNORMAL);
            }
        });
    }

    /**
     * Fetches warehouse stock for the physical items, sending their entity ids as one comma-joined
     * string. A 200 reply is stored in productStocks and used to cap each item's quantity. With no
     * physical items it returns at once and leaves productStocks null. A transport failure is only
     * printed.
     */
    public void updateNotifyBadge() {
        if (physicalItems == null || physicalItems.size() < 1) {
            return;
        }
        productIdList = "";
        for (int i = 0; i < physicalItems.size(); i++) {
            if (i == 0) {
                productIdList = String.valueOf(physicalItems.get(i).productDetail.entity_id);
            } else {
                productIdList = productIdList + "," + physicalItems.get(i).productDetail.entity_id;
            }

        }
        final Call<List<ProductStock>> call = ApiClient.getInstance().warehouseApi.getWarehouseData(
                new RequestProductID(productIdList));
        call.request().url().newBuilder().host(ApiClient.dispatchHost);
        PlayeUtils.logError("---Request---");
        PlayeUtils.logError("Url : /gamific/getWarehouseData");
        PlayeUtils.logError("host:" + call.request().url().host());
        call.enqueue(new Callback<List<ProductStock>>() {
            @Override
            public void onResponse(Call<List<ProductStock>> call, Response<List<ProductStock>> response) {
                int code = response.code();
                PlayeUtils.logError("---Respond---");
                PlayeUtils.logError("Url : /gamific/getWarehouseData");
                PlayeUtils.logError("Code : " + code);

                if (code == 200) {
                    productStocks = response.body();
                    updateMaxNumFromStock();
                }
                else {
                    PlayeApp.instance.showToast(R.string.STR_NETWORK_ABNORMAL);
                }
            }

            @Override
            public void onFailure(Call<List<ProductStock>> call, Throwable e) {
                if (e != null) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * For each physical item, finds the first stock entry whose PRODUCT_ID equals the item's
     * entity id as text, then sets iMaxNum to the largest warehouse QTY, parsed as a float and
     * truncated. Example: QTY values "3" and "7.5" give 7. If no warehouse has a positive amount,
     * the limit is 0 and iNum becomes 0, and showQuantityPicker then shows the out-of-stock toast.
     * Returns false only when no stock has arrived.
     */
    private boolean updateMaxNumFromStock() {
        if (productStocks == null) {
            return false;
        }
        for (ProductDetailData item : physicalItems) {
            if (item.productDetail == null) {
                continue;
            }
            for (ProductStock stock : productStocks ) {
                if (stock.getWAREHOUSE() == null) {
                    continue;
                }
                if (String.valueOf(item.productDetail.entity_id).equals(stock.getPRODUCT_ID())) {
                    int max = 0;
                    for (WAREHOUSE warehouse : stock.getWAREHOUSE()) {
                        float maxNum = PlayeUtils.parseFloatSafe(warehouse.getQTY());
                        if (maxNum > max) {
                            max = (int)maxNum;
                        }
                    }
                    item.iMaxNum = max;
                    if (item.iMaxNum < 1) {
                        item.iNum = 0;
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Removes the first candidate warehouse with the given ID and does nothing if none matches.
     * warehouses must not be null.
     */
    private void removeWarehouse(String warehouseId) {
        for (int i = 0; i < warehouses.size(); i++) {
            if (warehouses.get(i).getID().equals(warehouseId)) {
                warehouses.remove(i);
                break;
            }
        }
    }

    /**
     * Rebuilds warehouses as the set of warehouses that can ship the whole physical cart. It
     * starts from the first stock entry's warehouse list, then for each physical item removes, by
     * ID, every warehouse whose QTY for that item is below the item's quantity. Example:
     * candidates W1 with 5 and W2 with 1, and an item quantity of 2, leave only W1. When
     * productStocks is null it returns at once, and warehouses keeps its previous value.
     */
    private boolean filterAvailableWarehouses() {
        if (productStocks == null) {
            return false;
        }
        if (warehouses == null) {
            warehouses = new ArrayList<>();
        }
        else {
            warehouses.clear();
        }
        // An empty stock list, or a first entry without warehouses, leaves no candidates, so
        // checkout reports insufficient stock.
        if (!productStocks.isEmpty() && productStocks.get(0).getWAREHOUSE() != null) {
            warehouses.addAll(productStocks.get(0).getWAREHOUSE());
        }

        // drop every warehouse that cannot cover the quantity of some cart item
        for (ProductDetailData item : physicalItems) {
            if (item.productDetail == null) {
                continue;
            }
            for (ProductStock stock : productStocks ) {
                if (stock.getWAREHOUSE() == null) {
                    continue;
                }
                if (String.valueOf(item.productDetail.entity_id).equals(stock.getPRODUCT_ID())) {
                    for (WAREHOUSE warehouse : stock.getWAREHOUSE()) {
                        float qty = PlayeUtils.parseFloatSafe(warehouse.getQTY());
                        if (qty < item.iNum) {
                            removeWarehouse(warehouse.getID());
                        }
                    }
                    break;
                }
            }
        }
        return false;
    }

    /**
     * onCreate calls this before anything reads tabHost or creates the badges.
     */
    public void performPendingAction() {
        tabHost = (TabHost) findViewById(R.id.tabHost);
        // A TabHost found by id has to be set up before tabs can be added to it.
        tabHost.setup();
        setupTabs();
    }

    /**
     * Adds the digital tab first and the physical tab second, so index 0 is digital (content tab2)
     * and index 1 is physical (content tab1). showOtherDeviceLoginDialog and the badge indexes
     * rely on this order. Each tab's tag is its localized label, which onTabChanged compares
     * against.
     */
    private void setupTabs() {
        View tabDigitalView = createTabView(tabHost.getContext(), getString(R.string.STR_DIGITAL));
        TabHost.TabSpec tabDigitalSpec = tabHost.newTabSpec(getString(R.string.STR_DIGITAL)).setIndicator(tabDigitalView).setContent(R.id.tab2);
        tabHost.addTab(tabDigitalSpec);
        View tabPhysicalView = createTabView(tabHost.getContext(), getString(R.string.STR_PHYSICAL));
        TabHost.TabSpec tabPhysicalSpec = tabHost.newTabSpec(getString(R.string.STR_PHYSICAL)).setIndicator(tabPhysicalView).setContent(R.id.tab1);
        tabHost.addTab(tabPhysicalSpec);
        // When the new tab's tag is the physical label, the physical badge gets the selected color
        // and the digital badge the unselected one. Any other tab reverses the colors.
        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {


            @Override
            public void onTabChanged(String tabId) {
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    if (tabHost.getTabWidget().getChildAt(i).isSelected()) {
                        if (getString(R.string.STR_PHYSICAL).equals(tabId)) {
                            digitalBadge.setTextColor(getResources().getColor(R.color.COLOR_TAB_UNSELECT));
                            physicalBadge.setTextColor(getResources().getColor(R.color.COLOR_TAB_SELECT));
                        }
                        else {
                            digitalBadge.setTextColor(getResources().getColor(R.color.COLOR_TAB_SELECT));
                            physicalBadge.setTextColor(getResources().getColor(R.color.COLOR_TAB_UNSELECT));
                        }

                    }
                    else {
                        if (getString(R.string.STR_PHYSICAL).equals(tabId)) {
                            digitalBadge.setTextColor(getResources().getColor(R.color.COLOR_TAB_UNSELECT));
                            physicalBadge.setTextColor(getResources().getColor(R.color.COLOR_TAB_SELECT));
                        }
                        else {
                            physicalBadge.setTextColor(getResources().getColor(R.color.COLOR_TAB_UNSELECT));
                            digitalBadge.setTextColor(getResources().getColor(R.color.COLOR_TAB_SELECT));
                        }
                    }
                }
            }

        });

    }
    /**
     * Inflates the shared tab background layout and sets its label. It uses only the context
     * passed in.
     */
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }

    /**
     * Builds the physical list adapter. A quantity tap stores the button and opens the shared
     * picker, bitmaps go through the activity's cache, and missing images are requested from the
     * service only while it is bound.
     */
    public void loadStoreAndCart() {
        physicalAdapter = new CartItemAdapter(this, physicalItems, new CartItemAdapter.CartListener() {
            @Override
            public void onQuantityClicked(Button button) {
                selectedButton = button;
                showQuantityPicker();
            }

            @Override
            public Bitmap getCachedBitmap(String url) {
                return CartActivity.this.getCachedBitmap(url);
            }

            @Override
            public void requestImageDownload(MediaData mediaData) {
                if (playeService != null) {
                    playeService.cacheProductMedia(mediaData);
                }
            }

            @Override
            public void cacheBitmap(String url, Bitmap bitmap) {
                CartActivity.this.cacheBitmap(url, bitmap);
            }

            @Override
            public void onCartChanged() {
                // With one entry or fewer, the empty layout replaces the list. Otherwise the cart
                // badge and footer are refreshed, with the footer total computed from the whole
                // cart minus the digital items.
                if (physicalItems == null || physicalItems.size() <= 1) {
                    emptyPhysicalLayout.setVisibility(View.VISIBLE);
                    cartListView.setVisibility(View.GONE);
                }
                else {
                    updateCartBadge();
                    if (cartListView.getCount() > 0) {
                        // Sets the first visible row's scroll offset back to zero.
                        cartListView.getChildAt(0).scrollTo(0, 0);
                    }
                    updatePhysicalTotalExcludingDigital(PlayeApp.instance.getProductDetails());
                }
                physicalBadge.setText("(" + Integer.toString(physicalItems.size() - 1) + ")");
                physicalBadge.show();


            }

        }, true);
        physicalAdapter.setCompactMode(true);
        cartListView.setAdapter(physicalAdapter);
        // The swipe area is 57 dp converted to pixels with rounding. At density 3.0 that is
        // 57*3+0.5 = 171.5, cast to 171.
        cartListView.setRightViewWidth((int) (57 * getResources().getDisplayMetrics().density + 0.5));
        cartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                physicalAdapter.setSelectedPosition(position);

            }
        });
        // getCount includes the footer added earlier, so the product count is getCount minus one.
        // Example: 3 products plus the footer give 4, and the badge shows "(3)".
        if (cartListView.getCount() > 0) {
            physicalBadge.setText("(" + Integer.toString(cartListView.getCount() - 1) + ")");
            physicalBadge.show();
        }
    }

    /**
     * Digital counterpart of loadStoreAndCart. It uses the same picker and image cache, and turns
     * on the adapter's edit mode.
     */
    public void setupDigitalList() {
        digitalAdapter = new CartAdapter(this, digitalItems, new CartAdapter.CartAdapterListener() {
            @Override
            public void onNumClicked(Button button) {
                selectedButton = button;
                showQuantityPicker();
            }

            @Override
            public Bitmap getCachedBitmap(String url) {
                return CartActivity.this.getCachedBitmap(url);
            }

            @Override
            public void onImageMissing(MediaData mediaData) {
                if (playeService != null) {
                    playeService.cacheProductMedia(mediaData);
                }
            }

            @Override
            public void cacheBitmap(String url, Bitmap bitmap) {
                CartActivity.this.cacheBitmap(url, bitmap);
            }

            @Override
            public void refresh() {
                // Follows the same rule as the physical list: one entry or fewer shows the empty
                // layout, and otherwise the total is taken from the whole cart minus the physical
                // items.
                if (digitalItems == null || digitalItems.size() <= 1) {
                    emptyDigitalLayout.setVisibility(View.VISIBLE);
                    digitalCartListView.setVisibility(View.GONE);
                }
                else {
                    updateCartBadge();
                    if (digitalCartListView.getCount() > 0) {
                        digitalCartListView.getChildAt(0).scrollTo(0, 0);
                    }
                    updateDigitalTotalExcludingPhysical(PlayeApp.instance.getProductDetails());
                }
                digitalBadge.setText("(" + Integer.toString(digitalItems.size() - 1) + ")");
                digitalBadge.show();

            }
        }, true);
        digitalAdapter.setEditMode(true);
        digitalCartListView.setAdapter(digitalAdapter);
        digitalCartListView.setRightViewWidth((int) (57 * getResources().getDisplayMetrics().density + 0.5));
        digitalCartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                digitalAdapter.setSelectedPosition(position);

            }
        });
        // The footer row is subtracted here in the same way as on the physical list.
        if (digitalCartListView.getCount() > 0) {
            digitalBadge.setText("(" + Integer.toString(digitalCartListView.getCount() - 1) + ")");
            digitalBadge.show();
        }
    }

    /**
     * Shows the empty layout and hides the list when physicalItems is null or empty, and does the
     * reverse otherwise.
     */
    public void updatePhysicalVisibility (ArrayList<ProductDetailData> products) {
        if (physicalItems == null) {
            emptyPhysicalLayout.setVisibility(View.VISIBLE);
            cartListView.setVisibility(View.GONE);
        }
        else {
            if (physicalItems.size() < 1) {
                emptyPhysicalLayout.setVisibility(View.VISIBLE);
                cartListView.setVisibility(View.GONE);
            }
            else {
                emptyPhysicalLayout.setVisibility(View.GONE);
                cartListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Shows the empty layout and hides the list when the given list is null or empty, and does the
     * reverse otherwise.
     */
    public void updateDigitalVisibility (ArrayList<ProductDetailData> products) {
        if (products == null) {
            emptyDigitalLayout.setVisibility(View.VISIBLE);
            digitalCartListView.setVisibility(View.GONE);
        }
        else {
            if (products.size() < 1) {
                emptyDigitalLayout.setVisibility(View.VISIBLE);
                digitalCartListView.setVisibility(View.GONE);
            }
            else {
                emptyDigitalLayout.setVisibility(View.GONE);
                digitalCartListView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Inflates the physical footer and keeps references to its total, count, terms checkbox,
     * underlined terms link and checkout button. The link and the button both send clicks to
     * onClick.
     */
    private void addPhysicalFooter() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view=inflater.inflate(R.layout.playe_cart_footer, null);
        cartListView.setFooterDividersEnabled(true);
        cartListView.addFooterView(view);
        physicalTotalPrice = (TextView) view.findViewById(R.id.tvGoodsTotalPrice);
        physicalItemCount = (TextView) view.findViewById(R.id.tvGoodsNum);
        cardTermsCheckBox = (CheckBox) view.findViewById(R.id.chCardTerms);
        cardTermsText = (TextView) view.findViewById(R.id.tvCardTerms);
        cardTermsText.setOnClickListener(this);
        cardTermsText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        checkOutButton = (Button) view.findViewById(R.id.btnCheckOut);
        checkOutButton.setOnClickListener(this);
    }

    /**
     * The digital footer reuses the id tvCardTerms, so its link also opens TermsPageActivity. It
     * has its own checkbox and checkout button.
     */
    private void addDigitalFooter() {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view=inflater.inflate(R.layout.playe_digitalcart_footer, null);
        digitalCartListView.setFooterDividersEnabled(true);
        digitalCartListView.addFooterView(view);
        digitalTotalPrice = (TextView) view.findViewById(R.id.tvDigitalTotalPrice);
        digitalItemCount = (TextView) view.findViewById(R.id.tvDigitalNum);
        digitalTermsCheckBox = (CheckBox) view.findViewById(R.id.chCardTermsDigital);
        cardTermsText = (TextView) view.findViewById(R.id.tvCardTerms);
        cardTermsText.setOnClickListener(this);
        cardTermsText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        digitalCheckOutButton = (Button) view.findViewById(R.id.btnDigitalCheckOut);
        digitalCheckOutButton.setOnClickListener(this);
    }

    /**
     * Adds up price times quantity, using final_price when hasSpecialPrice is true and price
     * otherwise, and skips rows without a detail. Example: 12.50×2 plus 3.00×1 gives "28.00". The
     * currency symbol comes from the first item and falls back to the default when it is null or
     * "none". A null or empty list leaves the footer unchanged.
     */
    private void updatePhysicalTotal(ArrayList<ProductDetailData> products) {
        if (products == null || products.size() < 1)
            return;
        float totalPrice = 0f;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).productDetail == null) {
                continue;
            }
            if (products.get(i).productDetail.hasSpecialPrice()){
                float basicPrice = PlayeUtils.parseFloatSafe(products.get(i).productDetail.final_price);
                totalPrice += (basicPrice * products.get(i).iNum);
            }
            else {
                float basicPrice = PlayeUtils.parseFloatSafe(products.get(i).productDetail.price);
                totalPrice += (basicPrice * products.get(i).iNum);
            }

        }
        DecimalFormat df = new DecimalFormat("0.00");
        int count = products.size();
        String priceValue = df.format(totalPrice);
        String currencySymbol = products.get(0).currency_symbol;
        if (currencySymbol == null || currencySymbol.equalsIgnoreCase("none")) {
            currencySymbol = PlayeApp.instance.getDefaultCurrencySymbol();
        }
        physicalTotalPrice.setText(currencySymbol + priceValue);
        // Exactly one item uses the singular label; any other count uses the plural.
        if (count == 1) {

            physicalItemCount.setText(String.valueOf(count) + " " + getText(R.string.STR_ITEM));
        }
        else {
            physicalItemCount.setText(String.valueOf(count) + " " + getText(R.string.STR_ITEMS));
        }
    }

    /**
     * Same calculation as updatePhysicalTotal, written into the digital footer.
     */
    private void updateDigitalTotal(ArrayList<ProductDetailData> products) {
        if (products == null || products.size() < 1)
            return;
        float totalPrice = 0f;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).productDetail == null) {
                continue;
            }
            if (products.get(i).productDetail.hasSpecialPrice()){
                float basicPrice = PlayeUtils.parseFloatSafe(products.get(i).productDetail.final_price);
                totalPrice += (basicPrice * products.get(i).iNum);
            }
            else {
                float basicPrice = PlayeUtils.parseFloatSafe(products.get(i).productDetail.price);
                totalPrice += (basicPrice * products.get(i).iNum);
            }
        }
        DecimalFormat df = new DecimalFormat("0.00");
        int count = products.size();
        String priceValue = df.format(totalPrice);
        String currencySymbol = products.get(0).currency_symbol;
        if (currencySymbol == null || currencySymbol.equalsIgnoreCase("none")) {
            currencySymbol = PlayeApp.instance.getDefaultCurrencySymbol();
        }
        digitalTotalPrice.setText(currencySymbol + priceValue);
        if (count == 1) {
            digitalItemCount.setText(String.valueOf(count) + " " + getText(R.string.STR_ITEM));
        }
        else {
            digitalItemCount.setText(String.valueOf(count) + " " + getText(R.string.STR_ITEMS));
        }
    }

    /**
     * Starts from the whole cart's total and count, then subtracts each digital item's price times
     * quantity and one count per digital item. Example: physical 10.00×2 plus digital 5.00×1 gives
     * 25.00, minus 5.00 is 20.00, and the count 2−1=1 gets the singular label.
     */
    private void updatePhysicalTotalExcludingDigital(ArrayList<ProductDetailData> products) {
        if (products == null || products.size() < 1)
            return;
        float totalPrice = 0f;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).productDetail == null) {
                continue;
            }
            if (products.get(i).productDetail.hasSpecialPrice()){
                float basicPrice = PlayeUtils.parseFloatSafe(products.get(i).productDetail.final_price);
                totalPrice += (basicPrice * products.get(i).iNum);
            }
            else {
                float basicPrice = PlayeUtils.parseFloatSafe(products.get(i).productDetail.price);
                totalPrice += (basicPrice * products.get(i).iNum);
            }

        }
        DecimalFormat df = new DecimalFormat("0.00");
        int count = products.size();
        if (!digitalItems.isEmpty()) {
            for (int i = 0; i < digitalItems.size(); i++) {
                ProductDetailData digitalItem = digitalItems.get(i);
                float digitalPrice = PlayeUtils.parseFloatSafe(digitalItem.productDetail.hasSpecialPrice()
                        ? digitalItem.productDetail.final_price : digitalItem.productDetail.price);
                totalPrice = totalPrice - digitalPrice * digitalItem.iNum;
                count = count - 1;
            }
        }
        String priceValue = df.format(totalPrice);
        String currencySymbol = products.get(0).currency_symbol;
        if (currencySymbol == null || currencySymbol.equalsIgnoreCase("none")) {
            currencySymbol = PlayeApp.instance.getDefaultCurrencySymbol();
        }
        physicalTotalPrice.setText(currencySymbol + priceValue);
        if (count == 1) {

            physicalItemCount.setText(String.valueOf(count) + " " + getText(R.string.STR_ITEM));
        }
        else {
            physicalItemCount.setText(String.valueOf(count) + " " + getText(R.string.STR_ITEMS));
        }
    }

    /**
     * Mirror of updatePhysicalTotalExcludingDigital: subtracts the physical items from the whole
     * cart and writes the result into the digital footer.
     */
    private void updateDigitalTotalExcludingPhysical(ArrayList<ProductDetailData> products) {
        if (products == null || products.size() < 1)
            return;
        float totalPrice = 0f;
        for (int i = 0; i < products.size(); i++) {
            if (products.get(i).productDetail == null) {
                continue;
            }
            if (products.get(i).productDetail.hasSpecialPrice()){
                float basicPrice = PlayeUtils.parseFloatSafe(products.get(i).productDetail.final_price);
                totalPrice += (basicPrice * products.get(i).iNum);
            }
            else {
                float basicPrice = PlayeUtils.parseFloatSafe(products.get(i).productDetail.price);
                totalPrice += (basicPrice * products.get(i).iNum);
            }

        }
        DecimalFormat df = new DecimalFormat("0.00");
        int count = products.size();
        if (!physicalItems.isEmpty()) {
            for (int i = 0; i < physicalItems.size(); i++) {
                ProductDetailData physicalItem = physicalItems.get(i);
                float physicalPrice = PlayeUtils.parseFloatSafe(physicalItem.productDetail.hasSpecialPrice()
                        ? physicalItem.productDetail.final_price : physicalItem.productDetail.price);
                totalPrice = totalPrice - physicalPrice * physicalItem.iNum;
                count = count - 1;
            }
        }
        String priceValue = df.format(totalPrice);
        String currencySymbol = products.get(0).currency_symbol;
        if (currencySymbol == null || currencySymbol.equalsIgnoreCase("none")) {
            currencySymbol = PlayeApp.instance.getDefaultCurrencySymbol();
        }
        digitalTotalPrice.setText(currencySymbol + priceValue);
        if (count == 1) {
            digitalItemCount.setText(String.valueOf(count) + " " + getText(R.string.STR_ITEM));
        }
        else {
            digitalItemCount.setText(String.valueOf(count) + " " + getText(R.string.STR_ITEMS));
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the physical rows each time the activity returns to the foreground; the digital
        // list is not refreshed here.
        if (physicalAdapter != null) {
            physicalAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Stops the service-polling messages and the tracker before the activity is torn down.
        retryHandler.removeMessages(1);
        if (locationTracker != null) {
            locationTracker.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgvBack:
                finish();
                break;
            case R.id.tvCardTerms:
                Intent it = new Intent(this, TermsPageActivity.class);
                startActivity(it);
                break;
            case R.id.btnCheckOut:
                PlayeUtils.logError("Checkout button clicked");
                // The terms must be accepted first. Otherwise a message dialog is shown through
                // switchTheme.
                if (!cardTermsCheckBox.isChecked()) {
                    switchTheme(R.string.STR_NO_AGREE_TERMS);
                }
                else {
                    UserProfile2 userProfile = PlayeApp.instance.getProfile();
                    // Checkout continues only when a profile exists and its points field is
                    // exactly 1. In every other case, including no profile, LoginActivity opens.
                    // An empty cart from PlayeApp does nothing.
                    if (userProfile != null && userProfile.points == 1) {
                        if (PlayeApp.instance.getProductDetails().size() != 0 ) {
                            // Warehouses are filtered at click time with the current quantities.
                            // If stock never arrived, warehouses stays null and the toast names
                            // the first physical item.
                            filterAvailableWarehouses();
                            if (warehouses == null || warehouses.size() < 1) {
                                String outOfStockMsg = String.format(getText(R.string.STR_INSUFFICIENT_STOCKS).toString(),
                                        physicalItems.get(0).productDetail.name);
                                PlayeApp.instance.showToast(outOfStockMsg);
                            }
                            else if (playeService != null) {
                                PlayeUtils.logError("Requesting delivery info...");
                                // The delivery-info reply comes back through msgCallback type
                                // 1120, which opens checkout. The PHYSICAL session starts now.
                                // With no bound service, nothing happens.
                                playeService.requestInfo();
                                CheckoutSession.getInstance().startSession(CheckoutSession.CartType.PHYSICAL);
                            }
                        }
                    }
                    else {
                        Intent i = new Intent(this, LoginActivity.class);
                        startActivity(i);
                    }
                }
                break;
            case R.id.btnDigitalCheckOut:
                // Uses the same terms and profile checks as the physical flow, then runs the
                // digital stock check.
                if (!digitalTermsCheckBox.isChecked()) {
                    switchTheme(R.string.STR_NO_AGREE_TERMS);
                }
                else {
                    UserProfile2 userProfile = PlayeApp.instance.getProfile();
                    if (userProfile != null && userProfile.points == 1) {
                        if (PlayeApp.instance.getProductDetails().size() != 0 ) {
                            bindSearchButton();
                        }
                    }
                    else {
                        Intent i = new Intent(this, LoginActivity.class);
                        startActivity(i);
                    }
                }
                break;
        }
    }

    /**
     * Shows one message in a popup titled with the cart title, with only an OK button; every
     * confirm returns true. The dialog is created once and reused.
     */
    public void switchTheme(int messageRes) {
        if (messageDialog == null) {
            messageDialog = new PopupDialog(this);
            messageDialog.setIconRes(0);
            messageDialog.setConfirmListener(new PopupDialog.ConfirmListener() {
                @Override
                public boolean onConfirm(boolean byButton) {
                    return true;
                }
            });
        }
        messageDialog.setButtonLabels(R.string.STR_OK, -1);
        messageDialog.setTitleRes(R.string.STR_SHOPPING_CART);
        messageDialog.setMessageRes(messageRes);
        messageDialog.show();
    }

    @Override
    public boolean msgCallback(int type, int subType, Object msg) {
        super.msgCallback(type, subType, msg);
        if (type == 502) {
            if (physicalAdapter != null) {
                physicalAdapter.notifyDataSetChanged();
            }
        }
        else if (type  == 1100) {
            if (subType == 303) {
                PlayeApp.instance.hideLoading();
                Intent i = new Intent(this, LoginActivity.class);
                startActivity(i);
            }
            else if (subType == 205) {
                PlayeApp.instance.hideLoading();
                if (msg != null && msg instanceof String) {
                    PlayeApp.instance.showToast((String)msg);
                }
            }
            else if (subType == 200) {
                // Cart success sets cartUpdated, recomputes both footers and tries to continue.
                // setupDeliveryCheckout moves on only once delivery info has also arrived.
                cartUpdated = true;
                PlayeApp.instance.getProductDetails();
                updatePhysicalTotal(physicalItems);
                updateDigitalTotal(digitalItems);
                setupDeliveryCheckout();
            }
            else {
                PlayeApp.instance.hideLoading();
                if (msg != null && msg instanceof String) {
                    PlayeApp.instance.showToast((String)msg);
                }
                else {
                    PlayeApp.instance.showToast(R.string.STR_CARD_FAIL);
                }
            }
        }
        else if (type == 1120) {
            PlayeUtils.logError("SERVER_TYPE_GAMIFIC_DELIVERY_INFO callback");
            PlayeUtils.logError("istate:: " + subType);
            PlayeUtils.logError("msg==null? " + (msg==null));
            if (subType == 1 && msg != null) {
                // The delivery info is stored in static fields of both checkout activities before
                // either one opens, so whichever one setupDeliveryCheckout starts can read it.
                DigitalCheckOutActivity.deliveryInfo = (DeliveryInfoData)msg;
                CheckOutActivity.deliveryInfo = (DeliveryInfoData)msg;
                deliveryInfoReady = true;
                setupDeliveryCheckout();
            }
            else {
                PlayeApp.instance.hideLoading();
                PlayeApp.instance.showToast(R.string.STR_DELIVERY_INFO_FAIL);
            }
        }
        else if (type == 30000) {
            // Hides the loading shown by requestLocation on every cell reply, including the
            // failure calls that requestLocation makes itself.
            PlayeApp.instance.hideLoading();
            PlayeUtils.logError("[cell]state:" + locationState);
            // A tracker fix already stored wins, and the cell reply is dropped.
            if (locationState == 1 ) {
                return false;
            }
            if (subType == 1) {
                // LocationDecoder turns the payload into {latitude, longitude}. A decode
                // exception, or either coordinate being 0, turns subType into 0, which runs the
                // failure path.
                byte[] data = (byte[])msg;
                double longitude = 0;
                double latitude = 0;
                try {
                    double[] loc = LocationDecoder.decode(data);
                    latitude = loc[0];
                    longitude = loc[1];
                } catch (Exception e) {
                    longitude = 0;
                }
                PlayeUtils.logError("[cell]lat:" + latitude + " lon:" + longitude);
                if (latitude != 0 && longitude != 0) {
                    updateLocation(1, latitude, longitude);
                    locationState = 3;
                }
                else {
                    subType = 0;
                }
            }
            else {
                subType = 0;
            }
            // On failure the state becomes 4 unless the tracker had already failed, in which case
            // it stays 2. Either way "not located" is recorded and the tracker is stopped.
            if (subType == 0) {
                if (locationState != 2) {
                    locationState = 4;
                }
                updateLocation(0, 0, 0);
            }
        }
        if (type == 502) {
            if (physicalAdapter != null) {
                physicalAdapter.notifyDataSetChanged();
            }
        }
        return false;
    }

    /**
     * Runs after cart success and after delivery info arrives, and acts only once
     * deliveryInfoReady is set. The physical checkbox takes precedence: if it is checked,
     * CheckOutActivity opens with the location and warehouse list; otherwise a checked digital box
     * opens DigitalCheckOutActivity. Loading is hidden whenever the flag is set, even if neither
     * box is checked.
     */
    private void setupDeliveryCheckout() {
        if (deliveryInfoReady) {
            if (cardTermsCheckBox.isChecked()) {
                Intent checkOutIntent = new Intent(CartActivity.this, CheckOutActivity.class);
                checkOutIntent.putExtra("iLocResult", locationResult);
                checkOutIntent.putExtra("iLon", longitude);
                checkOutIntent.putExtra("iLat", latitude);
                checkOutIntent.putExtra("wareHouseList",((Serializable) warehouses));
                startActivity(checkOutIntent);
                finish();
            }
            else if (digitalTermsCheckBox.isChecked()) {
                Intent checkOutIntent = new Intent(CartActivity.this, DigitalCheckOutActivity.class);
                checkOutIntent.putExtra("iLocResult", locationResult);
                checkOutIntent.putExtra("iLon", longitude);
                checkOutIntent.putExtra("iLat", latitude);
                startActivity(checkOutIntent);
                finish();
            }
            PlayeApp.instance.hideLoading();
        }
    }

    /**
     * Opens the quantity picker for the selected row's product. It does nothing without a button,
     * a product tag, or iNum of at least 1, and a limit below 1 shows the out-of-stock toast. The
     * options run from "1" to the limit, which is capped at 99, and the cap is written back to the
     * product.
     */
    private void showQuantityPicker() {
        if (selectedButton == null) {
            return;
        }
        if (quantityOptions == null) {
            quantityOptions = new ArrayList<>();
        }
        ProductDetailData product = (ProductDetailData) selectedButton.getTag();
        if (product == null) {
            return;
        }
        if (product.iMaxNum < 1) {
            String message = String.format(getText(R.string.STR_OUT_REMOVE).toString(), product.productDetail.name);
            PlayeApp.instance.showToast(message);
            return;
        }
        int index = product.iNum - 1;
        if (selectedButton.getTag() instanceof ProductDetailData && product.iNum >= 1) {
            // The listeners are created only once. Because they read selectedButton when they
            // fire, the reused dialog edits whichever row opened it last.
            if (quantityPicker == null) {
                quantityPicker = new PickerDialog(this);
                quantityPicker.setOnPickerSelectListener(new PickerView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(int position, String label, Object tag) {
                        // Positions start at zero, so position 2 means quantity 3. Both footers
                        // are recomputed, and the product is saved to the cart only when the
                        // dialog is dismissed.
                        selectedButton.setText(String.valueOf(position + 1));
                        if (selectedButton.getTag() instanceof ProductDetailData) {
                            ((ProductDetailData) selectedButton.getTag()).iNum = position + 1;
                            updatePhysicalTotal(physicalItems);
                            updateDigitalTotal(digitalItems);
                        }
                    }
                }, null);
                quantityPicker.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (selectedButton.getTag() instanceof ProductDetailData) {
                            ProductDetailData product = (ProductDetailData) selectedButton.getTag();
                            PlayeApp.instance.saveCartProduct(product);
                        }
                    }
                });
                quantityPicker.setPickerRange(getResources().getColor(R.color.COLOR_NORMAL_TEXT),
                        getResources().getColor(R.color.COLOR_NORMAL_TEXT_COLORFUL));
                quantityPicker.setTitleRes(R.string.STR_QUANTITY_ONLY);
            }
            quantityOptions.clear();
            if (product.iMaxNum > 99) {
                product.iMaxNum = 99;
            }
            for (int i = 0; i < product.iMaxNum; i++) {
                quantityOptions.add(String.valueOf(i + 1));
            }
            quantityPicker.setPickerData(quantityOptions);
            // Clamps the preselected row to the list. Example: iNum 5 with a limit of 3 gives
            // options 1 to 3 and index min(4,2)=2, which is "3".
            quantityPicker.setSelectedIndex(Math.min(index, quantityOptions.size() - 1));
            quantityPicker.show();
        }
    }

    /**
     * Cell-tower lookup. It requests the phone-state and coarse-location permissions; once both
     * are granted it shows loading, reads the LAC and cell ID, and takes the MCC from the first
     * three IMSI digits and the MNC from the next two. Example: an IMSI starting "12345" gives MCC
     * 123 and MNC 45. Only nonzero LAC and cell ID go to the service, whose reply arrives as
     * msgCallback type 30000. Every other outcome calls msgCallback(30000, 0, null) directly.
     */
    private void requestLocation() {
        if (playeService != null) {
            PermissionManager.getInstance().requestPermissions(this,
                    new String[]{"android.permission.READ_PHONE_STATE", "android.permission.ACCESS_COARSE_LOCATION"},
                    new PermissionCallback() {

                        @Override
                        public void onAllPermissionsGranted() {
                            PlayeApp.instance.showLoading(CartActivity.this);
                            int lac = 0;
                            int cellId = 0;
                            try {
                                lac = CommonUtils.getCellLac(CartActivity.this);
                                cellId = CommonUtils.getCellId(CartActivity.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A read failure leaves cellId at 0, so the lookup counts as
                                // failed.
                                cellId = 0;
                            }
                            TelephonyManager mTelephonyManager=(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                            String imsi = mTelephonyManager.getSubscriberId();
                            // An IMSI must have more than five characters before the MCC and MNC
                            // substrings are taken.
                            if (imsi != null && imsi.length() > 5) {
                                int mcc = Integer.parseInt(imsi.substring(0, 3));
                                int mnc = Integer.parseInt(imsi.substring(3, 5));
                                if (lac != 0 && cellId != 0) {
                                    playeService.requestLocationByCell(mcc, mnc, lac, cellId);
                                }
                                else {
                                    msgCallback(30000, 0, null);
                                }
                            }
                            else {
                                PlayeUtils.logError("Well-formed IMSI cannot be retrieved");
                                msgCallback(30000, 0, null);
                            }
                        }

                        @Override
                        public void onPermissionDenied(String permission) {
                            String message = String.format(Locale.getDefault(),
                                    getString(R.string.STR_PERMISSION_DENIED), permission);
                            PlayeApp.instance.showToast(message);
                            msgCallback(30000, 0, null);
                        }
                    });
        } else {
            PlayeUtils.logError("Service not binded");
        }
    }

    /**
     * Stores the result code and coordinates that checkout receives as extras, then stops the
     * tracker. Note that the parameters come in latitude-then-longitude order.
     */
    private void updateLocation(int state, double lat, double lon) {
        locationResult = state;
        longitude = lon;
        latitude = lat;
        locationTracker.stop();
        if (playeService != null)
		{
        }
    }

    /**
     * Empty TabLayout listener methods; the tab changes on this screen arrive through the TabHost
     * listener in setupTabs.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

}
