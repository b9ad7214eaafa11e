/*
 * Describes one HTTP transfer: its URL, request builder, destination, sizes, cancel flag and a
 * listener for errors and completion. Callers set up the request with setUrl, setFormBody or
 * setBinaryBody (plus addCookieHeader), choose the target with setDestination, and poll
 * getProgress, which compares the bytes already on disk against totalSize.
 */
package com.ralrevik.download;

import android.Manifest;
import android.content.Context;

import com.ralrevik.permission.PermissionManager;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.storage.ExternalStorageFile;

import java.io.UnsupportedEncodingException;

public class DownloadTask {

    public interface DownloadListener {
        void onError(int errorCode, Object tag, Object task);
        void onComplete(int resultCode, Object tag, Object task);
    }

    private boolean cancelled;
    private boolean paused;

    public long totalSize = 0;
    public long downloadedSize = 0;
    public DownloadListener listener = null;
    public Object tag;

    private XmlHandler.RequestBuilder requestBuilder = null;

    public DownloadTask(int id, DownloadListener listener, Object tag) {
        this.requestBuilder = new XmlHandler.RequestBuilder();
        this.tag = tag;
        this.taskId = id;
        this.listener = listener;
        this.paused = false;
        this.cancelled = false;
    }

    // Destination
    public String directory = null;
    public String fileName = null;

    public int taskId;

    public String url;
    public String mimeType;

    public int fileId;

    public String title;

    public int status;

    public String resourceId;

    // States
    public boolean getPaused() {
        return this.paused;
    }

    /**
     * Directory and file name are stored even if the check fails. Without write-storage permission
     * the listener gets onError with code 1 synchronously and false is returned, so listener must
     * be set before this call.
     */
    public boolean setDestination(Context context, String directory, String fileName) {
        this.directory = directory;
        this.fileName = fileName;
        if(!PermissionManager.getInstance().hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            this.listener.onError(1, this.tag, this);
            return false;
        }
        // made here, with storage granted: the service may have been created before it was
        new ExternalStorageFile(directory, true).mkdirs();
        return true;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
    public boolean getCancelled() {
        return this.cancelled;
    }

    // Request
    public XmlHandler.RequestBuilder getRequestBuilder() {
        return this.requestBuilder;
    }

    public void setUrl(String url) {
        this.url = url;
        this.requestBuilder.setUrl(this.url);
        this.requestBuilder.addHeader("User-Agent", "MeChat");
    }

    public void addCookieHeader() {
        String cookie = PlayeApp.instance.getCookieString();
        if(cookie != null) {
            this.requestBuilder.addHeader("cookie", cookie);
        }
    }

    /**
     * Returns false only when UTF-8 is unsupported, and then leaves url and the builder untouched.
     * Otherwise it sets a form-urlencoded body with its own User-Agent and, when one exists, the
     * app cookie.
     */
    public boolean setFormBody(String url, String form) {
        byte[] buffer;
        try {
            buffer = form.getBytes("utf8");
        }
        catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
            return false;
        }

        this.url = url;
        this.requestBuilder.setBody(url, buffer);
        this.requestBuilder.setMediaType("application/x-www-form-urlencoded");
        this.requestBuilder.addHeader("User-Agent", "zipchat");

        String cookie = PlayeApp.instance.getCookieString();
        if(cookie != null) {
            this.requestBuilder.addHeader("cookie", cookie);
        }
        return true;
    }

    /**
     * Unlike setFormBody, this adds neither a User-Agent nor a cookie, and it always returns true.
     */
    public boolean setBinaryBody(String url, byte[] binary) {
        this.url = url;
        this.requestBuilder.setBody(url, binary);
        this.requestBuilder.setMediaType("application/binary");
        return true;
    }

    // Progress
    public int getProgress() {
        // Guards the division below, so progress stays 0 until totalSize is known.
        if(this.totalSize == 0) {
            return 0;
        }

        ExternalStorageFile localFile;
        // The destination is used only when both names are non-empty; otherwise the cache file
        // named after fileId is measured.
        if (directory != null && fileName != null && directory.length() >= 1 && fileName.length() >= 1) {
            localFile = new ExternalStorageFile(this.directory, fileName, true);
        }
        else {
            localFile = new ExternalStorageFile(JobManager.cacheDir, String.valueOf(this.fileId), false);
        }

        if(localFile.exists()) {
            // Multiplying first keeps precision in long arithmetic: 2,500 bytes on disk of 10,000
            // gives 25. Nothing caps the result, so a file longer than totalSize reports over 100.
            return (int) (100 * localFile.length() / totalSize);
        }
        else {
            return 0;
        }
    }
}
