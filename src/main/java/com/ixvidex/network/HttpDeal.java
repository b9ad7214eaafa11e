/*
 * Runs a download queue on top of CostomHttpClient, allowing at most MAX_DOWNLOAD_SZIE active
 * jobs. Submitted tasks wait in lsQueue, and a self-rescheduling handler message moves them into
 * lsJob and starts them. Client callbacks in netInterface write response bodies to files and
 * report completion back through CompleteJob. CompleteJob posts a finish message, and the handler
 * checks the file and notifies every listener attached to the task. Both lists are static and
 * shared, and every access goes through lockHttp, including from callbacks on other threads.
 */
package com.ixvidex.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.ralrevik.playe.PlayeApp;
import com.ixvidex.mechat.Common;
import com.ixvidex.mechat.MechatService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;

public class HttpDeal {

    private CostomHttpClient hc;
    private static ArrayList<HttpTask> lsQueue;
    private static ArrayList<HttpTask> lsJob;
    /**
     * Guards lsQueue and lsJob, as well as the lsTask listener lists of the tasks inside them.
     */
    public static final Object lockHttp = new Object();
    /**
     * Increased in startJob and decreased on each finish message, never going below zero; the
     * concurrency cap uses lsJob.size() instead.
     */
    private int iRunningTask = 0;
    /**
     * Source of the per-request iTaskId that links client callbacks back to entries in lsJob.
     */
    private int taskCounter = 0;
    public static final int MAX_DOWNLOAD_SZIE = 10;

    public static final int ACTION_DOWNLOAD_FINISH = 0x01;
    public static final int ACTION_SHOW_PERCENT = 0x02;
    public static final int ACTION_DOWNLOAD_LOOP = 0x03;

    /**
     * Static so temporary file paths built in callbacks and in CompleteJob all resolve to the same
     * folder; a temp file is named by the task id.
     */
    public static String sTempFolder;

