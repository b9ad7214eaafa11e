package com.elvalia.netipay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Helpers of the netipay screens: logging, the progress dialog, the caller's country, password
 * digests and the common request parameters.
 */
public class AppLog {
    private static final String TAG = "netipay";
    private static ProgressDialog progress;

    public static void log(String msg) {
        Log.d(TAG, msg);
    }

    public static void showProgress(Activity activity) {
        hideProgress();
        progress = ProgressDialog.show(activity, null, activity.getText(R.string.STR_LOADING), true, false);
    }

    public static void hideProgress() {
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    /**
     * ISO country of the SIM, else of the network, else of the device locale; upper case.
     */
    public static String getCountry(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm != null ? tm.getSimCountryIso() : null;
        if (country == null || country.length() == 0) {
            country = tm != null ? tm.getNetworkCountryIso() : null;
        }
        if (country == null || country.length() == 0) {
            country = Locale.getDefault().getCountry();
        }
        return country.toUpperCase(Locale.US);
    }

    /**
     * The international calling code of a country, without "+", e.g. "65" for SG; "" when unknown.
     */
    public static String getCallingCode(Context context, String countryCode) {
        String[] codes = {"SG", "65", "HK", "852", "TW", "886", "MY", "60", "ID", "62", "TH", "66",
                "PH", "63", "CN", "86", "US", "1", "GB", "44"};
        for (int i = 0; i < codes.length; i += 2) {
            if (codes[i].equalsIgnoreCase(countryCode)) {
                return codes[i + 1];
            }
        }
        return "";
    }

    /** Hex MD5 of the password, the form the server stores. */
    public static String encryptPassword(String password) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(password.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /** The gesture password (its cells in order) is digested like a password. */
    public static String encryptGraphPassword(String graphPassword) {
        return encryptPassword(graphPassword == null ? "" : graphPassword);
    }

    /**
     * Appends the common parameters, the device language, to a parameter string that ends with
     * "&amp;".
     */
    public static String buildRequest(Context context, String params) {
        return params + "lang=" + Locale.getDefault().getLanguage();
    }

    /** The same for a whole URL whose query ends with "&amp;". */
    public static String buildRequestUrl(Context context, String url) {
        return buildRequest(context, url);
    }

    /** The number in the text, or 0 when it is none. */
    public static int toInt(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean fileExists(String rootdir, String filename) {
        if (rootdir == null || filename == null) {
            return false;
        }
        // Assets and content URIs are opened by the caller, which reports what is missing.
        if (rootdir.equals("AssetsDir") || rootdir.equals("ContentDir")) {
            return true;
        }
        return new File(rootdir, filename).exists();
    }
}
