/*
 * Describes one HTTP job and builds its request on a reusable request wrapper. The job can be a
 * plain GET, a resumable or byte-range GET, a form POST built from the link's query string, or a
 * raw POST with a caller-supplied body. The constructor records the task type and creates the
 * first callback record, which holds the listener, a unique id and caller data. A caller then
 * picks a download path if needed, calls one JobGet/JobPost/jobPost variant, and reads the
 * configured wrapper through GetRequest. Progress is computed from the size of the file on disk
 * against lengths that other code fills in.
 */
package com.ixvidex.network;

import android.text.TextUtils;

import com.ralrevik.playe.PlayeApp;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;

public class HttpTask {
	public static final int MSG_MIT_JOB = 0;
	public static final int MSG_SEND_MSG = 1;

	/* 文件下载通信接口 */
	public interface DownLoadInterface {
		/* 文件下载进度通知接口 */
		public void download_percent(int iType, Object obj, Object userParam);

		/* 文件下载结果通知接口 */
		public void download_finish(int iType, Object obj, Object userParam);
	};

	/* POST类型定义 */
	public static final int POST_TYPE_NORMAL = 0;
	public static final int POST_TYPE_MULTIPART = 1;

	/* DOWNLOAD错误类型 */
	public static final int DOWNLOAD_STATE_SUCC = 0;
	public static final int DOWNLOAD_STATE_FAIL = 1;
	public static final int DOWNLOAD_STATE_NO_NETWORK = 2;
	public static final int DOWNLOAD_STATE_DATA_ERROR = 3;

	/**
	 * Task type ids, stored in iType by the constructor. Each value is unique, but they are not
	 * declared in numeric order: 10058 to 10060 come after 10070, and no id uses 10087 to 10099.
	 * Check the whole list before adding a new id.
	 */
	public static final int DOWNLOAD_ID_SMALL_PIC = 10000;
	public static final int DOWNLOAD_ID_CHEKE_UPDATE = 10001;
	public static final int DOWNLOAD_ID_FRIEND_ICON = 10002;
	public static final int DOWNLOAD_ID_USER_ICON = 10003;
	public static final int DOWNLOAD_ID_CHAT_SMALL_LIST = 10004;
	public static final int DOWNLOAD_ID_CHAT_SMALL_IMAGE = 10005; // 小图下载
	public static final int DOWNLOAD_ID_CHAT_BIG_IMAGE = 10006; // 大图下载
	public static final int DOWNLOAD_ID_EVENT_LIST = 10007;
	public static final int DOWNLOAD_ID_EVENT_HEADER = 10008;
	public static final int DOWNLOAD_ID_EVENT_IMAGE = 10009;
	public static final int DOWNLOAD_ID_CHAT_BG_HITS = 10010;
	public static final int DOWNLOAD_ID_BANNER = 10011;
	public static final int DOWNLOAD_ID_RINGTONES_LIST = 10012;
	public static final int DOWNLOAD_ID_RINGTONES_HEADER = 10013;
	public static final int DOWNLOAD_ID_RINGTONES_SONG = 10014;
	public static final int DOWNLOAD_ID_RINGTONES_HITS = 10015;
	public static final int DOWNLOAD_ID_WALLPAPER_SMALL_LIST = 10016;
	public static final int DOWNLOAD_ID_WALLPAPER_SMALL_IMAGE = 10017;
	public static final int DOWNLOAD_ID_WALLPAPER_BIG_IMAGE = 10018;
	public static final int DOWNLOAD_ID_GIF_BG_TYPE_LIST = 10019;
	public static final int DOWNLOAD_ID_GIF_WALLPAPER_TYPE_LIST = 10020;
	public static final int DOWNLOAD_ID_GIF_BG_CATA_LIST = 10021;
	public static final int DOWNLOAD_ID_GIF_WALLPAPER_CATA_LIST = 10022;
	public static final int DOWNLOAD_ID_GIF_RINGTONES_CATA_PIC = 10023;
	public static final int DOWNLOAD_ID_GIF_RINGTONES_CATA_LIST = 10024;
	public static final int DOWNLOAD_ID_STICKER_HEADER = 10025; // 表情
	public static final int DOWNLOAD_ID_STICKER_LIST = 10026;
	public static final int DOWNLOAD_ID_STICKER_IMAGE = 10027;
	public static final int DOWNLOAD_ID_STICKER_DETAILS = 10028;
	public static final int DOWNLOAD_ID_STICKER_ICON_TH = 10029;
	public static final int DOWNLOAD_ID_STICKER_ICON = 10030;
	public static final int DOWNLOAD_ID_AD_CONFIG = 10031;
	public static final int DOWNLOAD_ID_AD = 10032;
	public static final int DOWNLOAD_ID_AD_PIC = 10033;
	public static final int DOWNLOAD_ID_STICKER_HITS = 10034;