    /**
     * Built without an explicit Looper, so messages run on the looper of the thread that
     * constructs HttpDeal, and listener callbacks arrive there.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            boolean iRet = false;
            if (msg.what == ACTION_DOWNLOAD_FINISH) {
                // Decremented before the null check on msg.obj, so every finish message counts as
                // one task ended.
                iRunningTask--;
                if (iRunningTask < 0) {
                    iRunningTask = 0;
                }

                HttpTask mitem = (HttpTask) msg.obj;
                if (mitem != null) {
                    File file = null;

                    String sDir = mitem.sDir;
                    String sName = mitem.sName;
                    // The path must match the one net_responsesuccess wrote to: the named target
                    // when both sDir and sName are non-empty, otherwise sTempFolder plus the task
                    // id.
                    if (sDir != null && sDir.length() > 0 && sName != null && sName.length() > 0) {
                        file = new File(sDir, sName);
                    } else {
                        file = new File(sTempFolder, String.valueOf(mitem.iTaskId));
                    }

                    do {
                        if (file.exists()) {
                            // A 416 response means the requested resume range is not available, so
                            // the partial file is discarded and the task is marked as failed.
                            if (mitem.iCodeStatus == 416) {
                                file.delete();
                                mitem.iReson = 1;
                                break;
                            }
                            // A content length of -1 means the length is unknown, so no size check
                            // is made. Otherwise the file must hold the resume offset plus the
                            // received bytes; for example, resuming at 1000 with 4000 received
                            // requires 5000 bytes. Tasks of iType 10052 skip the delete and the
                            // failure mark.
                            if (mitem.icontentLength != -1) {
                                if (file.length() != mitem.icontentLength + mitem.startLength) {
                                    if (mitem.iType != 10052) {
                                        file.delete();
                                        mitem.iReson = 1;
                                        Common.LogEx("httpdeal mHandler 1");
                                    }
                                }
                            }
                        } else {
                            mitem.iReson = 1;
                            Common.LogEx("httpdeal mHandler 2");
                        }

                    } while (false);

                    // iReson is 0 for success and 1 for failure, as set by CompleteJob and by the
                    // checks above.
                    if (mitem.lsTask != null) {
                        for (HttpTask.HttpTaskInfo t : mitem.lsTask) {
                            if (t.inf != null && t.inf != null) {
                                Common.LogEx("httpdeal mHandler iReson:" + mitem.iReson);
                                t.inf.download_finish(mitem.iReson, t.userParam, mitem);
                            }
                        }
                    }


                    // Temporary downloads (no target dir/name) are removed once delivered
                    if (sDir != null && sDir.length() >= 1 && sName != null && sName.length() >= 1) {

                    } else {
                        file.delete();
                    }
                }

                iRet = true;
            } else if (msg.what == ACTION_SHOW_PERCENT) {
                // Reports progress every 500 ms while any job is active. The chain ends once lsJob
                // is empty, and each startJob call begins another chain.
                synchronized (lockHttp) {
                    if (lsJob.size() < 1) {
                        return true;
                    }

                    for (int i = 0; i < lsJob.size(); i++) {
                        HttpTask mitem = lsJob.get(i);
                        if (mitem.isShowPercent()) {
                            for (HttpTask.HttpTaskInfo t : mitem.lsTask) {
                                if (t.inf != null && t.inf != null) {
                                    t.inf.download_percent(mitem.getPercent(), t.userParam, mitem);
                                }
                            }
                        }
                    }
                    mHandler.sendEmptyMessageDelayed(ACTION_SHOW_PERCENT, 500);
                }

            } else if (msg.what == ACTION_DOWNLOAD_LOOP) {
                // Starts at most one queued task per 100 ms tick while fewer than
                // MAX_DOWNLOAD_SZIE jobs run, and stops ticking once the queue is empty.
                synchronized (lockHttp) {
                    if (lsQueue.size() < 1) {
                        return true;
                    }

                    if (lsJob.size() < MAX_DOWNLOAD_SZIE) {
                        HttpTask mitem = lsQueue.get(0);
                        lsQueue.remove(0);
                        // Called while holding lockHttp; startJob locks it again, which Java
                        // allows because the lock is reentrant.
                        startJob(mitem);
                    }
                }
                mHandler.sendEmptyMessageDelayed(ACTION_DOWNLOAD_LOOP, 100);
            }

            return iRet;
        }
    });

    private HttpInterface netInterface = new HttpInterface() {
        @Override
        public void net_streamfinish(boolean nIsOk, int iTaskId, long iLen) {
            // Both outcomes go through CompleteJob with the streamed length and a default status
            // of 200; nIsOk alone decides iReson.
            if (nIsOk) {
                CompleteJob(iTaskId, nIsOk, "", iLen);
            } else {
                CompleteJob(iTaskId, nIsOk, "", iLen);
            }
            return;
        }

        private String Combine(String dir, String name) {
            return new File(dir, name).toString();
        }

        @Override
        public void net_responsesuccess(CostomHttpClient.HttpResponeWrapper httpRespone, int iTaskId) {
            HttpTask mitem = null;
            boolean bFind = false;
            int exit = 0;
            FileOutputStream file = null;
            IOException error = null;
            try {

                // A job found here stays in lsJob. If the id is absent because the job was
                // stopped, the body is still written to the temp file, and CompleteJob later
                // deletes it.
                synchronized (lockHttp) {
                    for (int i = 0, size = lsJob.size(); i < size; i++) {
                        mitem = lsJob.get(i);
                        if (mitem.iTaskId == iTaskId) {
                            bFind = true;
                            break;
                        }
                    }
                }

                if (bFind) {
                    String sDir = mitem.sDir;
                    String sName = mitem.sName;
                    // Recorded so getPercent can relate progress to the full body size.
                    mitem.iTotalLen = httpRespone.getContentLength();

                    if (sDir != null && sDir.length() >= 1 && sName != null && sName.length() >= 1) {
                        // Named targets are opened in append mode so a resumed download continues
                        // after the bytes already on disk. Temp files are truncated.
                        file = new FileOutputStream(Combine(sDir, sName), true);
                    } else {
                        file = new FileOutputStream(Combine(sTempFolder, String.valueOf(iTaskId)), false);
                    }

                } else {
                    file = new FileOutputStream(Combine(sTempFolder, String.valueOf(iTaskId)), false);
                }


                // The "coookiess" header is read only on a 200 response; only its first value is
                // kept, and only when the task was found.
                if (httpRespone.getStatusCode() == HttpURLConnection.HTTP_OK) {
                    String sCoookiessKey = null;
                    Header[] cookies = httpRespone.getHeaders("coookiess");
                    if (null != cookies && cookies.length > 0) {
                        sCoookiessKey = cookies[0].getValue();

                        if (sCoookiessKey == null) {
                            Common.LogEx("sCoookiessKey 11111 null");
                        } else {
                            Common.LogEx("sCoookiessKey 111111:" + sCoookiessKey);
                        }

                        if (bFind) {
                            mitem.setCoookiess(sCoookiessKey);
                        }
                    }

                }
                if (bFind) {
                    // Stored so stop() can close the file when the last listener detaches.
                    mitem.outputStream = file;
                }
                httpRespone.GetAsynchronously(new BufferedOutputStream(file), true, iTaskId);
                // Marks success so the cleanup below is skipped; from this point the buffered
                // stream belongs to the asynchronous read.
                exit = 1;

            } catch (IOException e) {
                error = e;
            }

            if (exit == 1) {
                return;
            }

            // Reached only after an IOException: the file is closed, the response is released, and
            // the task is completed as a failure with length 0.
            if (file != null) {
                try {
                    file.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            try {
                if (httpRespone != null) {
                    httpRespone.Release();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            CompleteJob(iTaskId, false, "", 0);

            error.printStackTrace();
        }

        @Override
        public void net_responseerror(CostomHttpClient.HttpResponeWrapper httpRespone, String sError, int iStatusCode, int iTaskId) {

            try {
                if (httpRespone != null) {
                    httpRespone.Release();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            Common.LogEx("net_responseerror error:" + sError + " iTaskId:" + iTaskId + " iStatusCode:" + iStatusCode);
            // Passes the server status code through, so the finish handler can detect 416 and
            // remove the partial file.
            CompleteJob(iTaskId, false, sError, iStatusCode, 0);

        }

    };


    public HttpDeal(Context c) {
        iRunningTask = 0;
        // The cache directory is tried first, with the app files directory used if it yields null.
        sTempFolder = c.getApplicationContext().getCacheDir().toString();
        if (sTempFolder == null) {
            sTempFolder = c.getApplicationContext().getFilesDir().toString();
        }

        // Creating a new instance replaces the shared static queues, and any tasks held in the old
        // lists are dropped.
        lsQueue = new ArrayList<HttpTask>();
        lsJob = new ArrayList<HttpTask>();


        try {
            hc = new CostomHttpClient();
            hc.Initialize(netInterface);
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void stop(long id) {
        // useExistJob returns 0 when it attaches nothing, so 0 never identifies a listener.
        if (id == 0) {
            return;
        }

        try {
            synchronized (lockHttp) {
                HttpTask http = null;
                boolean bBreak = false;

                for (HttpTask mitem : lsJob) {
                    for (HttpTask.HttpTaskInfo h : mitem.lsTask) {
                        if (id == h.iunqTaskId) {

                            // Each loop breaks right after removing an element, so iteration does
                            // not continue over the changed list.
                            mitem.lsTask.remove(h);
                            http = mitem;
                            bBreak = true;
                            break;
                        }
                    }

                    if (bBreak) {
                        break;
                    }
                }

                if (http != null) {
                    // A job is cancelled only when its last listener leaves: its file stream is
                    // closed and it leaves lsJob. Its later callback then finds no job, and
                    // CompleteJob deletes the temp file.
                    if (http.lsTask.size() < 1) {

                        if (http.outputStream != null) {
                            http.outputStream.close();
                        }

                        lsJob.remove(http);
                    }

                    return;
                }

                // Checked only when no active job held the id; a queued task with no listeners
                // left is simply removed from the queue.
                for (HttpTask mitem : lsQueue) {
                    for (HttpTask.HttpTaskInfo h : mitem.lsTask) {
                        if (id == h.iunqTaskId) {

                            mitem.lsTask.remove(h);
                            bBreak = true;
                            http = mitem;
                            break;
                        }
                    }

                    if (bBreak) {
                        break;
                    }
                }

                if (http != null) {

                    if (http.lsTask.size() < 1) {
                        lsQueue.remove(http);
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Applies status 200 for callers that have no HTTP status to report.
     */
    private void CompleteJob(int iTaskId, boolean nIsOk, String sError, long icontentLength) {
        CompleteJob(iTaskId, nIsOk, sError, 200, icontentLength);
    }

