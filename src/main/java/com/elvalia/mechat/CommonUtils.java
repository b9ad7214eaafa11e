package com.elvalia.mechat;

import android.content.Context;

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
        android.util.Log.d("MeChat", String.valueOf(msg));
    }

    public static String readFileAsString(java.io.File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), Charset.forName("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Form encoding ('+' for a space). */
    public static String urlEncode(String text) {
        try {
            return java.net.URLEncoder.encode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            return "";
        }
    }

    /** A random whole number from min to max, both included. */
    public static int randomInt(int min, int max) {
        return min + new java.util.Random().nextInt(max - min + 1);
    }
}
