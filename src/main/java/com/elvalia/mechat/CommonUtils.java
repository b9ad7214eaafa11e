package com.elvalia.mechat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Small helpers shared by the chat screens.
 */
public class CommonUtils {

    /** The id of a resource of the app's package by its type and name, 0 when there is none. */
    public static int getResourceId(Context context, String type, String name) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    /** The four bytes of the value, most significant first. */
    public static byte[] intToBytes(int value) {
        return new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /** The bytes read as UTF-8 text. */
    public static String bytesToString(byte[] bytes) {
        return new String(bytes, Charset.forName("UTF-8"));
    }

    /** The part of a path or URL after its last '/': "http://host/img/a.png" gives "a.png". */
    public static String getFileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static final String TAG = "MeChat";

    public static void logDebug(String msg) {
        Log.d(TAG, msg);
    }

    public static void log(String msg) {
        Log.i(TAG, msg);
    }

    public static void logVerbose(String msg) {
        Log.v(TAG, msg);
    }

    /** Form encoding in UTF-8: spaces become '+'. */
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return "";
        }
    }

    /** Undoes urlEncode; null stays null. */
    public static String urlDecode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return text;
        }
    }

    /** The whole file as UTF-8 text, or null when it cannot be read. */
    public static String readFileText(File file) {
        InputStream input = null;
        try {
            input = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), Charset.forName("UTF-8"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String readFileAsString(File file) {
        return readFileText(file);
    }

    /** Copies src over dest. */
    public static void copyFile(File src, File dest) throws IOException {
        InputStream input = new FileInputStream(src);
        try {
            OutputStream output = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    /** The picture in the file at full size, or null when it cannot be decoded. */
    public static Bitmap decodeBitmap(File file) {
        return BitmapFactory.decodeFile(file.getPath());
    }

    /** The bytes the bitmap's pixels take; 0 for none. */
    public static int getBitmapSize(Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getByteCount();
    }

    /** The current time in milliseconds followed by a random positive number. */
    public static String generateUniqueId() {
        return String.valueOf(System.currentTimeMillis()) + String.valueOf(randomInt(1, Integer.MAX_VALUE));
    }

    /** A number from min up to, not including, max. */
    public static int randomInt(int min, int max) {
        return new Random().nextInt(max - min) + min;
    }

    /** The most memory the app's heap may grow to, in bytes. */
    public static long getMaxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    /** The device's Android id (Settings.Secure.ANDROID_ID). */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** The bytes of base64 text written as lower-case hex: "AQL/" gives "0102ff". */
    public static String base64ToHexTransform(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format(Locale.US, "%02x", b & 0xff));
        }
        return hex.toString();
    }

    /** A time in milliseconds written with the pattern, in the device's zone. */
    public static String formatTimeWithPattern(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }
}