    private void CompleteJob(int iTaskId, boolean nIsOk, String sError, int iStatusCode, long icontentLength) {
        Message msg;
        HttpTask vitem = null;
        int iRet = -1;
        synchronized (lockHttp) {
            for (int i = 0; i < lsJob.size(); i++) {
                vitem = lsJob.get(i);
                if (iTaskId == vitem.iTaskId) {
                    iRet = i;
                    break;
                }
            }

            if (iRet >= 0) {
                // The job leaves lsJob here, under the lock, which frees a slot for the next
                // download-loop tick before the finish message is handled.
                lsJob.remove(iRet);
                if (vitem == null) {
                    File file = new File(sTempFolder, String.valueOf(iTaskId));
                    file.delete();
                } else {
                    vitem.icontentLength = icontentLength;
                    vitem.iCodeStatus = iStatusCode;
                    if (nIsOk) {
                        vitem.iReson = 0;
                    } else {
                        vitem.iReson = 1;
                    }
                    vitem.sErrorMessage = sError;
                    msg = new Message();
                    msg.what = ACTION_DOWNLOAD_FINISH;
                    msg.obj = vitem;
                    // Validation of the file and notification of listeners happen later on the
                    // handler thread, outside this lock.
                    mHandler.sendMessage(msg);
                }
            } else {
                // No matching job, for example one removed by stop(), so its temp file is deleted.
                File file = new File(sTempFolder, String.valueOf(iTaskId));
                file.delete();
            }
        }
        return;
    }


