/*
 * Provides the shared frame for the app's pages. It applies the deals or default theme, keeps
 * PlayeService bound from onStart to onStop, and owns a memory-bounded LRU cache of bitmaps and
 * GIF decoders that is emptied in onDestroy. initDrawers wraps the page layout in two drawers: a
 * left navigation menu whose item ids map to activities, theme switches or store requests, and a
 * full-width right drawer that lists notifications. Service results come back through msgCallback,
 * keyed by a code; it rebuilds the notification list, updates the title-bar badges and opens pages
 * once the awaited data has arrived. Work that needs the service before it is bound is retried
 * through a Handler every 200 or 500 ms.
 */
package com.ralrevik.playe;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ralrevik.activity.AboutPageActivity;
import com.ralrevik.activity.AchievementPageActivity;
import com.ralrevik.activity.ChatPageActivity;
import com.ralrevik.activity.CollectionPageActivity;
import com.ralrevik.activity.DigitalListPageActivity;
import com.ralrevik.activity.ExclusivePageActivity;
import com.ralrevik.activity.FAQActivity;
import com.ralrevik.activity.LeftMenuAdapter;
import com.ralrevik.activity.MainPageActivity;
import com.ralrevik.activity.NotifyActivity;
import com.ralrevik.activity.PlayStationPageActivity;
import com.ralrevik.activity.PlayeWalletActivity;
import com.ralrevik.activity.ProductPageActivity;
import com.ralrevik.activity.RewardsActivity;
import com.ralrevik.activity.SalesPageActivity;
import com.ralrevik.activity.SearchPageActivity;
import com.ralrevik.activity.SettingsActivity;
import com.ralrevik.activity.TransactionsActivity;
import com.ralrevik.activity.VaultActivity;
import com.ralrevik.activity.WishlistActivity;
import com.ralrevik.customview.AlwaysMarqueeTextView;
import com.ralrevik.customview.CircleLinearLayout;
import com.ralrevik.customview.FontRegularTextView;
import com.ralrevik.customview.GifDecoder;
import com.ralrevik.customview.PopupDialog;
import com.ralrevik.customview.UserProfileView;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.ProductListData;
import com.ralrevik.data.ProductParam;
import com.ralrevik.data.SliderListData;
import com.ralrevik.notification.NotifyData;
import com.ralrevik.permission.PermissionManager;
import com.ralrevik.playe.analytics.AnalyticsTracker;
import com.ralrevik.playe.userprofile.UserProfile;
import com.ralrevik.region2.RegionManager;
import com.ralrevik.region2.Regions;
import com.ralrevik.scan.ImageScanActivity;
import com.ralrevik.transaction.CartActivity;
import com.ralrevik.user.UserProfile2;
import com.ixvidex.mechat.GovernmentAcitivity;
import com.elvalia.mechat.CommonUtils;
import com.elvalia.mechat.MeChatApp;

import java.util.ArrayList;