	public static final int DOWNLOAD_ID_SERVER_CONFIG = 10035;

	public static final int DOWNLOAD_ID_TIPS_LIST = 10036;
	public static final int DOWNLOAD_ID_TIPS_HEADER = 10037;
	public static final int DOWNLOAD_ID_TIPS_IMAGE = 10038;

	public static final int DOWNLOAD_ID_PERSON_PHOTOS = 10039; // 个人图片
	public static final int DOWNLOAD_ID_PERSON_INFO = 10040; // 个人信息
	public static final int DOWNLOAD_ID_PERSON_REPORT = 10041; // 个人被举报次数

	public static final int DOWNLOAD_ID_MATCH_LIST = 10042; // 赛事
	public static final int DOWNLOAD_ID_MATCH_IMAGE = 10043;

	public static final int UPLOAD_ID_GET_VERTICATION_CODE = 10044;
	public static final int UPLOAD_ID_UPDATE_USER_INFO = 10045;
	public static final int UPLOAD_ID_UPDATE_GROUP_NAME = 10046;
	public static final int UPLOAD_ID_UPDATE_GROUP_BANNER = 10047;

	public static final int DOWNLOAD_ID_DISCOVERY_LIST = 10048;
	public static final int DOWNLOAD_ID_DISCOVERY_BANNER = 10049;
	public static final int DOWNLOAD_ID_DISCOVERY_MIDDLE = 10050;

	public static final int DOWNLOAD_ID_PERSONIN_LIFESTYLE = 10051;

	public static final int DOWNLOAD_ID_GAMESTATION_FILE = 10052;
	public static final int DOWNLOAD_ID_GAMESTATION_MAINPAGE = 10053;
	public static final int DOWNLOAD_ID_GAMESTATION_MAINPMGTOP = 10054;
	public static final int DOWNLOAD_ID_GAMESTATION_MAINPMGNEW = 10055;
	public static final int DOWNLOAD_ID_GAMESTATION_MAINPMGMORE = 10056;
	public static final int DOWNLOAD_ID_GAMESTATION_INFORMATION = 10057;

	public static final int DOWNLOAD_ID_GAMESTATION_STATUS = 10061;
	public static final int DOWNLOAD_ID_GAMESTATION_COLLECT_ICON = 10062;
	public static final int DOWNLOAD_ID_GAMESTATION_BIG_ICON = 10063;
	public static final int DOWNLOAD_ID_GAMESTATION_LIKE = 10064;
	public static final int DOWNLOAD_ID_GAMESTATION_PREVIEW = 10065;
	public static final int DOWNLOAD_ID_GAMESTATION_SEARCH = 10066;
	public static final int DOWNLOAD_ID_GAMESTATION_SEARCH_ICON = 10067;

	public static final int DOWNLOAD_ID_GAMESTATION_FREE_ICON = 10068;
	public static final int DOWNLOAD_ID_GAMESTATION_FREE_SEARCH = 10069;
	public static final int DOWNLOAD_ID_GAMESTATION_FREE_SEARCH_ICON = 10070;