    private void startJob(HttpTask shttptask) {
        try {
            iRunningTask++;


            // Wraps before overflow: at MAX_VALUE - 1 the counter resets to 0 and then becomes 1,
            // so ids stay in the range 1 to MAX_VALUE - 1.
            if (taskCounter >= Integer.MAX_VALUE - 1) {
                taskCounter = 0;
            }

            taskCounter++;

            synchronized (lockHttp) {
                // The job is added to lsJob before the request is executed, so callbacks that look
                // it up by id can find it.
                lsJob.add(shttptask);
            }

            shttptask.iTaskId = taskCounter;
            // The credentialed request is used only when both the username and the password are
            // non-empty.
            if (shttptask.sUsername != null && shttptask.sPassword != null && shttptask.sUsername.length() > 0 && shttptask.sPassword.length() > 0) {
                hc.ExecuteCredentials(shttptask.GetRequest(), taskCounter, shttptask.sUsername, shttptask.sPassword);
            } else {
                hc.Execute(shttptask.GetRequest(), taskCounter);
            }
            com.ixvidex.mechat.Common.LogEx("mitjob url:" + shttptask.sLink + " task=" + taskCounter);
            mHandler.sendEmptyMessageDelayed(HttpDeal.ACTION_SHOW_PERCENT, 500);
        } catch (ClientProtocolException e) {
            // On failure, CompleteJob removes the job just added to lsJob and sends the failure to
            // its listeners.
            CompleteJob(taskCounter, false, "", 0);
            e.printStackTrace();
        } catch (IOException e) {
            CompleteJob(taskCounter, false, "", 0);
            e.printStackTrace();
        }
    }

    public Boolean mitJob(HttpTask shttptask) {
        return mitJob(shttptask, false);
    }

