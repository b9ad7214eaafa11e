/*
 * Checks a remote server for a newer build of the app, records any offer, and downloads and
 * launches the installer for that APK. A Handler-driven runnable starts after a short delay and
 * keeps re-posting itself. Once more than a day has passed since the last recorded check, it
 * submits an update-check download through the JobManager. The listener parses the fetched XML
 * into updateParams and, if the offered version code beats the installed one, stores a
 * SettingsEntry through PlayeApp. installDownloadedUpdate later launches an already present
 * playe.apk or enqueues it with the system DownloadManager, whose completion broadcast is matched
 * against downloadIds before the installer opens.
 */
package com.ralrevik.playe;

import com.elvalia.netipay.XmlParser;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;

import com.ralrevik.download.DownloadTask;
import com.ralrevik.download.JobManager;
import com.ralrevik.permission.PermissionManager;
import com.ralrevik.storage.ExternalStorageFile;
import com.ralrevik.storage.PlayeDirectory;
import com.elvalia.mechat.MeChatApp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.xml.sax.Attributes;

public class AppUpdater {
    /**
     * All three delays are in milliseconds. checkInterval is compared against the gap between the
     * stored check time and now, while retryDelay is how often that gap is re-polled.
     */
    private final int checkInterval = 0x5265c00; // 一天
    private final int retryDelay = 0x1d4c0; // 两分钟
    private final int initialDelay = 0x1388; // 5秒
    private JobManager jobManager;
    private Context context;
    /**
     * A no-argument Handler binds to the Looper of the constructing thread, so the runnable and
     * every re-post run on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Written by parseUpdateFile and read by the download listener under the keys "url", "ver",
     * "force" and "content". It is reused and cleared on each parse, so it only ever holds the
     * latest response.
     */
    private HashMap<String, String> updateParams;

    /**
     * Describes an offered update handed to PlayeApp. versionCode is the bar an existing APK must
     * reach in installDownloadedUpdate, and url is where a fresh copy is fetched from.
     */
    public static class SettingsEntry {
        public long updateTime;
        public int versionCode;
        public String url;
        public boolean force;
        public String content;
    }

