package com.elvalia.mechat;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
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

    // --- what the chat's connection, lists and stickers use (names as they call them)

    public static void logDebug(String msg) {
        android.util.Log.d("MeChat", String.valueOf(msg));
    }

    public static void logVerbose(String msg) {
        android.util.Log.v("MeChat", String.valueOf(msg));
    }

    /** A request to the chat server: the action's name holding its parameters, as {"send":{...}}. */
    public static String buildJsonRequest(String action, java.util.HashMap<String, Object> params) {
        org.json.JSONObject request = new org.json.JSONObject();
        try {
            request.put(action, new org.json.JSONObject(params == null ? new java.util.HashMap<String, Object>() : params));
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        }
        return request.toString();
    }

    /** What the chat server is told of the device at login and registration. */
    public static void fillDeviceInfo(Context context, java.util.HashMap<String, Object> params) {
        params.put("os", "android");
        params.put("osversion", android.os.Build.VERSION.RELEASE);
        params.put("model", android.os.Build.MODEL);
        try {
            params.put("appversion", context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A new id for a received record that came without one. */
    public static String generateUniqueId() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    public static void log(String msg) {
        Log.i("MeChat", String.valueOf(msg));
    }

    /** The last part of a path or URL, after its last '/'; null for null. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** The whole file as text (UTF-8), or null when it cannot be read. */
    public static String readFileAsString(java.io.File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), Charset.forName("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void copyFile(java.io.File from, java.io.File to) throws java.io.IOException {
        java.io.InputStream in = new java.io.FileInputStream(from);
        try {
            java.io.OutputStream out = new java.io.FileOutputStream(to);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * The length in milliseconds of a voice clip, from its size: AMR-NB frames of 32 bytes, each
     * 20 ms, after the 6-byte "#!AMR" header. 3206 bytes give 2000.
     */
    public static int estimateDuration(java.io.File file) throws java.io.IOException {
        java.io.InputStream in = new java.io.FileInputStream(file);
        byte[] header = new byte[6];
        int read;
        try {
            read = in.read(header);
        } finally {
            in.close();
        }
        long length = file.length();
        if (read == 6 && new String(header, Charset.forName("US-ASCII")).equals("#!AMR\n")) {
            length -= 6;
        }
        return (int) (length / 32 * 20);
    }

    /** True when the picture is wider or higher than the bounds. */
    public static boolean isLargerThan(java.io.File file, int maxWidth, int maxHeight) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
        return options.outWidth > maxWidth || options.outHeight > maxHeight;
    }

    public static android.graphics.Bitmap decodeBitmap(java.io.File file) {
        return android.graphics.BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Decodes the picture at the largest power-of-two step that still covers height x width; with
     * fit, the result is then scaled down to lie inside those bounds, keeping its shape. Null when
     * it cannot be decoded.
     */
    public static android.graphics.Bitmap decodeSampledBitmap(java.io.File file, int height, int width, boolean fit) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        android.graphics.Bitmap bitmap = android.graphics.BitmapFactory.decodeFile(file.getPath(), options);
        if (bitmap != null && fit && (bitmap.getWidth() > width || bitmap.getHeight() > height)) {
            float scale = Math.min((float) width / bitmap.getWidth(), (float) height / bitmap.getHeight());
            android.graphics.Bitmap scaled = android.graphics.Bitmap.createScaledBitmap(bitmap,
                    Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /** The picture scaled to lie inside width x height. */
    public static android.graphics.Bitmap loadScaledBitmap(java.io.File file, int width, int height) {
        return decodeSampledBitmap(file, height, width, true);
    }

    /** Bytes a bitmap takes, as the bitmap caches count it. */
    public static int getBitmapSize(android.graphics.Bitmap bitmap) {
        return bitmap.getByteCount();
    }

    /** The heap limit in bytes, at most Integer.MAX_VALUE so that a cache size made from it fits an int. */
    public static long getMaxMemory() {
        return Math.min(Runtime.getRuntime().maxMemory(), Integer.MAX_VALUE);
    }

    /** A play time in milliseconds as minutes and seconds: 75000 gives "01:15". */
    public static String formatTime(int millis) {
        int seconds = millis / 1000;
        return String.format(java.util.Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static String formatTimeWithPattern(long time, String pattern) {
        return new java.text.SimpleDateFormat(pattern, java.util.Locale.US).format(new java.util.Date(time));
    }

    /** The file name a URL names, without its query. */
    public static String fileNameFromUrl(String url) {
        if (url == null) {
            return null;
        }
        int query = url.indexOf('?');
        return getFileName(query < 0 ? url : url.substring(0, query));
    }

    /** The whole file as bytes, null when it cannot be read. */
    public static byte[] readFileData(File file) {
        FileInputStream input = null;
        try {
            input = new FileInputStream(file);
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            int n;
            while (read < data.length && (n = input.read(data, read, data.length - read)) != -1) {
                read += n;
            }
            return data;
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

    /** The whole file as UTF-8 text, null when it cannot be read. */
    public static String readFileText(File file) {
        byte[] data = readFileData(file);
        return data == null ? null : bytesToString(data);
    }

    /** Form decoding ('+' is a space); null stays null, text that does not decode is kept. */
    public static String urlDecode(String text) {
        if (text == null) {
            return null;
        }
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return text;
        }
    }

    /** Form encoding ('+' for a space). */
    public static String urlEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /** Base64 text to lower-case hex of the same bytes. */
    public static String base64ToHexTransform(String base64) {
        byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return hex.toString();
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** A random whole number from min to max, both included. */
    public static int randomInt(int min, int max) {
        return min + new java.util.Random().nextInt(max - min + 1);
    }

    private static final String TAG = "MeChat";


    /** The location area code of the serving GSM cell, 0 when there is none. */
    public static int getCellLac(Context context) {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        android.telephony.CellLocation location = tm.getCellLocation();
        return location instanceof android.telephony.gsm.GsmCellLocation ? ((android.telephony.gsm.GsmCellLocation) location).getLac() : 0;
    }

    /** The id of the serving GSM cell, 0 when there is none. */
    public static int getCellId(Context context) {
        android.telephony.TelephonyManager tm = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        android.telephony.CellLocation location = tm.getCellLocation();
        return location instanceof android.telephony.gsm.GsmCellLocation ? ((android.telephony.gsm.GsmCellLocation) location).getCid() : 0;
    }


}