    public Boolean mitJob(HttpTask shttptask, boolean bCanExist) {
        // While the service reports no network, each listener gets an immediate failure (reason 1)
        // on the calling thread, and nothing is queued.
        if (!MechatService.bNetWorkOK) {
            if (shttptask.lsTask != null) {
                for (HttpTask.HttpTaskInfo t : shttptask.lsTask) {
                    if (t.inf != null) {
                        t.inf.download_finish(1, t.userParam, shttptask);
                    }
                }
            }
            return false;
        }


        synchronized (lockHttp) {


            // Unless bCanExist is set, a link already active or queued (compared without case) is
            // not submitted again, and the method still reports success.
            if (!bCanExist) {
                for (HttpTask mitem : lsJob) {
                    if (mitem.sLink.equalsIgnoreCase(shttptask.sLink)) {
                        Common.LogEx("mitjob job is exist");

                        // For update-style jobs with exactly one listener on each side, the new
                        // userParam replaces the old one so the finish callback carries the latest
                        // value.
                        if (mitem.isUpdateObject()) {
                            if (mitem.lsTask.size() == 1 && shttptask.lsTask.size() == 1) {
                                HttpTask.HttpTaskInfo h = mitem.lsTask.get(0);
                                h.userParam = shttptask.lsTask.get(0).userParam;
                            }
                        }

                        return true;
                    }
                }


                for (HttpTask mitem : lsQueue) {
                    if (mitem.sLink.equalsIgnoreCase(shttptask.sLink)) {
                        Common.LogEx("mitjob job is exist");
                        return true;
                    }
                }
            }

            lsQueue.add(shttptask);

            // Each submission posts another loop tick, so the queue is drained even if an earlier
            // tick chain has stopped.
            mHandler.sendEmptyMessageDelayed(ACTION_DOWNLOAD_LOOP, 100);

        }

        return true;
    }

    /**
     * Uses a prefix match, so a shorter link matches any active or queued task whose link starts
     * with it.
     */
    public boolean isExist(String sLink) {
        synchronized (lockHttp) {
            for (HttpTask mitem : lsJob) {
                if (mitem.sLink.startsWith(sLink)) {
                    return true;
                }
            }

            for (HttpTask mitem : lsQueue) {
                if (mitem.sLink.startsWith(sLink)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Looks up by listener id (iunqTaskId), not by the internal request id.
     */
    public static boolean isExistById(long iTaskId) {
        synchronized (lockHttp) {
            for (HttpTask mitem : lsJob) {
                for (HttpTask.HttpTaskInfo t : mitem.lsTask) {
                    if (iTaskId == t.iunqTaskId) {
                        return true;
                    }
                }
            }

            for (HttpTask mitem : lsQueue) {
                for (HttpTask.HttpTaskInfo t : mitem.lsTask) {
                    if (iTaskId == t.iunqTaskId) {
                        return true;
                    }
                }
            }
            return false;
        }

    }


    /**
     * Attaches a new listener, with a fresh id from the app's id generator, to the first active or
     * queued task whose link starts with sLink. It returns that id for use with stop(), or 0 when
     * no task matches.
     */
    public long useExistJob(String sLink, HttpTask.DownLoadInterface inf, Object userParam) {
        synchronized (lockHttp) {
            for (HttpTask mitem : lsJob) {
                if (mitem.sLink.startsWith(sLink)) {
                    HttpTask.HttpTaskInfo h = new HttpTask.HttpTaskInfo();
                    h.userParam = userParam;
                    h.inf = inf;
                    long id = PlayeApp.instance.getIdGenerator().nextId();
                    h.iunqTaskId = id;
                    mitem.lsTask.add(h);

                    return h.iunqTaskId;
                }
            }

            for (HttpTask mitem : lsQueue) {
                if (mitem.sLink.startsWith(sLink)) {
                    HttpTask.HttpTaskInfo h = new HttpTask.HttpTaskInfo();
                    h.userParam = userParam;
                    h.inf = inf;
                    long id = PlayeApp.instance.getIdGenerator().nextId();
                    h.iunqTaskId = id;
                    mitem.lsTask.add(h);
                    return h.iunqTaskId;
                }
            }
            return 0;
        }
    }
}
