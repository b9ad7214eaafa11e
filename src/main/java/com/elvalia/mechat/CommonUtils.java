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

    /** The last path segment of a URL or path (the text after its last '/'), or the whole text without one. */
    public static String getFileName(String url) {
        return url.substring(url.lastIndexOf('/') + 1);
    }

    /** The whole file read as UTF-8 text, or null when it cannot be read. */
    public static String readFileAsString(java.io.File file) {
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), Charset.forName("UTF-8"));
        } catch (java.io.IOException e) {
            return null;
        }
    }
}