	public static final int DOWNLOAD_ID_GAMESTATION_MAYLIKE = 10058;
	public static final int DOWNLOAD_ID_TRANSATION = 10060;
	public static final int DOWNLOAD_ID_GAMESTATION_FREE = 10059;

	public static final int GOVERNMENT_GET_CATEGORY = 10071;
	public static final int GOVERNMENT_FOLLOW = 10072;
	public static final int GOVERNMENT_UNFOLLOW = 10073;
	public static final int GOVERNMENT_WALL = 10074;
	public static final int GOVERNMENT_COMMENTS = 10075;
	public static final int GOVERNMENT_POST_COMMENTS = 10076;
	public static final int GOVERNMENT_LOCATION = 10077;

	public static final int GOVERNMENT_GET_CATEGORY_END = 10078;
	public static final int GOVERNMENT_WALL_END = 10079;
	public static final int GOVERNMENT_COMMENTS_END = 10080;
	public static final int GOVERNMENT_DOWNLOAD_WALL_BIGPIC = 10081;
	public static final int GOVERNMENT_SEARCH = 10082;
	public static final int GOVERNMENT_PRESS_LIKE = 10083;

	public static final int GOVERNMENT_PROFILE_MESS = 10084;

	public static final int GOVERNMENT_PUSH = 10085;
	public static final int GOVERNMENT_DELETE = 10086;

	public static final int DOWNLOAD_MY_CHANNEL = 10100; // 我的频道
	public static final int DOWNLOAD_MY_FOLLOW = 10101; // 我的关注频道
	public static final int DOWNLOAD_APPLY_CHANNEL = 10102; // 申请频道
	public static final int DOWNLOAD_CHANNEL_CATEGROY = 10103; // 频道分类
	public static final int DOWNLOAD_UPDATE_CHANNEL_NAME = 10104; // 开通频道 修改频道名称
	public static final int DOWNLOAD_UPDATE_CHANNEL_DESCRIPT = 10105; // 开通频道 修改频道简介
	public static final int DOWNLOAD_CHANNEL_PROFILE = 10106; // 频道详情
	public static final int DOWNLOAD_APPLY_CHANNEL_HISTORY = 10107;// 频道审核历史
	public static final int DOWNLOAD_CANCE_CHANNEL = 10108;// 撤销频道审核
	public static final int DOWNLOAD_DELETE_CHANNEL = 10109;// 删除频道
	public static final int DOWNLOAD_UPDATE_CHANNEL_ICON = 10110;// 修改频道头像
	public static final int DOWNLOAD_UPDATE_CHANNEL_BANNER = 10111;// 开通频道 修改频道banner
	public static final int DOWNLOAD_MODIFY_APPLY_CHANNEL = 10112;// 修改频道申请
	public static final int DOWNLOAD_FFMPEG_SO = 10113;
	public static final int INIT_FFMPEG_SO = 10114;
	public static final int DOWNLOAD_REQUEST_LOC_CELL = 10115;

	public static final int REQUEST_LOCATION_NAME = 10116; // 根据经纬度获取位置名称
	public static final int REQUEST_SEARCH_LAN_AND_LON_BY_NAME = 10117; // 根据名称获取经纬度列表
	public static final int DOWNLOAD_UPDATE_CHANNEL_WELCOME = 10118;// 开通频道 修改频道欢迎语
	public static final int DOWNLOAD_UPDATE_CHANNEL_URL = 10119;// 开通频道 修改频道URL
	public static final int DOWNLOAD_REQUEST_LOC_CELL_NEW = 10120; // 查询频道及经纬度

	public static final int DOWNLOAD_REQUEST_SCAN_LOGIN = 10121; // 请求扫码登录
	public static final int DOWNLOAD_REQUEST_SCAN_LOGIN_CONFIRM = 10122;// 请求确认登录
	public static final int CLEAR_HISTOTY_CALLBACK = 10123;// 清除搜索记录