    public AppUpdater(JobManager jobManager, Context context) {
        this.jobManager = jobManager;
        this.context = context;

        // The first check is posted rather than run, so it happens initialDelay after construction
        // instead of inside the constructor.
        handler.postDelayed(checkRunnable, initialDelay);

        /*
         * 注册下载广播侦听程序 Register broadcast receiver for apk download.
         */
        downloadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent
                        .getAction())) {
                    long downId = intent.getLongExtra(
                            DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                    // Only downloads this instance enqueued are handled. Removing the id here both
                    // skips other downloads and frees the single download slot that startDownload
                    // checks.
                    if (removeDownloadId(downId)) {
                        Query query = new Query();
                        query.setFilterById(downId);

                        Cursor c = null;
                        try {
                            c = downloadManager.query(query);
                            // The id is already removed at this point, so a missing or empty
                            // record is dropped with no retry.
                            if (c == null || c.getCount() < 1)
                                return;

                            c.moveToFirst();
                            int status = c.getInt(c
                                    .getColumnIndex(DownloadManager.COLUMN_STATUS));
                            // Only a successful download opens the installer; failed or pending
                            // statuses are ignored.
                            switch (status) {
                            case DownloadManager.STATUS_SUCCESSFUL:
                                String fileName = c.getString(c
                                        .getColumnIndex(DownloadManager.COLUMN_TITLE));
                                String localUri = c
                                        .getString(c
                                                .getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                                openInstaller(localUri, fileName);
                                break;
                            default:
                                break;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (c != null)
                                c.close();
                        }
                    }
                }
            }
        };
        IntentFilter downFilter = new IntentFilter(
                DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        downFilter.setPriority(Integer.MAX_VALUE);
        // The receiver stays registered until unregister is called.
        context.registerReceiver(downloadReceiver, downFilter);
        downloadIds = new ArrayList<Long>();
        downloadManager = (DownloadManager) context
                .getSystemService(Context.DOWNLOAD_SERVICE);
    }

    /**
     * Parses the cached response file named by fileId in JobManager.cacheDir. It returns false
     * only when opening or parsing throws. A true result does not mean any element was found, so
     * callers still check for missing keys. Element names are matched case-insensitively on
     * localName. The value stored is the third argument endElement receives, and a repeated
     * element overwrites the earlier one.
     */
    private boolean parseUpdateFile(int fileId) {
        if (updateParams == null)
            updateParams = new HashMap<String, String>();
        // Clearing keeps values from an earlier response from surviving into this one.
        updateParams.clear();
        XmlParser.ElementHandler callback = new XmlParser.ElementHandler() {

            @Override
            public void startElement(String uri, String localName,
                    String qname, Attributes a) {
            }

            @Override
            public void endElement(String uri, String localName, String qname) {
                if (localName.equalsIgnoreCase("downUrl")) {
                    updateParams.put("url", qname);
                } else if (localName.equalsIgnoreCase("versionCode")) {
                    updateParams.put("ver", qname);
                } else if (localName.equalsIgnoreCase("forceUpdate")) {
                    updateParams.put("force", qname);
                } else if (localName.equalsIgnoreCase("changeLog")) {
                    updateParams.put("content", qname);
                }
            }
        };

        FileInputStream fin = null;
        try {
            File updateFile = new File(JobManager.cacheDir,
                    String.valueOf(fileId));
            fin = new FileInputStream(updateFile);
            XmlParser xmlParser = new XmlParser(callback);
            xmlParser.parse(fin);
            fin.close();
        } catch (Exception e) {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException exc) {
                    exc.printStackTrace();
                }
            }
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Every result of the check arrives through onError: error 0 means the check download
     * succeeded and its file is parsed. onComplete does nothing.
     */
    private DownloadTask.DownloadListener downloadListener = new DownloadTask.DownloadListener() {

        @Override
        public void onError(int error, Object msg, Object task) {
            boolean success = false;
            // The check time is recorded before the outcome is known. The retries posted below
            // therefore only re-poll checkRunnable, which sees a small gap and waits, so the next
            // fetch comes about a day later even after a failure.
            recordCheckTime();
            if (error == 0) {
                try {
                    if (task != null && task instanceof DownloadTask) {
                        DownloadTask downloadTask = (DownloadTask) task;
                        if (!parseUpdateFile(downloadTask.fileId)) {
                            handler.postDelayed(checkRunnable, retryDelay);
                            success = false;
                        } else {
                            String url = updateParams.get("url");
                            String ver = updateParams.get("ver");
                            // Both url and version are required, and a null or empty value counts
                            // as a failed check.
                            if (url == null || ver == null
                                    || url.length() < 1 || ver.length() < 1) {
                                handler.postDelayed(checkRunnable, retryDelay);
                                success = false;
                            } else {
                                int verCode_u = 0;
                                boolean verValid = true;
                                try {
                                    verCode_u = Integer.parseInt(ver);
                                } catch (NumberFormatException e) {
                                    e.printStackTrace();
                                    handler.postDelayed(checkRunnable,
                                            retryDelay);
                                    success = false;
                                    verValid = false;
                                }
                                if (verValid) {
                                    int verCode_c = AppUpdater.getAppVersionCode(context);
                                    // For example, if the server offers 57 and the installed app
                                    // is 56, an entry is stored. If the offer is 56 or lower,
                                    // nothing is stored but the check still counts as a success.
                                    if (verCode_u > verCode_c) {
                                        SettingsEntry store = new SettingsEntry();
                                        store.updateTime = PlayeApp.instance
                                                .getDateHelper().getCurrentTime();
                                        store.versionCode = verCode_u;
                                        store.url = url;
                                        store.force = false;
                                        if (updateParams
                                                .containsKey("content"))
                                            store.content = updateParams
                                                    .get("content");

                                        store.force = false;
                                        if (updateParams.containsKey("force")) {
                                            String force = updateParams
                                                    .get("force");
                                            // Only the text "true", in any letter case, sets
                                            // force. Any other value leaves it false.
                                            if (force.equalsIgnoreCase("true"))
                                                store.force = true;
                                        }

                                        PlayeApp.instance
                                                .setSettingsStore(store);
                                        success = true;

                                        MeChatApp.ChatCallback callback = PlayeApp.instance
                                                .getChatCallback();
                                        int chatType = PlayeApp.instance
                                                .getChatType();
                                        // Chat type 4 is told only that a newer version was
                                        // stored, while type 5 gets the overall outcome below.
                                        if ( callback != null
                                                && chatType == 4) {
                                            callback.msgCallback(1, 1, null);
                                        }
                                    } else {
                                        success = true;
                                        handler.postDelayed(checkRunnable,
                                                retryDelay);
                                    }
                                }
                            }
                        }
                    }
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Chat type 5 receives 0 for a success and 1 for any failure here. In the branch
                // below, a failed download passes its raw error code instead.
                MeChatApp.ChatCallback callback = PlayeApp.instance
                        .getChatCallback();
                int chatType = PlayeApp.instance
                        .getChatType();
                if ( callback != null
                        && chatType == 5) {
                    callback.msgCallback(1, success ? 0 : 1, null);
                }
            } else {
                MeChatApp.ChatCallback callback = PlayeApp.instance
                        .getChatCallback();
                int chatType = PlayeApp.instance
                        .getChatType();
                if ( callback != null
                        && chatType == 5) {
                    callback.msgCallback(1, error, null);
                }
            }
            // removeCallbacks cancels every pending post of checkRunnable, including those made in
            // the branches above. This leaves exactly one pending check, retryDelay from now.
            handler.removeCallbacks(checkRunnable);
            handler.postDelayed(checkRunnable, retryDelay);
        }

        @Override
        public void onComplete(int error, Object msg, Object task) {
        }
    };

    /**
     * Returns 0 if the package lookup fails. Callers compare this with the server's version, so
     * any positive offer then counts as newer.
     */
    public static int getAppVersionCode(Context context) {
        int versionCode = 0; // 版本号
        PackageManager pm = context.getPackageManager();
        String packageName = context.getPackageName();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(packageName, 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
    
    /**
     * Each call submits a new task, and its result comes back only through downloadListener. The
     * base address is extended with request parameters built from the context.
     */
    public void checkUpdate() {
        //发起更新检查
        String url =
            PlayeUtils.buildRequestUrl(context, "http://updates.example/apkupdate/Autoupdate.aspx?");
        DownloadTask updateCheckTask =
            new DownloadTask(20001, downloadListener, null);
        updateCheckTask.setCancelled(false);
        updateCheckTask.setUrl(url);
        jobManager.submit(updateCheckTask);
    }
    
    /**
     * Does nothing without a stored SettingsEntry or without write-storage permission. It does not
     * request the permission itself.
     */
    public void installDownloadedUpdate() {
    	SettingsEntry store = PlayeApp.instance.getSettingsStore();
    	if (store == null)
    		return;
        PermissionManager pm = PermissionManager.getInstance();
        boolean hasPerm = 
                pm.hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (!hasPerm)
            return;
        
        String playeDir = PlayeDirectory.ensurePlayeDir();
        ExternalStorageFile file = new ExternalStorageFile(playeDir, "playe.apk", true);
        if (file.exists()) {
            PackageManager packageManager = context.getPackageManager();  
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(file.toString(), 
                PackageManager.GET_ACTIVITIES);
            // An existing file is installed only if it parses as an APK, reaches the offered
            // version, and matches this app's signatures. Otherwise it is replaced by a new
            // download from store.url.
            if (packageInfo != null && packageInfo.versionCode >= store.versionCode
                    && isSignedLikeApp(file.toString())) { 
                Intent install = new Intent(Intent.ACTION_VIEW);
                // From API 24, a file URI handed to another app is rejected, so a content URI from
                // the FileProvider is used. The authority string must match the provider the app
                // declares.
                if (android.os.Build.VERSION.SDK_INT >= 24) {//判读版本是否在7.0以上
                    install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);//添加这一句表示对目标应用临时授权该Uri所代表的文件
                    Uri apkUri =
                            FileProvider.getUriForFile(context, "com.ralrevik.playe.fileProvider", file);//通过FileProvider创建一个content类型的Uri
                    install.setDataAndType(apkUri, "application/vnd.android.package-archive");
                } else {
                    install.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                context.startActivity(install);
                return;
            }
        }
        //下载新的apk
        startDownload(store.url, file.toString());
    }
    
    /**
     * Does nothing for a null or empty URL. The title is the text after the last slash, so a path
     * ending in "/playe.apk" is shown as "playe.apk".
     */
    public void startDownload(String urlstr, String targetFileDir) {
        if (urlstr == null || urlstr.length() < 1)
            return;
        Request request = new Request(Uri.parse(urlstr));
        request.addRequestHeader("Accept",
                "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        request.addRequestHeader("Accept-Language", "en-us,en;q=0.5");
        request.addRequestHeader("Accept-Encoding", "gzip, deflate");
        request.addRequestHeader("Accept-Charset",
                "ISO-8859-1,utf-8;q=0.7,*;q=0.7");
        request.addRequestHeader("Cache-Control", "max-age=0");

        int pos = targetFileDir.lastIndexOf("/");
        String displayFile;
        if (pos < 0)
            displayFile = targetFileDir;
        else {
            displayFile = targetFileDir.substring(pos + 1);
        }
        request.setTitle(displayFile);
        ExternalStorageFile targetFile = new ExternalStorageFile(targetFileDir, true);
        // An existing file is removed first so the DownloadManager writes to a free destination.
        if (targetFile.exists())
        	targetFile.delete();
        request.setDestinationUri(Uri.fromFile(targetFile));
        request.setDescription(context.getText(R.string.STR_DOWNLOADING_APK).toString());
        // only one apk download at a time
        if (downloadIds.size() == 0) {
            long downloadId = downloadManager.enqueue(request);
            downloadIds.add(downloadId);
        }
    }

    /**
     * checkRunnable reads this time back to decide whether a full interval has passed.
     */
    private void recordCheckTime() {
        DateHelper date = PlayeApp.instance.getDateHelper();
        long now = date.getCurrentTime();
        PlayeApp.instance.setCheckUpdateTime(now);
    }
    
    /**
     * Returns true only if the archive's package name equals this app's and its set of signatures
     * equals the installed set, ignoring order. Missing signatures, a failed parse or any
     * exception all give false.
     */
    private boolean isSignedLikeApp(String apkPath) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
                    PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null
                    || archive.signatures.length == 0
                    || !context.getPackageName().equals(archive.packageName))
                return false;
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0)
                return false;
            return new HashSet<Signature>(Arrays.asList(archive.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(installed.signatures)));
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Removes the first matching id and reports whether one was found. Boxed values are unboxed
     * for the comparison, so equal ids match by value.
     */
    private boolean removeDownloadId(long downId) {
        boolean found = false;
        for (int i = 0; i < downloadIds.size(); ++i) {
            if (downId == downloadIds.get(i)) {
                downloadIds.remove(i);
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * This is the only place the receiver registered in the constructor is released.
     */
    public void unregister(Context context) {
        context.unregisterReceiver(downloadReceiver);
    }

    @SuppressLint("NewApi")
    private void openInstaller(String localUri, String fileName) {
        PlayeUtils.debugLog("jdoe" + " DownLoadFinish currentapiVersion:"
                + android.os.Build.VERSION.SDK_INT);
        String apkPath = Uri.parse(localUri).getPath();
        if (apkPath == null || !isSignedLikeApp(apkPath))
            return;
        Intent install = new Intent(Intent.ACTION_VIEW);
        if (android.os.Build.VERSION.SDK_INT >= 24) {//判读版本是否在7.0以上
            install.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);//添加这一句表示对目标应用临时授权该Uri所代表的文件
            Uri apkUri =
                    FileProvider.getUriForFile(context, "com.ralrevik.playe.fileProvider",
                            new File(apkPath));//通过FileProvider创建一个content类型的Uri
            install.setDataAndType(apkUri, "application/vnd.android.package-archive");
        } else {
            // Below API 24, the DownloadManager's own file URI is passed through unchanged.
            install.setDataAndType(Uri.parse(localUri),
                "application/vnd.android.package-archive");
            install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(install);
    }

    BroadcastReceiver downloadReceiver;
    /**
     * Uses the absolute gap, so a stored time that is later than now still triggers a check once
     * the two are more than a day apart. For example, a check 25 hours ago leads to checkUpdate,
     * while one an hour ago re-posts after retryDelay. If DateHelper is null, the runnable is not
     * re-posted.
     */
    private Runnable checkRunnable = new Runnable() {
        @Override
        public void run() {
            DateHelper date = PlayeApp.instance.getDateHelper();
            if (date != null) {
                long now = date.getCurrentTime();
                long chkTime = PlayeApp.instance.getCheckUpdateTime();
                long timeDis = chkTime > now ? chkTime - now : now - chkTime;
                // checkUpdate does not re-post this runnable; the next run is scheduled by the
                // download listener.
                if (timeDis > checkInterval)
                    checkUpdate();
                else
                    handler.postDelayed(this, retryDelay);
            }
        }
    };
    /**
     * Holds at most one id, because startDownload only enqueues when the list is empty.
     */
    private ArrayList<Long> downloadIds;
    private DownloadManager downloadManager;
}
