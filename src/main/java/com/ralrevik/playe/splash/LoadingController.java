/*
 * Picks one of two drawable resources at random for the loading image. It either sets the image
 * straight on an ImageView or returns the resource id, and each call draws afresh.
 */
package com.ralrevik.playe.splash;

import android.widget.ImageView;

import com.ralrevik.playe.PlayeUtils;
import com.ralrevik.playe.R;

public class LoadingController {
    static final int[] imageDrawables = {R.drawable.temp_pokemon_cart_loading, R.drawable.temp_ffxv_cart_loading};

    public static void setLoadingImage(ImageView loading) {
        int randomNum = PlayeUtils.randomInRange(0,imageDrawables.length);
        loading.setImageResource(imageDrawables[randomNum]);
    }

    public static int getDefaultRes(){
        int randomNum = PlayeUtils.randomInRange(0,imageDrawables.length);
        return imageDrawables[randomNum];
    }
}