	/**
	 * Expected body length for this request. getPercent adds startLength to it to get the full
	 * size. Nothing in this class sets it, and while it stays 0 the progress is reported as 0.
	 */
	public long iTotalLen = 0;
	public long icontentLength = 0;// 总共的长
	/**
	 * Set by the ranged GET variants and by the form-POST branch. The plain JobGet resets it to 0.
	 */
	public long startLength = 0;// 起始位置

	private boolean bUpdateObject = false;// 是否更新内存中数据
	public int iTaskId;
	public String sLink;// 网络地址
	public String sUsername;
	public String sPassword;
	/**
	 * Only stored and returned by its accessors; no request built here sends it.
	 */
	private String sCoookiess = null;
	public OutputStream outputStream;

	public int iType;
	/**
	 * The constructor always puts exactly one entry here, holding the listener, id and user data
	 * it was given.
	 */
	public ArrayList<HttpTaskInfo> lsTask = null;
	public int iCodeStatus = 0;
	public boolean bHaveRename = false;
	public String sErrorMessage;
	public int iReson;
	/**
	 * Created once per task. Every Job call re-initialises this same wrapper, so the last call
	 * made decides what is sent.
	 */
	private CostomHttpClient.HttpUriRequestWrapper req = new CostomHttpClient.HttpUriRequestWrapper();

	/**
	 * A download path is used only when sDir and sName are both non-empty. Otherwise getPercent
	 * looks in the temp folder under a name taken from iTaskId.
	 */
	public String sDir = null;
	public String sName = null;

	private boolean bShowPercent;

	public void setCoookiess(String sCoookiess) {
		this.sCoookiess = sCoookiess;
	}

	public String getCoookiess() {
		return sCoookiess;
	}

	public void setUpdateObject(boolean bUpdateObject) {
		this.bUpdateObject = bUpdateObject;
	}

	public boolean isUpdateObject() {
		return bUpdateObject;
	}

	/**
	 * Reads PlayeApp.instance for the id generator, so the application instance must exist before
	 * any task is built.
	 */
	public HttpTask(int iType, DownLoadInterface inf, Object userParam) {
		this.iType = iType;
		bUpdateObject = false;
		bShowPercent = false;
		lsTask = new ArrayList<HttpTask.HttpTaskInfo>();
		HttpTaskInfo info = new HttpTaskInfo();
		info.inf = inf;
		info.iunqTaskId = PlayeApp.instance.getTaskIdGenerator().nextId();
		info.userParam = userParam;
		lsTask.add(info);
	}

	public void setDownLoadPath(String sDir, String sName) {
		this.sDir = sDir;
		this.sName = sName;
	}

	public void setShowPercent(boolean b) {
		bShowPercent = b;
	}

	public boolean isShowPercent() {
		return bShowPercent;
	}

	public CostomHttpClient.HttpUriRequestWrapper GetRequest() {
		return req;
	}

	// GET 请求
	public void JobGet(String link) {

		// Resetting startLength here stops a reused task from computing its percent against an
		// offset left from an earlier ranged call.
		this.sLink = link;
		req.InitializeGet(sLink);
		startLength = 0;
		req.SetHeader("User-Agent", "imes");

	}

	// 断点续传get方式请求
	public void JobGet(String link, long startlength) {
		this.sLink = link;
		this.startLength = startlength;
		req.InitializeGet(this.sLink);
		req.SetHeader("User-Agent", "imes");
		// The Range header is added only for a positive offset. For example, 2048 gives
		// "bytes=2048-", which asks for everything from byte 2048 to the end. An offset of 0 or
		// less sends a normal full GET.
		if (startlength > 0) {
			req.SetHeader("Range", "bytes=" + startlength + "-");
		}
	}

