package com.elvalia.mechat;

/**
 * Helpers of the chat module used by the shop pages.
 */
public class MechatUtils {

    /** The name an image is saved under: the part of its URL after the last '/'. */
    public static String getFileName(String url) {
        return CommonUtils.getFileName(url);
    }
}
