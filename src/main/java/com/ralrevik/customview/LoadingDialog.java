/*
 * A centered loading dialog that shows the playe_loading_dialog layout with a spinning image and
 * cannot be cancelled by touching outside it. The constructor inflates the layout and loads the
 * animation once. startSpinning attaches that animation to the image and stopSpinning cancels it.
 * The dialog dismisses itself whenever its window loses focus.
 */
package com.ralrevik.customview;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ralrevik.playe.R;

public class LoadingDialog extends Dialog {
    private ImageView loadingImage;
    private Animation spinAnimation;

    public LoadingDialog(Context context) {
        this(context, R.style.CustomProgressDialog, "");
    }

    public LoadingDialog(Context context, int theme, String message) {
        super(context, theme);
        this.setContentView(R.layout.playe_loading_dialog);
        this.getWindow().getAttributes().gravity = Gravity.CENTER;
        this.setCanceledOnTouchOutside(false);

        loadingImage = (ImageView) findViewById(R.id.imgLoading);
        spinAnimation = AnimationUtils.loadAnimation(context, R.anim.playe_loading);
    }

    public void startSpinning() {
        loadingImage.startAnimation(spinAnimation);
    }

    public void stopSpinning() {
        // Cancels the same Animation object that startSpinning attached, so this only has an
        // effect after startSpinning.
        spinAnimation.cancel();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Any loss of focus, such as another window coming to the front, closes the dialog.
        if(!hasFocus) {
            dismiss();
        }
    }
}
