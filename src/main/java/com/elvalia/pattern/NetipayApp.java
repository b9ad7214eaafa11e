package com.elvalia.pattern;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.elvalia.make.PayInfo;
import com.elvalia.make.StatusListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Random;

/**
 * State shared by the netipay screens and the payment helper: the application context, the SMS
 * verify code, the gesture password, the payment in progress and the server addresses.
 * Each netipay entry point (screen, service, PayConfig) attaches its context first.
 */
public class NetipayApp {
    private static NetipayApp instance;

    private Context context;
    private String verifyCode;
    private final PatternLock patternLock = new PatternLock();
    private PayInfo payInfo;
    private StatusListener statusListener;
    private final HashMap<String, String> transactionIds = new HashMap<String, String>();
    private final Random random = new Random();

    public static synchronized NetipayApp getInstance() {
        if (instance == null) {
            instance = new NetipayApp();
        }
        return instance;
    }

    public void attach(Context context) {
        this.context = context.getApplicationContext();
    }

    public void showToast(int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
    }

    public void showMessage(String message) {
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    public void hideSoftInput(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** A new six-digit code; only the latest one passes checkVerifyCode. */
    public String generateVerifyCode() {
        verifyCode = String.format("%06d", random.nextInt(1000000));
        return verifyCode;
    }

    public boolean checkVerifyCode(String code) {
        return verifyCode != null && verifyCode.equals(code);
    }

    public PatternLock getPatternLock() {
        return patternLock;
    }

    /** The parameters every netipay request starts with; callers append "&amp;name=value". */
    public StringBuilder createParams() {
        return new StringBuilder("pmod=2");
    }

    public StringBuilder getUrlBuilder() {
        return new StringBuilder();
    }

    /** 0 for the live payment server, 1 for the test one. */
    public int getServerMode() {
        return 0;
    }

    /**
     * The URL of a netipay command with the given query: 8 registers an account, 10 resets the
     * login password. Null for an unknown command or no query.
     */
    public String buildUrl(int command, String query) {
        if (query == null) {
            return null;
        }
        String host = getServerMode() == 0 ? "https://pay.shop.example" : "https://pay-test.shop.example";
        String path;
        switch (command) {
            case 8:
                path = "/netipay/register";
                break;
            case 10:
                path = "/netipay/resetpassword";
                break;
            default:
                return null;
        }
        return host + path + "?" + query;
    }

    public InputStream openFileStream(String dir, String name) {
        File file = new File(dir, name);
        if (!file.exists()) {
            return null;
        }
        try {
            return new FileInputStream(file);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The whole file as UTF-8 text, or null when it is missing or unreadable. */
    public String readTextFile(String dir, String name) {
        InputStream is = openFileStream(dir, name);
        if (is == null) {
            return null;
        }
        try {
            byte[] data = new byte[(int) new File(dir, name).length()];
            int off = 0;
            int n;
            while (off < data.length && (n = is.read(data, off, data.length - off)) != -1) {
                off += n;
            }
            is.close();
            return new String(data, 0, off, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** The transaction id the server gave for the payment in progress. */
    public void setTid(String tid) {
        transactionIds.put(payInfo != null ? payInfo.getOrderId() : null, tid);
    }

    public String getTransactionId(String orderId) {
        return transactionIds.get(orderId);
    }

    public void setPayInfo(PayInfo payInfo) {
        this.payInfo = payInfo;
    }

    public void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }

    public StatusListener getStatusListener() {
        return statusListener;
    }
}
