/*
 * Checks how NetTask builds its requests and how it reads answers, with Robolectric supplying the
 * Android context. The anonymous PayConfig keeps each task handed to addTask in queued and does
 * not run it, so the first test can inspect the request the task built. The task() helper's
 * callback stores the completion code and result in the shared done array. The second test writes
 * an answer body into PayConfig.dir, runs the task, drains the main looper so the callback fires,
 * and checks the code each action gives.
 */
package com.elvalia.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.elvalia.make.PayInfo;
import com.elvalia.pattern.NetipayApp;

import java.io.File;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetTaskTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private NetTask queued;
    /**
     * Slot 0 holds the completion code and slot 1 the result; answer clears both first, so a
     * callback that never fires reads as null.
     */
    private final Object[] done = new Object[2];
    /**
     * Because addTask only records the task, queued being null later proves that a submit never
     * reached the queue.
     */
    private final PayConfig config = new PayConfig(app, false) {
        @Override
        public void addTask(NetTask task) {
            queued = task;
        }
    };

    private NetTask task(int action) {
        return new NetTask(action, "tag", new NetTask.TaskCallback() {
            @Override
            public void onComplete(int code, Object tag, Object result) {
                done[0] = code;
                done[1] = result;
            }
        });
    }

    @Test
    public void formsAreSentAsMultipartOrUrlEncoded() throws Exception {
        File dir = app.getCacheDir();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "a.txt"))) {
            out.write("DATA".getBytes("UTF-8"));
        }
        LinkedHashMap<String, String> values = new LinkedHashMap<>();
        values.put("uid", "7");
        NetTask t = task(0);
        // The file exists, so the body is multipart: each values entry becomes a form-data part
        // first, then the file becomes part "upload", and the body ends with the boundary followed
        // by "--".
        t.submitForm(app, "https://pay.shop.example/up", dir.getPath(), "a.txt", 1, null, values, config);
        String b = "----------------------------4794b066d046";
        assertEquals("--" + b + "\r\nContent-Disposition: form-data; name=\"uid\"\r\n\r\n7\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"a.txt\"\r\n"
                + "Content-Type: text/plain\r\n\r\nDATA\r\n--" + b + "--", new String(t.getRequest().postData, "UTF-8"));
        // The header carries the same boundary that separates the parts in the body.
        assertEquals("multipart/form-data; boundary=" + b, t.getRequest().contentType);
        assertEquals(t, queued);

        t = task(0);
        // Here the file does not exist, so the request is URL-encoded: the query string moves into
        // the body and is cut from the URL, and the uid value does not appear in the body.
        t.submitForm(app, "https://pay.shop.example/q?x=1&y=2", dir.getPath(), "none.txt", 0, null, values, config);
        assertEquals("https://pay.shop.example/q", t.getRequest().url);
        assertEquals("x=1&y=2", new String(t.getRequest().postData, "UTF-8"));
        assertEquals("application/x-www-form-urlencoded", t.getRequest().contentType);

        // A static flag: while it is false, submitUrl completes at once through the callback with
        // code 2, and the task neither starts nor reaches addTask; it is set back afterwards so
        // other tests see it true.
        PayConfig.available = false;
        queued = null;
        t = task(1);
        t.submitUrl("https://pay.shop.example/s", config);
        assertEquals(2, done[0]);
        assertFalse(t.isStarted());
        assertNull(queued);
        PayConfig.available = true;
    }

    private Object[] answer(int action, String body) throws Exception {
        done[0] = done[1] = null;
        if (body != null) {
            // The answer file is named 42 to match the number passed to execute, and a null body
            // leaves no file, which exercises the case of a missing answer.
            try (FileOutputStream out = new FileOutputStream(new File(PayConfig.dir, "42"))) {
                out.write(body.getBytes("UTF-8"));
            }
        }
        task(action).execute(42);
        // The callback reaches the main looper, so the looper must be idled before done is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Every answer file is deleted once it is handled, whether the answer succeeded or failed.
        assertFalse(new File(PayConfig.dir, "42").exists());
        // The result is copied because the next call reuses done.
        return done.clone();
    }

    @Test
    public void answersAreReadByAction() throws Exception {
        // For action 2, status 0 with a balance gives 0; status 1 gives 3 with the status text as
        // the result; a missing balance gives 1, and so does a missing file.
        assertEquals(0, answer(2, "<r><status>0</status><balance>5</balance></r>")[0]);
        Object[] r = answer(2, "<r><status>1</status><balance>5</balance></r>");
        assertEquals(3, r[0]);
        assertEquals("1", r[1]);
        assertEquals(1, answer(2, "<r><status>0</status></r>")[0]);
        assertEquals(1, answer(2, null)[0]);
        // Action 1 gives 0 only for "ok"; it gives 1 when there is no file.
        assertEquals(0, answer(1, "ok")[0]);
        assertEquals(3, answer(1, "no")[0]);
        assertEquals(1, answer(1, null)[0]);
        // These actions give their own codes: action 8 gives 3 without a file, action 13 gives 0
        // even for "FAIL", and action 17 gives 3 for "0".
        assertEquals(3, answer(8, null)[0]);
        assertEquals(0, answer(13, "FAIL")[0]);
        assertEquals(3, answer(17, "0")[0]);

        PayInfo pay = new PayInfo();
        pay.setOrderId("o1");
        // Action 14 stores the transaction id against the current PayInfo's order id, so one must
        // be set first.
        NetipayApp.getInstance().setPayInfo(pay);
        // The &amp; entity is decoded in the returned URL, and its tid parameter becomes the
        // transaction id; a URL without tid gives code 3.
        r = answer(14, "<r><webview>https://pay.shop.example/w?tid=T9&amp;x=1</webview></r>");
        assertEquals(0, r[0]);
        assertEquals("https://pay.shop.example/w?tid=T9&x=1", r[1]);
        assertEquals("T9", NetipayApp.getInstance().getTransactionId("o1"));
        assertEquals(3, answer(14, "<r><webview>https://pay.shop.example/w</webview></r>")[0]);
    }
}
