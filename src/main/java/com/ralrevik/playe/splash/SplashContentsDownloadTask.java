/*
 * Downloads the splash content list as JSON on a background thread, parses it with Gson into a
 * ContentRotation, and prefetches each entry image through Picasso. It then reconciles the result
 * with the copy held in PlayeStorage. A newer version is stored, an equal or older one is left
 * alone, and an absent or empty list clears storage; each of these outcomes returns its own Status
 * value. Network errors, JSON errors and non-success responses all return FAILED. SplashController
 * later reads the stored copy to choose what to show.
 */
package com.ralrevik.playe.splash;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.squareup.picasso.Picasso;
import com.ralrevik.content.PlayeStorage;
import com.ralrevik.content.model.ContentEntry;
import com.ralrevik.content.model.ContentRotation;
import com.ralrevik.playe.PlayeApp;
import com.ralrevik.playe.PlayeService;
import com.ralrevik.playe.PlayeUtils;
import com.google.gson.Gson;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.Iterator;

public class SplashContentsDownloadTask extends AsyncTask<Void, Void, SplashContentsDownloadTask.Status> {

    public enum Status {
        NEW_JSON_AVAILABLE, CURRENT_IMAGE_REMOVED, JSON_NO_CHANGE, JSON_REMOVED, FAILED
    }

    private static final String URL_PATH_SPLASH_CONTENT_LIST_INFO = "api/splashlist";

    private TaskListener listener;
    /**
     * Written by the background thread; volatile so a read from another thread sees the latest
     * parse.
     */
    private volatile ContentRotation contents;

    public SplashContentsDownloadTask(TaskListener listener) {
        this.listener = listener;
    }

    @Override
    protected Status doInBackground(Void... params) {
        PlayeUtils.logError("[Debug] SplashContentList: Executing request");
        OkHttpClient mHttpClient = new OkHttpClient();
        Response response = null;

        Request request = new Request.Builder()
                            .url(PlayeService.getCartImageUrl() + URL_PATH_SPLASH_CONTENT_LIST_INFO)
                            .get()
                            .build();

        // Reset on every run, so a failed run never leaves the list from an earlier download here.
        contents = null;

        try {
            response = mHttpClient.newCall(request).execute();
            // A non-success HTTP code skips this block and falls through to FAILED without
            // touching storage.
            if(response.isSuccessful()) {
                byte[] responseBytes = response.body().bytes();
                String json = new String(responseBytes, "UTF-8");

                PlayeUtils.logError("[Debug] SplashContent: JSON downloaded");
                PlayeUtils.logError(json);

                Gson gson = new Gson();
                contents = gson.fromJson(json, ContentRotation.class);

                // A null parse, a missing list or zero entries all count as removal, so stored
                // splash data is cleared.
                if (contents != null && contents.entries != null && contents.entries.size() > 0) {
                    // Prefetch every splash image
                    Iterator<ContentEntry> it = contents.entries.iterator();
                    while(it.hasNext()) {
                        ContentEntry entry = it.next();
                        if(entry != null && !TextUtils.isEmpty(entry.imageUrl)) {
                            // fetch() only warms Picasso's cache and binds no view, so later
                            // splash screens can show the image without waiting on the network.
                            Picasso.with(PlayeApp.instance)
                                    .load(entry.imageUrl)
                                    .fetch();
                        }
                    }

                    ContentRotation current = getCurrentSplashContentList();
                    // Only a strictly higher version replaces storage: a stored version 3 and a
                    // downloaded version 4 save and return NEW_JSON_AVAILABLE, while 3 against 3
                    // returns JSON_NO_CHANGE.
                    if (current == null || current.version < contents.version) {
                        saveNewSplashContentList(contents);
                        return SplashContentsDownloadTask.Status.NEW_JSON_AVAILABLE;
                    } else {
                        return SplashContentsDownloadTask.Status.JSON_NO_CHANGE;
                    }
                } else {
                    deleteCurrentContents();
                    return SplashContentsDownloadTask.Status.JSON_REMOVED;
                }
            }
        } catch (IOException e) {
            Log.d("[Debug] SplashContent", "IO failed", e);
        } catch (com.google.gson.JsonSyntaxException e) {
            Log.d("[Debug] SplashContent", "JSON invalid", e);
        } finally {
            // Closing in finally releases the connection on success, on the early returns above
            // and after a caught exception.
            if (response != null && response.body() != null) {
                response.body().close();
            }
        }
        // Reached on a non-success response or after either caught exception.
        return SplashContentsDownloadTask.Status.FAILED;
    }

    @Override
    protected void onPostExecute(Status status) {
    }

    private void deleteCurrentContents() {
        PlayeUtils.logError("[Debug] SplashContentList: Deleting splash content");

        PlayeStorage.clearSplashData();
    }

    private void saveNewSplashContentList(ContentRotation contents) {
        PlayeUtils.logError("[Debug] SplashContentList: Storing json");

        PlayeStorage.saveSplashData(contents);
    }

    private ContentRotation getCurrentSplashContentList() {
        PlayeUtils.logError("[Debug] SplashContentList: Get json");

        return PlayeStorage.getSplashData();
    }

    public interface TaskListener {
        void onJsonContentDownloaded(Status status);
    }
}