	// get 请求获取
	public void JobGet(String link, int fromLen, int toLen) {
		this.sLink = link;
		req.InitializeGet(sLink);
		// The Range header is always sent, even when fromLen is 0. Both ends are inclusive, so 0
		// and 99 give "bytes=0-99", which is 100 bytes.
		this.startLength = fromLen;
		req.SetHeader("User-Agent", "imes");
		req.SetHeader("Range", "bytes=" + fromLen + "-" + (toLen));
	}

	// post请求（无断点续传）
	public void JobPost(String link) {
		// Passing 0 means no Range header is added on either the POST or the GET path.
		JobPost(link, 0);
	}

	// post请求（有断点续传）
	public void JobPost(String link, long startlength) {
		// When the app's postMode is off, the whole link, query string included, is fetched as a
		// resumable GET.
		if (!PlayeApp.instance.postMode) {
			JobGet(link, startlength);
			return;
		}
		sLink = link;
		// Cleared first because only the POST branch below sets it. The GET fallbacks set it
		// themselves.
		startLength = 0;

		try {
			byte[] data = null;
			int index = sLink.indexOf("?");
			String paramter = "";
			String infoUrl = sLink;
			if (index > -1) {
				paramter = sLink.substring(index + 1);
				infoUrl = sLink.substring(0, index);
			}
			// A link with no query, or one ending in a bare '?', has no body to send. It is
			// fetched as a GET on the URL without the '?'.
			if (TextUtils.isEmpty(paramter)) {
				JobGet(infoUrl, startlength);
				return;
			} else {
				if (PlayeApp.instance.postMode) {
					// Uses UTF-8 as the charset name. A failure here is handled by the catch block
					// below.
					data = paramter.getBytes("utf8");
				}
				startLength = startlength;
				req.InitializePost2(infoUrl, data);
				req.SetContentType("application/x-www-form-urlencoded");
				req.SetHeader("User-Agent", "imes");
				// Works like the resumable GET: the Range header is added only for a positive
				// offset.
				if (startlength > 0) {
					req.SetHeader("Range", "bytes=" + startlength + "-");
				}
			}
		} catch (Exception e) {
			// The exception is only printed and the method returns normally, so the caller gets no
			// sign that the request setup failed.
			e.printStackTrace();
		}
	}

	/**
	 * Sends the caller's body and content type exactly as given. Unlike the other variants it adds
	 * no User-Agent or Range header and leaves startLength unchanged. It always returns true.
	 */
	public boolean jobPost(String link, byte[] infoBuffer, String contentType) {
		sLink = link;
		req.InitializePost2(link, infoBuffer);
		req.SetContentType(contentType);
		return true;
	}

	/**
	 * Checks the file being written on disk. Its length already includes any bytes kept from an
	 * earlier attempt, so it is compared with iTotalLen plus startLength. For example, resuming at
	 * 1000 with iTotalLen 3000 and a 2000-byte file gives 2000*100/4000 = 50. The calculation uses
	 * long arithmetic before the cast.
	 */
	public int getPercent() {
		if (iTotalLen == 0) {
			return 0;
		}

		File file = null;
		if (sDir != null && sName != null && sDir.length() >= 1
				&& sName.length() >= 1) {
			file = new File(sDir, sName);
		} else {
			// The file is named by iTaskId in decimal, inside the temp folder held by HttpDeal.
			file = new File(HttpDeal.sTempFolder, String.valueOf(iTaskId));
		}
		// Returns 0 if nothing has been written yet, as it does when the total is unknown.
		if (!file.exists()) {
			return 0;
		}

		return (int) (file.length() * 100 / (iTotalLen + startLength));
	}

	/**
	 * One callback record for a task. Its unique id comes from the application's task id generator
	 * when the HttpTask is constructed.
	 */
	public static class HttpTaskInfo {
		public long iunqTaskId = 0; // 网络交互通讯凭证.
		public Object userParam = null; // 用户数据
		public DownLoadInterface inf = null;

	}

}