import net.simonvt.menudrawer.MenuDrawer;
import net.simonvt.menudrawer.Position;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseFrameActivity extends FragmentActivity implements MeChatApp.ChatCallback {
	public MenuDrawer leftMenu;
	public UserProfileView sideMenuView;
	public MenuDrawer rightMenu;
	private ImageView menuButton;
	private FrameLayout titleLayout;
	private ImageView cartIcon;
	private ImageView searchIcon;
	private CircleLinearLayout notifyCircle;
	private FontRegularTextView notifyNumberText;
	private ImageView notifyIcon;
	private PopupDialog notifyDeleteDialog;
	private PopupDialog otherDeviceDialog;
	private NotifyAdapter notifyAdapter;
	private TextView cartCountText;
	private LinearLayout emptyNotifyLayout;
	protected ServiceConnection serviceConnection;
	/**
	 * Static, so every instance of this activity shares one list. NotifyAdapter holds this same
	 * object, which is why case 1700 clears and refills it in place rather than replacing it.
	 */
	private static ArrayList<Object> notifyList = new ArrayList<Object>();
	/**
	 * The title and title mode last saved with savedMode true; closing the notification drawer
	 * restores them.
	 */
	private String titleText;
	private boolean titleImageMode;
	private boolean titleNameMode;
	/**
	 * JSON keys read by msgCallback when it parses notification payloads in cases 1700 and 1702.
	 */
	public final String countKey = "count";
	public final String notificationsKey = "notifications";
	public final String messageKey = "message";
	public final String topicKey = "topic";
	public final String productIdKey = "product_id";
	public final String statusKey = "status";
	public final String categoryIdKey = "category_id";
	public final String dateSentKey = "date_sent";
	public final String typeKey = "type";
	public final String entityIdKey = "entity_id";
	public final String customerIdKey = "customer_id";
	public final String linkGroupIdKey = "link_group_id";
	public final String relatedDataKey = "related_data";
	public final String imageKey = "image";
	public final String notificationKey = "notification";
	/**
	 * Sent as the "url" extra to SalesPageActivity in case 1703; case 1702 sets it to null, and
	 * null is turned back into "" before it is sent.
	 */
	public String pendingUrl = "";
	/**
	 * Handed to ProductLoader.requestProductList when handler message 11116 runs.
	 */
	private ProductParam pendingProductParam;
	/**
	 * Starts at -1. Case 1704 opens the product page only when the loaded detail's entity_id
	 * equals this value.
	 */
	private int pendingEntityId = -1;
	/**
	 * Set when case 1702 requests a category's products. Case 1703 ignores any product list whose
	 * category_id differs from it.
	 */
	private int pendingCategoryId = -1;
	
	/**
	 * pageType values; the left menu's item 0 compares pageType with typeFour to decide whether to
	 * open MainPageActivity.
	 */
	protected final int typeOne = 1;
	protected final int typeTwo = 2;
	protected final int typeThree = 3;
	protected final int typeFour = 4;

	/**
	 * Null until onServiceConnected runs, and again after onStop or a disconnect. Callers check it
	 * and retry through the handler while it is null.
	 */
	public PlayeService playeService = null;

	/**
	 * onStop clears this, so after a stop and restart onServiceReady fires only if a listener has
	 * been set again.
	 */
	private ServiceReadyListener serviceReadyListener = null;

	public interface ServiceReadyListener{
		public void onServiceReady();
	}

	/**
	 * Registered with PlayeApp in onResume and unregistered in onStop under this value; it stays 0
	 * unless setPageType is called.
	 */
	private int pageType = 0;

	private LruCache<String, Object> bitmapCache = null;

	/**
	 * Starts at 0. In case 103 a value of 1 opens the profile editor; any other value only
	 * refreshes the side menu.
	 */
	private int profileMode = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The theme is chosen after super.onCreate but before any content view exists. It depends
		// on the app-wide deals flag that switchTheme flips.
		if (PlayeApp.instance.isShowDeals()) {
			setTheme(R.style.ThemeIdeals);
		} else {
			setTheme(R.style.ThemeDefault);
		}
		// Creating the cache here means cacheBitmap and getCachedBitmap work as soon as the
		// drawers' side menu starts loading images.
		getLruCache();
	}

	/**
	 * The left menu must be built first because it attaches contentViewId. initRightMenu then
	 * finds views in that layout and replaces leftMenu's state listener. An exception from either
	 * step stops the rest of the setup and is only printed.
	 */
	public void initDrawers(int contentViewId) {
		try {
			initLeftMenu(contentViewId);
			initRightMenu(contentViewId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setServiceReadyListener(ServiceReadyListener serviceReadyListener){
		this.serviceReadyListener = serviceReadyListener;
	}

	public void setPageType(int type){
		pageType = type;
	}

	/**
	 * A new connection is made on every onStart. Only a PlayeService.LocalBinder is accepted, and
	 * the ready listener is called after playeService has been set, so it can use the service at
	 * once.
	 */
	protected void createServiceConnection(){
		serviceConnection = new ServiceConnection(){

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (service instanceof PlayeService.LocalBinder) {
					PlayeService.LocalBinder lb = (PlayeService.LocalBinder) service;
					playeService = lb.getService();
					if (serviceReadyListener != null) {
						serviceReadyListener.onServiceReady();
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				playeService = null;
			}
			
		};
	}

	@Override
	protected void onStart() {
		super.onStart();
		createServiceConnection();
		// Cleared before binding so nothing uses a service reference from an earlier bind until
		// onServiceConnected supplies a fresh one.
		playeService = null;
		Intent bindIntent = new Intent(this, PlayeService.class);
		// BIND_AUTO_CREATE starts the service if it is not already running.
		bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		PlayeUtils.logError("base activity onstart:" + this.getClass().getSimpleName());
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Results go to the PermissionManager singleton; requestCode is not passed on.
		PermissionManager.getInstance().onRequestPermissionsResult(permissions, grantResults);
	}

	@Override
	protected void onResume() {
		PlayeApp.instance.setCurrentContext(this);
		if (leftMenu != null) {
			// Closes the left drawer without animation, so a page that comes back to the front
			// shows its content.
			leftMenu.closeMenu(false);
		}
		super.onResume();
		PlayeUtils.logError("base activity onResume:" + this.getClass().getSimpleName());
		PlayeApp.instance.registerPage(pageType, this);
		// Cleared so loginWithSavedUser can send a new credential request after the page returns
		// to the front.
		requesting = false;
		if (sideMenuView != null) {
			UserProfile2 profile = PlayeApp.instance.getProfile();
			// The side menu gets refreshLoginState(true) when the profile's last touch time
			// differs from the one the view recorded, or when none is recorded yet, and then
			// records it. Otherwise it gets refreshLoginState(false).
			if (profile != null && (sideMenuView.lastClickTime <= 0L
					|| profile.getLastTouchTime() != sideMenuView.lastClickTime)) {
				sideMenuView.refreshLoginState(true);
				sideMenuView.lastClickTime = profile.getLastTouchTime();
			} else {
				sideMenuView.refreshLoginState(false);
			}
		}
		// The cart size and unread count are app-wide and may have changed on another page, so the
		// badges are rebuilt on every resume.
		updateCartBadge();
		updateSearchButton();
		updateNotifyBadge();
		if (notifyAdapter != null) {
			notifyAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		PlayeUtils.logError("base activity onStop:" + this.getClass().getSimpleName());
		PlayeApp.instance.unregisterPage(pageType);
		try {
			// unbindService throws IllegalArgumentException when the connection is not bound; the
			// try keeps onStop from failing in that case.
			if (serviceConnection != null) {
				unbindService(serviceConnection);
				playeService = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// onStart always builds a new connection, so the old one is dropped here together with the
		// listener.
		serviceConnection = null;
		serviceReadyListener = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		PlayeUtils.logError("base activity onDestroy" + this.getClass().getSimpleName());
		// evictAll calls entryRemoved for each entry, which recycles the bitmaps and clears the
		// GIF decoders. Nothing taken from the cache may be drawn after this.
		clearCache();
	}

	@Override
	public boolean msgCallback(int msgType, Object result) {
		return false;
	}

	@Override
	public boolean msgCallback(int codeId, int resultId, Object data) {
		int stationType = 0;
		switch (codeId) {
		// A failure shows the message and stays on the page; any other result finishes the
		// activity.
		case 101:
			PlayeApp.instance.dismissProgress();
			if (resultId == 0) {
				PlayeApp.instance.showToast((String) data);
				return true;
			}
			finish();
			return true;
		case 102:
			PlayeApp.instance.dismissProgress();
			// Clears the in-flight flag set by loginWithSavedUser, so another credential request
			// can be sent.
			requesting = false;
			if (resultId == 0) {
				PlayeApp.instance.showToast((String) data);
				return true;
			}
			if (sideMenuView != null) {
				sideMenuView.refreshLoginState(true);
			}
			return true;
		case 103:
			PlayeApp.instance.dismissProgress();
			if (resultId == 1) {
				if (profileMode == 1) {
					Intent editIntent = new Intent(this, UserProfile.class);
					startActivity(editIntent);
				} else {
					if (sideMenuView != null) {
						sideMenuView.refreshLoginState(true);
					}
				}
			}
			break;
		case 106:
			return true;
		case 108:
			PlayeApp.instance.dismissProgress();
			if (sideMenuView != null) {
				sideMenuView.updateAvatar(true);
			}
			break;
		// Acts only when at least one slider came back. Group 1 returns to the existing
		// MainPageActivity (CLEAR_TOP plus SINGLE_TOP reuses it); any other group opens
		// ExclusivePageActivity with that group id.
		case 400: {
			PlayeApp.instance.dismissProgress();
			SliderListData lData = (SliderListData) data;
			if (lData != null && lData.sliders != null && lData.sliders.size() > 0) {
				if (lData.group_id != 1) {
					Intent item = new Intent(this, ExclusivePageActivity.class);
					item.putExtra("group_id", lData.group_id);
					startActivity(item);
				} else {
					Intent intent = new Intent(this, MainPageActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(intent);
				}
			}
			break;
		}
		case 700:
			if (data != null) {
				// data names which of the two category lists arrived. Type 1 sets the first flag
				// and any other value sets the second; performPendingAction resets both flags.
				stationType = (Integer) data;
			}
			if (resultId == 1) {
				if (stationType == 1) {
					firstStationLoaded = 1;
				} else {
					secondStationLoaded = 1;
				}
				// open the store page only after both category lists have arrived
				if (firstStationLoaded == 1 && secondStationLoaded == 1) {
					PlayeApp.instance.dismissProgress();
					Intent intent = new Intent(this, PlayStationPageActivity.class);
					intent.putExtra("title", this.getResources().getString(R.string.STR_BROWSER_STORE));
					startActivity(intent);
				}
				return true;
			}
			PlayeApp.instance.dismissProgress();
			return true;
		case 1700:
			PlayeApp.instance.dismissProgress();
			// The unread count and the list are rebuilt from scratch on every result, so a failed
			// or empty response leaves both empty.
			PlayeApp.instanceCount = 0;
			if (notifyList == null) {
				notifyList = new ArrayList<Object>();
			} else {
				notifyList.clear();
			}
			if (resultId == 1) {
				try {
					JSONObject jsonObject = new JSONObject(data.toString());
					if (jsonObject.has(countKey)) {
					}
					if (jsonObject.has(notificationsKey)) {
						JSONArray array = jsonObject.getJSONArray(notificationsKey);
						if (array.length() > 0) {
							// The loop runs from the last element to the first, so the list is in
							// reverse payload order. Example: statuses [0, 1, 0] give the list
							// [third, second, first] with an unread count of 2. A parse error
							// keeps the items already added.
							for (int i = array.length() - 1; i >= 0; i--) {
								NotifyData notify = new NotifyData();
								jsonObject = array.getJSONObject(i);
								if (jsonObject.has(messageKey)) {
									notify.message = jsonObject.getString(messageKey);
								}
								if (jsonObject.has(topicKey)) {
									notify.topic = jsonObject.getString(topicKey);
								}
								if (jsonObject.has(productIdKey)) {
									notify.productId = jsonObject.getInt(productIdKey);
								}
								if (jsonObject.has(statusKey)) {		// read / unread
									notify.status = jsonObject.getInt(statusKey);
								}
								if (jsonObject.has(categoryIdKey)) {
									notify.categoryId = jsonObject.getInt(categoryIdKey);
								}
								if (jsonObject.has(dateSentKey)) {
									notify.dateSent = jsonObject.getString(dateSentKey);
								}
								if (jsonObject.has(typeKey)) {
									notify.type = jsonObject.getInt(typeKey);
								}
								if (jsonObject.has(entityIdKey)) {
									notify.entityId = jsonObject.getInt(entityIdKey);
								}
								if (jsonObject.has(customerIdKey)) {
									notify.customerId = jsonObject.getString(customerIdKey);
								}
								if (jsonObject.has(linkGroupIdKey)) {
									notify.linkGroupId = jsonObject.getInt(linkGroupIdKey);
								}
								if (notify.status == 0) {
									PlayeApp.instanceCount += 1;
								}
								notifyList.add(notify);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				PlayeApp.instance.showToast(R.string.STR_UPLOAD_FAIL);
			}
			// emptyNotifyLayout and notifyAdapter exist only after initRightMenu has run.
			if(emptyNotifyLayout!=null){
				if (notifyList.size() <= 0) {
					emptyNotifyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyNotifyLayout.setVisibility(View.GONE);
				}
			}
			if (notifyAdapter != null) {
				notifyAdapter.setItems(notifyList);
			}
			updateNotifyBadge();
			break;
		// Removes the deleted notification object. The unread count drops only when that item was
		// still unread and the count is above zero.
		case 1701:
			PlayeApp.instance.dismissProgress();
			if (resultId == 1) {
				PlayeApp.instance.showToast(R.string.STR_NOTIFY_DELETE_SUCC);
				NotifyData notify = (NotifyData) data;
				notifyList.remove(notify);
				notifyAdapter.setItems(notifyList);
				if (notify.status == 0 && PlayeApp.instanceCount > 0) {
					PlayeApp.instanceCount -= 1;
					updateNotifyBadge();
				}
				if (notifyList.size() <= 0) {
					emptyNotifyLayout.setVisibility(View.VISIBLE);
				}
			} else {
				PlayeApp.instance.showToast(R.string.STR_DELETE_FAIL);
			}
			break;
		// The category comes from the "notification" object, and the first element of a non-null
		// related_data array overrides it. Each path that finds a category requests its first 10
		// products and returns true, keeping the progress dialog up for case 1703. Every other
		// path, including a missing "notification" object, which throws, reaches the dismiss
		// below.
		case 1702:
			if (resultId == 1) {
				try {
					JSONObject jsonObject = new JSONObject(data.toString());
					JSONObject jsonObjectSub = null;
					jsonObjectSub = jsonObject.getJSONObject(notificationKey);
					int categoryId = -1;
					if (jsonObjectSub.has(categoryIdKey)) {
						categoryId = jsonObjectSub.getInt(categoryIdKey);
					}
					if (jsonObject.has(relatedDataKey)) {
						JSONArray array = null;
						if (!jsonObject.isNull(relatedDataKey)) {
							array = jsonObject.getJSONArray(relatedDataKey);
						}
						if (array == null) {
							pendingUrl = null;
							if (categoryId != -1) {
								ProductParam para = new ProductParam();
								para.category_id = categoryId;
								para.limit = 10;
								para.offset = 0;
								if (playeService != null) {
									playeService.getCategoryProducts(para);
								}
								pendingCategoryId = categoryId;
								return true;
							}
						} else {
							if (array.length() > 0) {
								jsonObject = array.getJSONObject(0);
								pendingUrl = null;
								if (jsonObject.has(categoryIdKey)) {
									categoryId = jsonObject.getInt(categoryIdKey);
									ProductParam para = new ProductParam();
									para.category_id = categoryId;
									para.limit = 10;
									para.offset = 0;
									playeService.getCategoryProducts(para);
									pendingCategoryId = categoryId;
									return true;
								}
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				PlayeApp.instance.dismissProgress();
			}
			break;
		case 1703:
			PlayeApp.instance.dismissProgress();
			if (resultId == 1) {
				if (data instanceof ProductListData) {
					ProductListData productListData = (ProductListData) data;
					// Product lists for any other category come from other requests and are
					// ignored. The matching list is handed over through
					// PlayeApp.instance.productList.
					if (productListData.category_id == pendingCategoryId) {
						PlayeApp.instance.productList = productListData;
						Intent intent = new Intent(this, SalesPageActivity.class);
						intent.putExtra("category_id", pendingCategoryId);
						intent.putExtra("notify", "notify");
						if (pendingUrl == null) {
							pendingUrl = "";
						}
						intent.putExtra("url", pendingUrl);
						startActivity(intent);
					}
				}
			}
			break;
		case 1704:
			PlayeApp.instance.dismissProgress();
			// Opens the detail page only for the awaited entity and only when the app's entity
			// type is not 11.
			if (resultId == 1 && pendingEntityId == PlayeApp.instance.productDetail.productDetail.entity_id
					&& PlayeApp.instance.getEntityType() != 11) {
				Intent intent2DetailPage = new Intent(this, ProductPageActivity.class);
				startActivity(intent2DetailPage);
			}
			break;
		case 1706:
			updateNotifyBadge();
			break;
		case 10014:
			// The dialog is shown only to a logged-in user; otherwise the method returns false
			// with no dialog.
			if (PlayeApp.instance.getProfile() == null) {
				return false;
			}
			showOtherDeviceLoginDialog();
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * True while a credential update is in flight. It is cleared by onResume and by case 102.
	 */
	private boolean requesting = false;

	/**
	 * The dialog is built once and then reused, but its confirm listener is replaced on every
	 * show. Confirming registers the chat user again, but only when the service is bound; the
	 * listener always returns true.
	 */
	private void showOtherDeviceLoginDialog() {
		if (otherDeviceDialog == null) {
			otherDeviceDialog = new PopupDialog(this);
			otherDeviceDialog.setTitleRes(R.string.STR_STORE_PLAYE);
			otherDeviceDialog.setMessageRes(R.string.STR_LOGIN_ON_OTHER_DEVICE);
			otherDeviceDialog.setButtonLabels(R.string.STR_OK, R.string.STR_CANCEL);
		}
		otherDeviceDialog.setConfirmListener(new PopupDialog.ConfirmListener(){

			@Override
			public boolean onConfirm(boolean confirmed) {
				if (confirmed) {
					if (playeService != null) {
						playeService.registerChatUser();
					}
				}
				return true;
			}
			
		});
		otherDeviceDialog.show();
	}

	@Override
	public boolean msgPercent(int percent, int type, Object data) {
		return false;
	}

	@Override
	public boolean showMessageTip(int height, int type, Object data) {
		return false;
	}

	/**
	 * Null keys or bitmaps are ignored. Storing a different value under an existing key triggers
	 * entryRemoved, which recycles the old bitmap.
	 */
	public void cacheBitmap(String key, Bitmap bitmap) {
		if (bitmapCache != null && bitmap != null && key != null) {
			bitmapCache.put(key, bitmap);
		}
	}

	/**
	 * Accepts any object, but sizeOf counts only Bitmap and GifDecoder values. Any other object
	 * counts as 0 and never pushes entries out by size.
	 */
	public void cacheObject(String key, Object obj) {
		if (bitmapCache != null && obj != null && key != null) {
			bitmapCache.put(key, obj);
		}
	}

	public Object getCachedObject(String key) {
		Object obj = null;
		if (bitmapCache != null && key != null) {
			obj = bitmapCache.get(key);
			// A bitmap recycled elsewhere is removed from the cache and reported as missing, so
			// callers reload it rather than draw a recycled bitmap.
			if (obj instanceof Bitmap) {
				Bitmap bitmap = (Bitmap) obj;
				if (bitmap != null && bitmap.isRecycled()) {
					removeCached(key);
					obj = null;
				}
			}
		}
		return obj;
	}

	/**
	 * Returns null for a missing key, for a non-bitmap entry (which stays in the cache) and for a
	 * recycled bitmap (which is removed).
	 */
	public Bitmap getCachedBitmap(String key) {
		Bitmap bitmap = null;
		if (bitmapCache != null && key != null) {
			Object obj = bitmapCache.get(key);
			if (obj instanceof Bitmap) {
				bitmap = (Bitmap) obj;
			}
			if (bitmap != null && bitmap.isRecycled()) {
				removeCached(key);
				bitmap = null;
			}
		}
		return bitmap;
	}

	public void removeCached(String key) {
		if (bitmapCache != null && key != null) {
			bitmapCache.remove(key);
		}
	}

	public void clearCache() {
		if (bitmapCache != null) {
			bitmapCache.evictAll();
		}
	}

	/**
	 * Created lazily. The cap is a quarter of PlayeUtils.getAvailableMemory(), measured in the
	 * same unit as PlayeUtils.getBitmapSize; for example, 64,000,000 gives a cap of 16,000,000.
	 * The cast to int truncates the value.
	 */
	public LruCache<String, Object> getLruCache() {
		if (bitmapCache == null) {
			int availableMemory = (int) PlayeUtils.getAvailableMemory();
			int memClass = availableMemory / (4);// a quarter of the available memory
			PlayeUtils.logError("getLruCacheEx: create Cache Max size =" + memClass);
			bitmapCache = new LruCache<String, Object>(memClass) {
				@Override
				protected void entryRemoved(boolean evicted, String key, Object oldValue,
											Object newValue) {
					onEntryRemoved(evicted, key, oldValue, newValue);
				}

				@Override
				protected int sizeOf(String key, Object value) {
					return sizeOfEntry(key, value);
				}

				// A GifDecoder is charged as the sum of its frames; for example, 3 frames of
				// 40,000 each give 120,000.
				protected int sizeOfEntry(String key, Object obj) {
					int size = 0;
					if (obj instanceof Bitmap) {
						size = PlayeUtils.getBitmapSize((Bitmap) obj);
					} else if (obj instanceof GifDecoder) {
						GifDecoder gifDecoder = (GifDecoder) obj;
						for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
							size += PlayeUtils.getBitmapSize(gifDecoder.getFrame(i));
						}
					}
					return size;
				}

				// LruCache calls this on eviction, on remove and when a put replaces a value. The
				// identity check keeps a re-put of the same object under its key from recycling a
				// value that is still stored.
				protected void onEntryRemoved(boolean evicted, String key, Object oldObj,
											  Object newObj) {
					PlayeUtils.logError("entryRemoved key:" + key);
					if (oldObj != newObj) {
						if (oldObj instanceof Bitmap) {
							PlayeUtils.recycleBitmap((Bitmap) oldObj);
						} else if (oldObj instanceof GifDecoder) {
							((GifDecoder) oldObj).clear();
							System.gc();
						}
					}
				}

			};
		}
		return bitmapCache;
	}

	public void showTitleImage(boolean showImage) {
		setTitleImageVisible(showImage, true);
	}

	/**
	 * Switches the title bar between image and text; optionally remembers the mode.
	 */
	public void setTitleImageVisible(boolean showImage, boolean savedMode) {
		// Passing savedMode false while the notification drawer is open keeps the page's own mode,
		// so it can be restored when the drawer closes.
		ImageView titleImage = (ImageView) findViewById(R.id.title_img);
		TextView titleName = (TextView) findViewById(R.id.title_bar_name);
		if (showImage) {
			titleImage.setVisibility(View.VISIBLE);
			titleName.setVisibility(View.GONE);
		} else {
			titleImage.setVisibility(View.GONE);
			titleName.setVisibility(View.VISIBLE);
		}
		if (savedMode) {
			titleImageMode = showImage;
			titleNameMode = !showImage;
		}
	}

	/**
	 * Picks the icon for the current theme. The mode is not saved, so closing the notification
	 * drawer restores the last saved mode instead.
	 */
	public void setTitleBarIcon(boolean isShowIcon) {
		ImageView titleImage = (ImageView) findViewById(R.id.title_img);
		TextView titleName = (TextView) findViewById(R.id.title_bar_name);
		if (isShowIcon) {
			if (PlayeApp.instance.isShowDeals()) {
				titleImage.setBackgroundResource(R.drawable.paye_icon_deals);
			} else {
				titleImage.setBackgroundResource(R.drawable.paye_icon);
			}
			titleImage.setVisibility(View.VISIBLE);
			titleName.setVisibility(View.GONE);
		} else {
			titleImage.setVisibility(View.GONE);
			titleName.setVisibility(View.VISIBLE);
		}
	}

	public void setTitleRes(int resId) {
		String title = getString(resId);
		if (title != null) {
			setTitle(title);
		}
	}

	public void setTitle(String title) {
		setTitleText(title, true);
	}

	/**
	 * The title is upper-cased; for example, "Store" becomes "STORE". A layout with tvTitle shows
	 * it there and saves nothing. Otherwise it goes to title_bar_name and is saved only when
	 * savedMode is true.
	 */
	public void setTitleText(String title, boolean savedMode) {
		if (title != null) {
			title = title.toUpperCase();
			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			if (tvTitle != null) {
				tvTitle.setText(title);
			} else {
				TextView titleName = (TextView) findViewById(R.id.title_bar_name);
				if (titleName != null) {
					titleName.setText(title);
				}
				if (savedMode) {
					titleText = title;
				}
			}
		}
	}

	/**
	 * Always saves the text and switches to text mode, but leaves titleImageMode unchanged.
	 */
	public void setTitleAndShow(String title) {
		if (title != null) {
			title = title.toUpperCase();
			titleText = title;
			TextView tvTitle = (TextView) findViewById(R.id.tvTitle);
			if (tvTitle != null) {
				tvTitle.setText(title);
			} else {
				TextView titleName = (TextView) findViewById(R.id.title_bar_name);
				ImageView titleImage = (ImageView) findViewById(R.id.title_img);
				if (titleName != null) {
					titleName.setText(title);
					titleImage.setVisibility(View.GONE);
					titleName.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void setBackClickListener(View.OnClickListener listener) {
		ImageView backImageView = (ImageView) findViewById(R.id.imgvBack);
		if (backImageView != null) {
			backImageView.setOnClickListener(listener);
		}
	}

	/**
	 * Views are looked up on each call because some layouts have no flCart. The badge shows the
	 * number of cart lines, not the item quantities: lines with iNum 3 and 1 show "2".
	 */
	public void updateCartBadge() {
		FrameLayout flcart = (FrameLayout) findViewById(R.id.flCart);
		if (flcart != null) {
			cartIcon = (ImageView) findViewById(R.id.imgvCard);
			cartIcon.setOnClickListener(titleClickListener);
			cartCountText = (TextView) findViewById(R.id.tvCartNum);
			ArrayList<ProductDetailData> carts = PlayeApp.instance.getProductDetails();
			int size = carts.size();
			if (size == 0) {
				cartCountText.setVisibility(View.GONE);
			} else {
				cartCountText.setText(String.valueOf(size));
				cartCountText.setVisibility(View.VISIBLE);
			}
			cartCountText.setOnClickListener(titleClickListener);
		}
	}

	/**
	 * Matches by entity_id alone.
	 */
	public boolean isInCart(ProductDetailData productDetail) {
		if (productDetail == null || productDetail.productDetail == null) {
			return false;
		}
		ArrayList<ProductDetailData> carts = PlayeApp.instance.getProductDetails();
		for (ProductDetailData data : carts) {
			if (data.productDetail.entity_id == productDetail.productDetail.entity_id) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A line with the same entity_id takes the incoming product's fields and gains one unit,
	 * capped at 99: an iNum of 99 becomes 100 and is reset to 99, which shows the limit toast and
	 * skips analytics and the success toast. A new product starts at iNum 1, is appended to the
	 * list from getProductDetails and is saved.
	 */
	public void addToCart(ProductDetailData productDetail) {
		if (productDetail == null || productDetail.productDetail == null) {
			return;
		}
		boolean found = false;
		boolean limitReached = false;
		ArrayList<ProductDetailData> carts = PlayeApp.instance.getProductDetails();
		for (ProductDetailData data : carts) {
			if (data.productDetail.entity_id == productDetail.productDetail.entity_id) {
				data.store_id = productDetail.store_id;
				data.currency_code = productDetail.currency_code;
				data.currency_symbol = productDetail.currency_symbol;
				data.productDetail.entity_type_id = productDetail.productDetail.entity_type_id;
				data.productDetail.attribute_set_id = productDetail.productDetail.attribute_set_id;
				data.productDetail.entity_id = productDetail.productDetail.entity_id;
				data.productDetail.type_id = productDetail.productDetail.type_id;
				data.productDetail.name = productDetail.productDetail.name;
				data.productDetail.new_price_3 = productDetail.productDetail.new_price_3;
				data.productDetail.price = productDetail.productDetail.price;
				data.productDetail.final_price = productDetail.productDetail.final_price;
				data.productDetail.image = productDetail.productDetail.image;
				data.productDetail.image_path = productDetail.productDetail.image_path;
				data.productDetail.small_image = productDetail.productDetail.small_image;
				data.productDetail.small_image_path = productDetail.productDetail.small_image_path;
				data.productDetail.thumbnail = productDetail.productDetail.thumbnail;
				data.productDetail.thumbnail_path = productDetail.productDetail.thumbnail_path;
				data.productDetail.platform_old = productDetail.productDetail.platform_old;
				data.productDetail.region_old = productDetail.productDetail.region_old;
				data.productDetail.points = productDetail.productDetail.points;
				data.productDetail.type_id = productDetail.productDetail.type_id;
				data.productDetail.sku = productDetail.productDetail.sku;
				data.iNum = data.iNum + 1;
				// a cart line holds at most 99 items
				if (data.iNum > 99) {
					data.iNum = 99;
					limitReached = true;
				}
				PlayeApp.instance.saveProductDetail(data);
				found = true;
				break;
			}
		}
		if (!found) {
			productDetail.iNum = 1;
			carts.add(productDetail);
			PlayeApp.instance.saveProductDetail(productDetail);
		}
		updateCartBadge();
		if (limitReached) {
			PlayeApp.instance.showToast(R.string.STR_CART_LIMIT);
			return;
		}
		AnalyticsTracker.trackAddToCart(productDetail);
		PlayeApp.instance.showToast(R.string.STR_PRODUCT_ADD_SUCC);
	}

	private void updateSearchButton() {
		searchIcon = (ImageView) findViewById(R.id.title_bar_menu_search);
		if (searchIcon != null) {
			searchIcon.setOnClickListener(titleClickListener);
		}
	}

	/**
	 * A nonzero count shows the number. Zero hides the circle with INVISIBLE, which keeps its
	 * space in the title bar. Title-bar taps are wired here, so tapping the title goes home.
	 */
	private void updateNotifyBadge() {
		titleLayout = (FrameLayout) findViewById(R.id.flTitle);
		if (titleLayout != null) {
			titleLayout.setOnClickListener(titleClickListener);
			notifyCircle = (CircleLinearLayout) findViewById(R.id.notifyCircle_ll);
			notifyNumberText = (FontRegularTextView) findViewById(R.id.notifyNum_tv);
			notifyIcon = (ImageView) findViewById(R.id.notify_mess_iv);
			if (PlayeApp.instanceCount != 0) {
				notifyCircle.setVisibility(View.VISIBLE);
				notifyNumberText.setText("" + PlayeApp.instanceCount);
			} else {
				notifyCircle.setVisibility(View.INVISIBLE);
			}
			notifyCircle.setOnClickListener(titleClickListener);
			notifyNumberText.setOnClickListener(titleClickListener);
			notifyIcon.setOnClickListener(titleClickListener);
		}
	}

	/**
	 * One listener routes every title-bar control by view id.
	 */
	private View.OnClickListener titleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.title_bar_menu_search:
					Intent intent = new Intent(BaseFrameActivity.this, SearchPageActivity.class);
					startActivity(intent);
					break;
				case R.id.flTitle:
					Intent titleIntent = new Intent(BaseFrameActivity.this, MainPageActivity.class);
					titleIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					titleIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					startActivity(titleIntent);
					break;
				case R.id.notify_mess_iv:
				case R.id.notifyCircle_ll:
				case R.id.notifyNum_tv:
					// Logged-in users toggle the notification drawer; everyone else is sent to
					// LoginActivity.
					if (PlayeApp.instance.getProfile() != null) {
						// 8: the notification drawer is open
						if (rightMenu.getDrawerState() == 8) {
							toggleNotifyDrawer(false);
						} else {
							toggleNotifyDrawer(true);
						}
					} else {
						Intent loginIntent = new Intent(BaseFrameActivity.this, LoginActivity.class);
						startActivity(loginIntent);
						PlayeUtils.logError("[dev] notifyNum_tv");
					}
					break;
				case R.id.imgvCard:
				case R.id.tvCartNum:
					Intent i = new Intent(BaseFrameActivity.this, CartActivity.class);
					startActivity(i);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Opening shows the notifications title in text mode without saving it. Closing puts back the
	 * saved title and mode, because only savedMode true calls ever change them.
	 */
	public void toggleNotifyDrawer(boolean openMode) {
		if (openMode) {
			setTitleText(this.getText(R.string.STR_NOTIFICATIONS).toString(), false);
			setTitleImageVisible(false, false);
			rightMenu.openMenu();
		} else {
			rightMenu.closeMenu();
			setTitleText(titleText, false);
			setTitleImageVisible(titleImageMode, false);
		}
	}

	/**
	 * Does nothing without a stored profile, and syncs notifications on every call. While the
	 * service is unbound, it removes any queued message 13 before posting a new one, so only one
	 * retry at 500 ms is ever pending. When updateCredentials returns false, no request is in
	 * flight, so the progress dialog is dismissed.
	 */
	public void loginWithSavedUser() {
		UserProfile2 profile = PlayeApp.instance.getProfile();
		if (profile != null) {
			PlayeApp.instance.syncNotifications(this);
			// only one credential request at a time
			if (!requesting) {
				if (playeService != null) {
					requesting = playeService.updateCredentials(profile.customerId, profile.password, profile.token);
					if (!requesting) {
						PlayeApp.instance.dismissProgress();
					}
				} else {
					handler.removeMessages(13);
					handler.sendEmptyMessageDelayed(13, 500L);
				}
			}
		}
	}

	/**
	 * An overlay drawer as wide as the screen slides in from the right. Its touch mode is 2 while
	 * it is in state 8 and 0 in every other state.
	 */
	public void initRightMenu(int contentViewId) {
		rightMenu = MenuDrawer.attach(this, MenuDrawer.Type.OVERLAY, Position.RIGHT, 1);
		rightMenu.setTouchMode(0);
		rightMenu.setMenuView(R.layout.playe_right_menu);
		rightMenu.setSlideDrawable(R.drawable.icon_message);
		rightMenu.setDropShadowEnabled(false);
		DisplayMetrics metric = getResources().getDisplayMetrics();
		rightMenu.setMenuSize(metric.widthPixels);// full screen width
		rightMenu.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {

			@Override
			public void onDrawerStateChange(int oldState, int newState) {
				// On reaching state 8, notifications and customer info are refreshed and the page
				// view is logged. State 0 restores the saved title and mode.
				if (newState == 8) {
					PlayeApp.instance.getProfile();
					PlayeApp.instance.syncNotifications(BaseFrameActivity.this);
					if (playeService != null) {
						playeService.fetchCustomerInfo();
					}
					updateNotifyBadge();
					rightMenu.setTouchMode(2);
					AnalyticsTracker.trackPageView(AnalyticsTracker.PageType.Notification);
				} else if (newState == 0) {
					rightMenu.setTouchMode(0);
					setTitleText(titleText, false);
					setTitleImageVisible(titleImageMode, false);
				} else {
					rightMenu.setTouchMode(0);
				}
			}

			@Override
			public void onDrawerSlide(float openRatio, int offsetPixels) {

			}
		});

		// The drawer header covers the title bar. A click on it closes the drawer, and the touch
		// listener below replays the tap on the title control under the finger.
		LinearLayout headLayout = (LinearLayout) findViewById(R.id.head_ll);
		headLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleNotifyDrawer(false);
			}
		});
		// forwards taps on the drawer header to the title bar controls underneath
		headLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Views are looked up on each event. searchIcon and cartIcon, however, are the
				// fields set by updateSearchButton and updateCartBadge.
				menuButton = (ImageView) findViewById(R.id.title_bar_menu_btn);
				AlwaysMarqueeTextView titleName = (AlwaysMarqueeTextView) findViewById(R.id.title_bar_name);
				ImageView titleImage = (ImageView) findViewById(R.id.title_img);
				FrameLayout cartLayout = (FrameLayout) findViewById(R.id.flCart);
				notifyIcon = (ImageView) findViewById(R.id.notify_mess_iv);
				titleLayout = (FrameLayout) findViewById(R.id.flTitle);
				FrameLayout notifyLayout = (FrameLayout) findViewById(R.id.notify_fl);
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;
				case MotionEvent.ACTION_UP:
					// Only ACTION_UP acts, and only on the x coordinate. The menu button is
					// clicked at once; the search, title and cart clicks are replayed 300 ms after
					// the drawer starts closing.
					if (menuButton.getLeft() < event.getX() && event.getX() < menuButton.getRight()) {
						menuButton.performClick();
					} else if (searchIcon.getLeft() < event.getX() && event.getX() < searchIcon.getRight()) {
						toggleNotifyDrawer(false);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								searchIcon.performClick();
							}
						}, 300);

					} else if (titleLayout.getLeft() + titleName.getLeft() < event.getX()
							&& event.getX() < titleLayout.getLeft() + notifyLayout.getLeft()) {
						toggleNotifyDrawer(false);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								titleLayout.performClick();
							}
						}, 300);
					} else if (titleLayout.getLeft() + titleImage.getLeft() < event.getX()
							&& event.getX() < titleLayout.getLeft() + notifyLayout.getLeft()) {
						toggleNotifyDrawer(false);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								titleLayout.performClick();
							}
						}, 300);
					} else if (titleLayout.getLeft() + notifyLayout.getLeft() < event.getX()
							&& event.getX() < titleLayout.getLeft() + notifyLayout.getRight()) {

						// Clicking the notify icon toggles the drawer, which closes it because it
						// is open.
						notifyIcon.performClick();
					} else if (cartLayout.getLeft() < event.getX() && event.getX() < cartLayout.getRight()) {
						toggleNotifyDrawer(false);

						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								cartIcon.performClick();
							}
						}, 300);
					}
					break;
				}

				// Returning false lets the header's click listener run as well, so the drawer also
				// closes through that path.
				return false;
			}
		});
		// Replaces the listener set in initLeftMenu. When the left drawer moves to state 4 while
		// the notification drawer is open, the notification drawer closes. Reaching state 8
		// refreshes the side menu.
		if (leftMenu != null) {
			leftMenu.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {

				@Override
				public void onDrawerStateChange(int oldState, int newState) {
					if (newState == 4 && rightMenu.getDrawerState() == 8) {
						toggleNotifyDrawer(false);
					}
					if (newState == 8) {
						if (sideMenuView != null) {
							sideMenuView.refreshMenu();
						}
					}
				}

				@Override
				public void onDrawerSlide(float openRatio, int offsetPixels) {

				}
			});
		}
		emptyNotifyLayout = (LinearLayout) findViewById(R.id.lyNone);
		// Hidden until a notification load finds the list empty.
		emptyNotifyLayout.setVisibility(View.GONE);
		ListView lvNotify = (ListView) findViewById(R.id.lv_notify);
		notifyAdapter = new NotifyAdapter(this, notifyList);
		lvNotify.setAdapter(notifyAdapter);
		lvNotify.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// For an unread item, handler message 16 passes its entityId to
				// playeService.removeCartItemById after 200 ms. The item is then marked read
				// locally and the badge is lowered by one. The notification reaches NotifyActivity
				// through a static field, not an extra.
				NotifyData notify = (NotifyData) notifyList.get(position);
				if (notify.status == 0) {
					Message msg = new Message();
					msg.what = 16;
					msg.obj = notify.entityId;
					handler.sendMessageDelayed(msg, 200);
					PlayeApp.instanceCount -= 1;
					notify.status = 1;
					updateNotifyBadge();
				}
				NotifyActivity.notification = notify;
				Intent intent = new Intent(BaseFrameActivity.this, NotifyActivity.class);
				startActivity(intent);
			}

		});
	}

	/**
	 * The drawer is placed behind the content at the start edge and wraps the page layout; it
	 * takes four fifths of the width, so 1080 px gives 864. A background is applied only when the
	 * content has none.
	 */
	public void initLeftMenu(int contentViewId) {
		leftMenu = MenuDrawer.attach(this, MenuDrawer.Type.BEHIND, Position.START, 1);
		leftMenu.setContentView(contentViewId);
		leftMenu.setMenuView(R.layout.playe_left_menu);
		leftMenu.setTouchMode(1);
		leftMenu.setSlideDrawable(R.drawable.ic_drawer);
		leftMenu.setDrawerIndicatorEnabled(true);
		DisplayMetrics metric = getResources().getDisplayMetrics();
		int width = metric.widthPixels;
		leftMenu.setMenuSize(width*4/5);// four fifths of the screen width
		if (leftMenu.getContentContainer().getBackground() == null) {
			leftMenu.getContentContainer().setBackgroundResource(R.color.COLOR_BKG_NEW);
		}
		// The side menu stores and reads its images through this activity's LRU cache.
		sideMenuView = new UserProfileView(this, new LeftMenuAdapter.BitmapCache() {
			@Override
			public void putBitmap(String url, Bitmap bitmap) {
				cacheBitmap(url, bitmap);
			}

			@Override
			public Bitmap getBitmap(String url) {
				return getCachedBitmap(url);
			}
		});
		
		sideMenuView.setListener(new UserProfileView.MenuItemListener(){
			@Override
			public void onMenuItemClick(int id) {
				// Ids from 100000 to 199999 become pending store actions with the offset removed,
				// so 100005 becomes action 5. Larger ids such as 100000031 fall outside this range
				// and reach the switch.
				if (id >= 100000 && id < 200000) {
					setPendingAction(id - 100000);
				} else {
					switch (id) {
						// In the deals theme this restarts in the other theme. Otherwise it opens
						// MainPageActivity, unless this page's type is typeFour, in which case it
						// only toggles the drawer.
						case 0: {
							if (PlayeApp.instance.isShowDeals()) {
								switchTheme(2);
								break;
							}
							if (pageType != typeFour) {
								Intent intent = new Intent(BaseFrameActivity.this, MainPageActivity.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
								startActivity(intent);
								return;
							}
							break;
						}
						case 11:
							setPendingAction(3);
							break;
						case 12:
							setPendingAction(10);
							break;
						case 13:
							setPendingAction(13);
							break;
						case 14:
							setPendingAction(4);
							break;
						case 15:
							setPendingAction(14);
							break;
						case 20:
							performPendingAction();
							break;
						case 26: {
							Intent i = new Intent(BaseFrameActivity.this, DigitalListPageActivity.class);
							i.putExtra("type", 0);
							Intent intent = new Intent(i);
							startActivity(intent);
							break;
						}
						case 27: {
							Intent govIntent = new Intent(BaseFrameActivity.this, GovernmentAcitivity.class);
							startActivity(govIntent);
							break;
						}
						case 28: {
							Intent chatIntent = new Intent(BaseFrameActivity.this, ChatPageActivity.class);
							startActivity(chatIntent);
							break;
						}
						case 29: {
							Intent ii = new Intent(BaseFrameActivity.this, DigitalListPageActivity.class);
							ii.putExtra("type", 1);
							Intent intent1 = new Intent(ii);
							startActivity(intent1);
							break;
						}
						case 30: {
							Intent iii = new Intent(BaseFrameActivity.this, DigitalListPageActivity.class);
							iii.putExtra("type", 2);
							Intent intent2 = new Intent(iii);
							startActivity(intent2);
							break;
						}
						case 31:
							if (PlayeApp.instance.isShowDeals()) {
								switchTheme(2);
							} else {
								switchTheme(1);
							}
							break;
						case 50: {
							Intent settingsIntent = new Intent(BaseFrameActivity.this, SettingsActivity.class);
							startActivity(settingsIntent);
							return;
						}
						case 52: {
							Intent aIntent = new Intent(BaseFrameActivity.this, AboutPageActivity.class);
							startActivity(aIntent);
							return;
						}
						// In the deals theme this switches theme and returns. Otherwise it closes
						// the drawer, retries the saved login, returns to MainPageActivity with
						// CLEAR_TOP and clears the stored product details.
						case 1000000: {
							if (PlayeApp.instance.isShowDeals()) {
								switchTheme(0);
								return;
							}
							if (leftMenu != null) {
								leftMenu.closeMenu();
							}
							loginWithSavedUser();
							Intent intent4 = new Intent(BaseFrameActivity.this, MainPageActivity.class);
							intent4.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent4);
							PlayeApp.instance.clearProductDetails();
							return;
						}
						case 2000000: {
							if (PlayeApp.instance.getProfile() == null) {
								Intent loginIntent = new Intent(BaseFrameActivity.this, LoginActivity.class);
								startActivity(loginIntent);
								PlayeUtils.logError("[dev] MENU_ITEM_USER_PROFILE");
								return;
							}
							Intent profileIntent = new Intent(BaseFrameActivity.this, UserProfile.class);
							startActivity(profileIntent);
							return;
						}
						case 90000039: {
							Intent iFaq = new Intent(BaseFrameActivity.this, FAQActivity.class);
							startActivity(iFaq);
							break;
						}
						case 100000031: {
							Intent favIntent = new Intent(BaseFrameActivity.this, CollectionPageActivity.class);
							startActivity(favIntent);
							return;
						}
						case 100000032: {
							Intent wslIntent = new Intent(BaseFrameActivity.this, WishlistActivity.class);
							startActivity(wslIntent);
							return;
						}
						case 100000033: {
							Intent traIntent = new Intent(BaseFrameActivity.this, TransactionsActivity.class);
							startActivity(traIntent);
							return;
						}
						case 100000035: {
							Intent aIntent = new Intent(BaseFrameActivity.this, AchievementPageActivity.class);
							startActivity(aIntent);
							return;
						}
						case 100000036: {
							Intent rIntent = new Intent(BaseFrameActivity.this, RewardsActivity.class);
							startActivity(rIntent);
							return;
						}
						case 100000037: {
							Intent rIntent = new Intent(BaseFrameActivity.this, VaultActivity.class);
							startActivity(rIntent);
							return;
						}
						case 100000038: {
							Intent playeIntent = new Intent(BaseFrameActivity.this, PlayeWalletActivity.class);
							startActivity(playeIntent);
							break;
						}
						case 100000100: {
							Intent intent2 = new Intent(BaseFrameActivity.this, ImageScanActivity.class);
							startActivity(intent2);
							return;
						}
						default:
							break;
					}
				}
				// Only cases that break reach this line; cases that return leave the drawer as it
				// is.
				leftMenu.toggleMenu();
			}
			
		});
		sideMenuView.setAvatarListener(new UserProfileView.AvatarListener(){
			@Override
			public boolean setAvatar(ImageView avatarView, boolean clear, boolean large) {
				Bitmap bitmap;
				boolean avatarValid = false;
				if (avatarView != null) {
					avatarView.setImageBitmap(null);
					UserProfile2 profile = PlayeApp.instance.getProfile();
					if (profile != null && profile.avatarUrl != null && profile.avatarUrl.length() != 0) {
						String file = CommonUtils.getFileName(profile.avatarUrl);
						if (clear) {
							removeCached(file);
						}
						bitmap = profile.getAvatar(BaseFrameActivity.this, large);
						if (bitmap != null) {
							avatarView.setImageBitmap(bitmap);
							avatarValid = true;
						} else {
							avatarView.setImageResource(profile.getDefaultAvatarResId());
						}
					} else {
						if (!large) {
							avatarView.setImageResource(R.drawable.default_profile_recengle);
						} else {
							avatarView.setImageResource(R.drawable.icon_profile);
						}
					}
				}
				return avatarValid;
			}
			
			@Override
			public void onAvatarChanged() {
				Intent imageIntent = new Intent("com.ralrevik.playe.download.avatar");
				sendBroadcast(imageIntent);
			}
		});
		sideMenuView.refreshLoginState(true);
		// This empty listener is replaced by the one initRightMenu installs, as long as
		// initRightMenu runs after this method.
		leftMenu.setOnDrawerStateChangeListener(new MenuDrawer.OnDrawerStateChangeListener() {

			@Override
			public void onDrawerStateChange(int oldState, int newState) {
			}

			@Override
			public void onDrawerSlide(float openRatio, int offsetPixels) {
			}
		});
	}

	/**
	 * Finishes this page, flips the deals flag, rebuilds the region list, reapplies the current
	 * region code without saving it, and restarts the app with newState.
	 */
	private void switchTheme(int newState) {
		finish();
		PlayeApp.instance.setShowDeals(!PlayeApp.instance.isShowDeals());
		Regions.initRegions();
		RegionManager manager = RegionManager.getInstance();
		manager.setRegionWithoutSave(manager.getRegion().code);
		SettingsActivity.restartApp(this, newState);
	}

	/**
	 * Passed to getSliders2; the reply is handled by case 400.
	 */
	private int pendingAction = 0;
	private int firstStationLoaded = 0;
	private int secondStationLoaded = 0;

	public void setPendingAction(int action) {
		pendingAction = action;
		loadStoreAndCart();

	}

	/**
	 * Notifications are synced only when getSliders2 returns true. While the service is unbound,
	 * message 9 retries after 200 ms.
	 */
	private void loadStoreAndCart() {
		if (playeService != null) {
			if (playeService.getSliders2(pendingAction, null)) {
				PlayeApp.instance.syncNotifications(this);
			}

		} else {
			handler.sendEmptyMessageDelayed(9, 200);
		}
	}

	// retries the service-dependent requests until the service is bound
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
				loadStoreAndCart();
				break;
			case 13:
				loginWithSavedUser();
				break;
			case 15:
				performPendingAction();
				break;
			case 16:
				if (playeService != null) {
					playeService.removeCartItemById(msg.obj.toString());
				} else {
					// A copy is needed because the Looper recycles a message once it has been
					// handled, so the same instance cannot be sent again.
					Message message = Message.obtain(msg);
					handler.sendMessageDelayed(message, 200);
				}
 				break;
			case 11116:
				if (playeService != null) {
					PlayeApp.instance.syncNotifications(BaseFrameActivity.this);
					ProductLoader.getInstance().requestProductList(pendingProductParam);
				} else {
					handler.sendEmptyMessageDelayed(11116, 200);
				}
				break;
			default:
				break;
			}
			
			// Returning true marks every message as handled, so the Handler's own handleMessage
			// never runs.
			return true;
		}
	});

	/**
	 * Both flags are reset before the two category requests, so case 700 opens the store page only
	 * after both replies of this round arrive. While the service is unbound, message 15 retries
	 * after 200 ms.
	 */
	private void performPendingAction() {
		if (playeService != null) {
			firstStationLoaded = 0;
			secondStationLoaded = 0;
			ProductLoader.getInstance().requestCategories(0);
			ProductLoader.getInstance().requestCategories(1);
			PlayeApp.instance.syncNotifications(this);
		} else {
			handler.sendEmptyMessageDelayed(15, 200);
		}
	}

	@Override
	public void onBackPressed() {
		if (rightMenu == null) {
			super.onBackPressed();
		} else {
			if (rightMenu.getDrawerState() == 8) {
				toggleNotifyDrawer(false);
			} else {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Returns true only when it closed the drawer, so a caller can stop handling the event there.
	 */
	public boolean closeNotifyDrawerIfOpen() {
		if (rightMenu != null && rightMenu.getDrawerState() == 8) {
			toggleNotifyDrawer(false);
			return true;
		}
		return false;
	}

	/**
	 * Keeps a reference to the list it is given, not a copy; getCount treats a null list as empty.
	 */
	class NotifyAdapter extends BaseAdapter {

		private ArrayList<Object> items;
		private LayoutInflater inflater;

		public NotifyAdapter(Context context, ArrayList<Object> items) {
			this.items = items;
			this.inflater = LayoutInflater.from(context);
		}

		public void setItems(ArrayList<Object> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Row views are reused. The delete listener is set again on every bind so it captures
			// this row's notification.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.playe_item_notify, null);
			}
			TextView title = (TextView) convertView.findViewById(R.id.notify_title);
			TextView date = (TextView) convertView.findViewById(R.id.notify_date);
			TextView content = (TextView) convertView.findViewById(R.id.notify_content);
			ImageView delete = (ImageView) convertView.findViewById(R.id.notify_del);
			Button newNotify = (Button) convertView.findViewById(R.id.notify_new);
			final NotifyData notify = (NotifyData) items.get(position);
			if (notify.status == 0) {
				newNotify.setVisibility(View.VISIBLE);
			} else {
				newNotify.setVisibility(View.GONE);
			}
			title.setText(notify.getTopic());
			date.setText(notify.getDate());
			content.setText(notify.getMessage());
			delete.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// One dialog is shared by all rows and built only once. Its confirm listener
					// is replaced on each tap, so confirming deletes the row tapped last; case
					// 1701 handles the result.
					if (notifyDeleteDialog == null) {
						notifyDeleteDialog = new PopupDialog(BaseFrameActivity.this);
						notifyDeleteDialog.setTitleRes(R.string.STR_STORE_PLAYE);
						notifyDeleteDialog.setMessageRes(R.string.STR_DELETE_NOTIFY);
						notifyDeleteDialog.setCanceledOnTouchOutside(false);
						notifyDeleteDialog.setButtonLabels(R.string.STR_DELETE, R.string.STR_CANCEL);
					}
					notifyDeleteDialog.setConfirmListener(new PopupDialog.ConfirmListener() {
						@Override
						public boolean onConfirm(boolean confirmed) {
							if (confirmed) {
								PlayeApp.instance.syncNotifications(BaseFrameActivity.this);
								if (playeService !=null) {
									playeService.deleteNotification(notify);
								}	
							}
							return true;
						}

					});
					notifyDeleteDialog.show();
				}
			});
			return convertView;
		}

	}
}
