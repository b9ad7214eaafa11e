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

import java.nio.charset.Charset;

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

    public static void logDebug(String msg) {
        Log.d("MeChat", String.valueOf(msg));
    }

    public static void log(String msg) {
        Log.i("MeChat", String.valueOf(msg));
    }

    public static void copyFile(File src, File dest) throws IOException {
        FileInputStream input = new FileInputStream(src);
        try {
            FileOutputStream output = new FileOutputStream(dest);
            try {
                byte[] buffer = new byte[4096];
                int len;
                while ((len = input.read(buffer)) != -1) {
                    output.write(buffer, 0, len);
                }
            } finally {
                output.close();
            }
        } finally {
            input.close();
        }
    }

    /** The last part of a path or URL, after its last '/'; null for null. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        return path.substring(path.lastIndexOf('/') + 1);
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
}
