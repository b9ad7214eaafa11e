package com.ralrevik.playe;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import com.ralrevik.mime.ApiParam;
import com.ralrevik.api.body.ApiStringValue;
import com.ralrevik.customview.GifDecoder;
import com.ralrevik.data.AchievementDataItem;
import com.ralrevik.data.GamificShippingData;
import com.ralrevik.data.MediaData;
import com.ralrevik.data.ProductDetailData;
import com.ralrevik.data.SliderData;
import com.ralrevik.download.DownloadTask;
import com.ralrevik.download.JobManager;
import com.ralrevik.download.MultipartUploadTask;
import com.ralrevik.helper.LocationDecoder;
import com.ralrevik.order.OrderResult;
import com.ralrevik.storage.PlayeDirectory;
import com.ralrevik.user.UserProfile2;

import com.elvalia.mechat.ChatManager;
import com.elvalia.mechat.CommonUtils;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlayeService extends Service {

	public class LocalBinder extends Binder {
		public PlayeService getService() {
			return PlayeService.this;
		}
	}

	class SliderGroupInfo {
		public String name;
		public int groupId;
		public boolean newActivity;
	}

	public static class SliderEntry {
		public GifDecoder view;
		public SliderData slider;
		public int position;
	}

	/**
	 * Decodes one slider image off the main thread and hands the result to the handler; each
	 * thread handles a single slider and position.
	 */
	public static class SliderLoaderThread extends Thread {
		private Handler handler;
		private int position = 0;
		public GifDecoder bitmap;
		public SliderData slider;
		
		/**
		 * Releases the decoder and drops the handler and slider references so a failed load keeps
		 * nothing alive.
		 */
		private void clearImage() {
			try {
				if (bitmap != null) {
					bitmap.clear();
					bitmap = null;
				}
				
				handler = null;
				slider = null;
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		@Override
		public void run() {
			bitmap = new GifDecoder();
			try {
				// A null or empty image path posts no message at all, so the receiver never hears
				// about that slider.
				if (slider.img_path != null && slider.img_path.length() >= 1) {
					// Only a return value of 0 counts as a successful decode; any other value
					// releases the decoder instead of posting it.
					if (bitmap.readFile(slider.img_path, position) == 0) {
						SliderEntry ne = new SliderEntry();
						ne.slider = slider;
						// The position travels with the decoded image so the receiver can place it
						// in the right slot even when loads finish out of order.
						ne.position = position;
						ne.view = bitmap;
						Message msg = new Message();
						// what 1: the slider image was decoded
						msg.what = 1;
						msg.obj = ne;
						handler.sendMessage(msg);
					}
					else {
						// Also runs when sendMessage throws, so a failed post frees the decoder as
						// well.
						clearImage();
					}
				}
			}
			catch(Exception e) {
				clearImage();
				e.printStackTrace();
			}
		}
		
		public SliderLoaderThread(Handler handler, SliderData slider, int position) {
			this.slider = slider;
			this.handler = handler;
			this.position = position;
		}
	}

	/**
	 * Each call starts a new thread, so loading several sliders runs them concurrently with no
	 * ordering between results.
	 */
	public void startSliderLoad(SliderData slider, int position) {
		SliderLoaderThread loaderThread = new SliderLoaderThread(handler, slider, position);
		loaderThread.start();
	}

	/**
	 * Each cache method tags its task with a distinct message type, so the shared download
	 * callback can tell which kind of media finished. The file is written with a ".tmp" suffix,
	 * and the task is queued only when setDestination accepts the target.
	 */
	public void cacheSliderImage(SliderData slider) {
		
		DownloadTask download = new DownloadTask(20100,downloadCallback,slider);
		download.setCancelled(false);
		download.setUrl(slider.img_url);
		if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/slider",slider.img_name + ".tmp")) {
			jobManager.submit(download);
		}
	}	

	public void cacheProductMedia(MediaData media) {
		DownloadTask download = new DownloadTask(20102,downloadCallback,media);
		download.setCancelled(false);
		download.setUrl(media.img_url);
		if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/productdetail",media.img_name + ".tmp")) {
			jobManager.submit(download);
		}
	}

	public void cacheOtherMedia(MediaData media) {
		int messageType = 20104;
		DownloadTask download = new DownloadTask(messageType,downloadCallback,media);
		download.setCancelled(false);
		download.setUrl(media.img_url);
		if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/.other",media.img_name + ".tmp")) {
			jobManager.submit(download);
		}
	}

	/**
	 * A null URL does nothing. Unlike the other cache methods, the callback payload here is the
	 * derived file name, not a data object.
	 */
	public void cacheUserAvatar(String avatarUrl) {
		if (avatarUrl != null) {
			String fileName = CommonUtils.getFileName(avatarUrl);
			int messageType = 20103;
			DownloadTask download = new DownloadTask(messageType,downloadCallback,fileName);
			download.setCancelled(false);
			download.setUrl(avatarUrl);
			if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/.user",fileName + ".tmp")) {
				jobManager.submit(download);
			}
		}
	}
	
	public void cacheAchievementIcon(AchievementDataItem achievementInfo) {
		int messageType = 20110;
		DownloadTask download = new DownloadTask(messageType,downloadCallback,achievementInfo);
		download.setCancelled(false);
		download.setUrl(achievementInfo.icon);
		if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/.other",CommonUtils.getFileName(achievementInfo.icon) + ".tmp")) {
			jobManager.submit(download);
		}
	}
	
	public void cacheUrlImage(String imgUrl) {
		
		int messageType = 24000;
		DownloadTask download = new DownloadTask(messageType,downloadCallback,imgUrl);
		download.setCancelled(false);
		download.setUrl(imgUrl);
		if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/.other",CommonUtils.getFileName(imgUrl) + ".tmp")) {
			jobManager.submit(download);
		}
	}

	public void cacheDetailImage(MediaData media) {
		int messageType = 22000;
		DownloadTask download = new DownloadTask(messageType,downloadCallback, media);
		download.setCancelled(false);
		// The media's img_url is appended to the base from buildUrl(603), so it has to be a
		// relative path.
		download.setUrl(buildUrl(603) + media.img_url);
		if (download.setDestination(this,PlayeDirectory.ensurePlayeDir() + "/.other",media.img_name + ".tmp")) {
			jobManager.submit(download);
		}
	}

	/**
	 * Returns true once the order is queued, not once it succeeds; false means there was no URL or
	 * the form body was rejected.
	 */
	public boolean sendProductOrder(ArrayList<ProductDetailData> mWareHouseList, List<GamificShippingData> shippingDatas) {
		boolean bResult = false;
		String url = buildUrl(1100);
		if (url != null) {
			DownloadTask download = new DownloadTask(1100, downloadCallback, mWareHouseList);
			String content = buildCartParams(mWareHouseList, shippingDatas);
			download.setCancelled(false);
			if (download.setFormBody(url, content)) {
				jobManager.submit(download);
				bResult = true;
			}
		}
		return bResult;
	}

	public boolean sendProductOrderWithArgs(ArrayList<ProductDetailData> mWareHouseList, int pid, String num, String sID) {
		boolean bResult = false;
		String url = buildUrl(1100);
		if (url != null) {
			DownloadTask download = new DownloadTask(1100, downloadCallback, mWareHouseList);
			String content = buildCartParamsWithItem(mWareHouseList, pid, num, sID);
			download.setCancelled(false);
			if (download.setFormBody(url, content)) {
				jobManager.submit(download);
				bResult = true;
			}
		}
		return bResult;
	}

	public void sendLocationQuery(String cid, int from, boolean autoMapping) {
		String url = buildUrl(23001) + cid;
		// The caller's "from" value is the callback payload, so the response handler can tell who
		// asked.
		DownloadTask download = new DownloadTask(23001, downloadCallback, from);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
	}

	public boolean requestLocationByCell(int mcc, int mnc, int lac, int cid) {
		boolean bResult = false;
		CommonUtils.logDebug("[requestLocatinByCell]cellid:" + cid + " lac:" + lac + " mnc:" + mnc + " mcc:" + mcc);
		String url = "http://www.google.com/glm/mmap";
		byte[] content = LocationDecoder.buildLocationRequest(cid, lac, mnc, mcc);
		// Message type 30000 with no payload; the request body is binary and built from the cell
		// identifiers.
		DownloadTask download = new DownloadTask(30000, downloadCallback, null);
		download.setCancelled(false);
		if (download.setBinaryBody(url, content)) {
			jobManager.submit(download);
			bResult = true;
		}

		return bResult;
	}

	public boolean sendUserInfo() {
		boolean bResult = false;
		UserProfile2 user = PlayeApp.instance.getProfile();
		if (user != null) {
			boolean profileUpdate = false;
			// A visible profile is updated only when it could be hidden; otherwise its location is queried
			if (!user.hidden) {
				profileUpdate = PlayeApp.instance.setHidden(user.nickname, false);
			} else profileUpdate = true;
			if (profileUpdate) {
				String url = buildUrl(1400) + user.nickname;
				DownloadTask download = new DownloadTask(1400, downloadCallback, null);
				download.setCancelled(false);
				download.setUrl(url);
				jobManager.submit(download);
			} else sendLocationQuery(user.nickname, 1, false);

			// True whenever a profile exists, whichever request was sent.
			bResult = true;
		}

		return bResult;
	}

	public boolean sendFormattedMessage(String nickname, int mState) {
		// Arguments must match the placeholder order in the 1401 template: nickname first, then
		// the state as text.
		String url = String.format(buildUrl(1401), nickname, String.valueOf(mState));
		DownloadTask download = new DownloadTask(1401, downloadCallback, mState);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}
	
	public boolean sendAddMessage(String cids) {
		String url = buildUrl(1407) + cids;
		DownloadTask download = new DownloadTask(1407, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}
	
	public boolean sendRemoveMessage(String cids) {
		String url = buildUrl(1408) + cids;
		DownloadTask download = new DownloadTask(1408, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendSyncRequest() {
		String url = buildUrl(1402);
		DownloadTask download = new DownloadTask(1402, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendNoticeOne(String cids) {
		String url = String.format(buildUrl(1403), cids);
		DownloadTask download = new DownloadTask(1403, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendNoticeTwo(String cids) {
		String url = String.format(buildUrl(1404), cids);
		DownloadTask download = new DownloadTask(1404, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendOrderStatus(String nickname) {
		boolean bResult = false;
		UserProfile2 user = PlayeApp.instance.getProfile();
		if (user != null) {
			// Middle name and email are URL-encoded, nickname and the argument are not; the
			// argument fills the last placeholder.
			String url = String.format(buildUrl(1405), user.nickname, CommonUtils.urlEncode(user.middleName), CommonUtils.urlEncode(user.email), nickname);
			DownloadTask download = new DownloadTask(1405, downloadCallback, null);
			download.setCancelled(false);
			download.setUrl(url);
			jobManager.submit(download);
			bResult = true;
		}

		return bResult;
	}

	public boolean sendAvatarStatus(String avatarUrl) {
		boolean bResult = false;
		UserProfile2 user = PlayeApp.instance.getProfile();
		if (user != null) {
			String url = buildUrl(1406) + user.nickname;
			DownloadTask download = new DownloadTask(1406, downloadCallback, avatarUrl);
			download.setCancelled(false);
			download.setUrl(url);
			jobManager.submit(download);
			bResult = true;
		}

		return bResult;
	}

	public boolean sendPairMessage(String token, String userid) {
		// userid goes before token, the reverse of the parameter order, to match the 113 template.
		String url = String.format(buildUrl(113), userid, token);
		DownloadTask download = new DownloadTask(113, downloadCallback,null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendTripleMessage(String userId, String orderNo, String token) {
		// Template order is userId, token, orderNo, which differs from the parameter order.
		String url = String.format(buildUrl(114), userId, token, orderNo);
		DownloadTask download = new DownloadTask(114, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	/**
	 * The caller's id becomes the message type, which decides how the callback reads the response.
	 */
	public boolean sendIdMessage(String url, int id) {
		DownloadTask download = new DownloadTask(id, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendCodeMessage(String url) {
		DownloadTask download = new DownloadTask(1110, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendObjectMessage(String url, OrderResult order) {
		DownloadTask download = new DownloadTask(1112, downloadCallback, order);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendContactMessage(String name, String email, String number) {
		String url = String.format(buildUrl(1111), name, CommonUtils.urlEncode(email), number);
		DownloadTask download = new DownloadTask(1111, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendHeartbeat() {
		String url = buildUrl(1500);
		DownloadTask download = new DownloadTask(1500, downloadCallback,null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendLogoutRequest() {
		String url = buildUrl(1800);
		DownloadTask download = new DownloadTask(1800, downloadCallback,null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public boolean sendCountMessage(String userid, int mCount) {
		String url = String.format(buildUrl(1801), userid, Integer.valueOf(mCount));
		DownloadTask download = new DownloadTask(1801, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	/**
	 * Sends nothing and returns false without a profile or with an empty or null list.
	 */
	public boolean sendDeliveryRequest(ArrayList<ProductDetailData> mWareHouseList, int mIndex) {
		boolean mResult = false;

		UserProfile2 profile = PlayeApp.instance.getProfile();

		if ((profile != null) && (mWareHouseList != null && mWareHouseList.size() >= 1)) {
			JSONObject dataObj = null;
			JSONArray dataList = null;
			JSONObject cellObj = null;
			String strData = null;

			try {
				dataObj = new JSONObject();
				dataObj.put("ACTION", "DELIVERY2");
				// Values are sent as strings; the empty-string concatenation turns numbers and ids
				// into text.
				dataObj.put("CID", profile.nickname + "");
				dataObj.put("TYPE", mIndex);

				dataList = new JSONArray();

				PlayeApp.instance.getRequestLog().append("[");
				for (ProductDetailData cell : mWareHouseList) {
					// Excluded products are skipped, so DATA can be an empty array even when the
					// list is not empty.
					if (!PlayeUtils.isExcludedProduct(cell)) {
						cellObj = new JSONObject();
						cellObj.put("PID", cell.productDetail.entity_id + "");
						cellObj.put("QTY", cell.iNum + "");
						dataList.put(cellObj);
					}
				}

				dataObj.put("DATA", dataList);
				strData = dataObj.toString();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			ApiParam[] params = buildBaseParams(1);
			try {
				// The JSON text goes into slot 0 of the base parameters as "data"; if building the
				// parameter throws, no request is sent.
				params[0] = new ApiParam("data", new ApiStringValue(strData + ""));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			mResult = sendRequest(1118, params, mWareHouseList);
		}

		return mResult;
	}

	public boolean sendRatingMessage(String orderId, String stringUrl, float rating) {
		String url = String.format(buildUrl(1121), orderId, stringUrl, String.valueOf(rating));
		DownloadTask download = new DownloadTask(1121, downloadCallback,null);
		download.setCancelled(false);
		download.setUrl(url);
		// The only request here that adds the cookie header.
		download.addCookieHeader();
		jobManager.submit(download);
		return true;
	}

	public boolean sendRefreshRequest() {
		String url = buildUrl(1122);
		DownloadTask download = new DownloadTask(1122, downloadCallback, null);
		download.setCancelled(false);
		download.setUrl(url);
		jobManager.submit(download);
		return true;
	}

	public static String networkType;
	public static boolean connected = false;

	private SdCardReceiver sdCardReceiver;
	private PlayeReceiver playeReceiver;
	private JobManager jobManager;
	private ChatManager chatManager;
	private ConnectivityReceiver connectivityReceiver;

	private final LocalBinder binder = new LocalBinder();
	private final String connectivityAction;
	private Handler handler;
	ChatManager.Callback chatCallback;

	public final String firstConfigValue;
	public final String secondConfigValue;
	public final String thirdConfigValue;
	public final String fourthConfigValue;
	public final String fifthConfigValue;
	public final String sixthConfigValue;
	public final String seventhConfigValue;
	public final String eighthConfigValue;
	public final String ninthConfigValue;
	public final String tenthConfigValue;
	public final String eleventhConfigValue;
	public String pendingAvatarUrl;
	MultipartUploadTask.Listener uploadListener;
	private DownloadTask.Callback downloadCallback;

	private class ConnectivityReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String sAction = intent.getAction();
				if (sAction != null) {
					CommonUtils.logDebug("mechatservice ActionReceiver sAction:" + sAction);
					if (sAction.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
						// Below API 19 the network state is read from the broadcast's NetworkInfo
						// extra; newer versions use updateNetworkState.
						if (Build.VERSION.SDK_INT < 19) {
							NetworkInfo ni = (NetworkInfo)intent.getParcelableExtra("networkInfo");
							networkType = ni.getTypeName();
							String state = ni.getState().toString();

							if (state.equalsIgnoreCase("CONNECTED")) {
								// setOnline is called only on a change of the connected flag, so
								// repeated CONNECTED broadcasts do not toggle chat again.
								// uploadPhoto still runs on every one of them.
								if (!connected) chatManager.setOnline( true );
								connected = true;
								uploadPhoto();

							} else {
								if (connected) {chatManager.setOnline( false );}
								connected = false;
							}
						} else {
							updateNetworkState(context);
						}
						if (connected) {
						}
					} else if (sAction.equalsIgnoreCase(Intent.ACTION_LOCALE_CHANGED)) {
						// A locale change resumes the chat session.
						chatManager.resumeSession();
					}
				}
			}
		}
	}

	private class SdCardReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String sAction = intent.getAction();
				if (sAction != null) {
					CommonUtils.logDebug("mechatservice ActionSdCardReceiver sAction:" + sAction);
					if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_MOUNTED)) {
					} else if(sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_UNMOUNTED)) {
						// Unmounting the storage ends the whole app process, not just the service.
						Process.killProcess(Process.myPid());
					} else if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_REMOVED)) {
					} else if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_SHARED)) {
					} else if (sAction.equalsIgnoreCase(Intent.ACTION_MEDIA_EJECT)) {
						// Eject only shows a toast; mounted, removed and shared are received but
						// do nothing.
						PlayeApp.instance.showToast(R.string.STR_SDCARD_PULLOUT);
					}
				}
			}
		}
	}

	private class PlayeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String sAction = intent.getAction();
				if (sAction != null) {
					CommonUtils.logDebug("playeService PlayeReceiver sAction:" + sAction);
					if (sAction.equalsIgnoreCase("com.ralrevik.playe.download.avatar")) {
						UserProfile2 profile = PlayeApp.instance.getProfile();
						// The avatar is fetched only when the profile has a non-empty avatar URL.
						if (profile != null && profile.avatarUrl != null && profile.avatarUrl.length() > 0) {
							cacheUserAvatar(profile.avatarUrl);
						}
					} else if (sAction.equalsIgnoreCase("com.elvalia.mechat.clear.notify")) {
						// A clear-notify broadcast releases the chat store.
						chatManager.releaseStore();
					}
				}
			}
		}
	}

	class AddressOptions {
		public boolean getAddresses;
		public boolean failed;
	}

	/**
	 * Starts the service for any broadcast it receives. Repeated starts reach the running instance
	 * rather than creating a second one.
	 */
	public static class PlayeService_BR extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			Intent playeIntent = new Intent(context, PlayeService.class);
			context.startService(playeIntent);
		}
	}
}
