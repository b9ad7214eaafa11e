/*
 * An ImageView that, while content loads, shows one spinner bitmap shared by every instance, with
 * a looping animation, and restores the earlier scale type once loading ends. showLoading switches
 * between the two states, and setImageBitmap with any other non-null bitmap ends loading by
 * itself. Drawing is skipped unless the current drawable's bitmap exists and is not recycled.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.ralrevik.playe.R;

/**
 * 显示图片的custom
 *
 */
public class LoadingImage extends ImageView {

	private Animation animation;
	/**
	 * Static, so it is decoded once for all instances until a detach clears it.
	 */
	private static Bitmap bitmap;
	private ScaleType oldScaleType = ImageView.ScaleType.FIT_XY;
	private boolean bLoading = false;

	public LoadingImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public LoadingImage(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	public LoadingImage(Context context) {
		super(context);
		init(context);
	}

	private void init(Context context) {

		if (animation == null)
			animation = AnimationUtils.loadAnimation(context,R.anim.playe_loading);
		if (bitmap == null)
			bitmap = BitmapFactory.decodeResource(context.getResources(),R.drawable.icon_loading);

	}

	@Override
	protected void onDetachedFromWindow() {
		clearAnimation();
		super.onDetachedFromWindow();
		// Dropping the animation and resetting the flag lets a later showLoading(true) reload and
		// restart.
		animation = null;
		// The shared bitmap is not recycled: other instances may still show it. It is only let go,
		// so the next showLoading(true) decodes it again.
		bitmap = null;
		bLoading = false;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		BitmapDrawable bd = (BitmapDrawable) this.getDrawable();
		Bitmap bitmap = null;
		if (bd != null)
			bitmap = bd.getBitmap();
		if (bitmap != null && !bitmap.isRecycled())
			super.onDraw(canvas);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		// Null is excluded because showLoading(false) passes null while bLoading is still true, so
		// it would re-enter itself.
		if (bm != null && bm != LoadingImage.bitmap)
			showLoading(false);
		super.setImageBitmap(bm);
	}

	public void showLoading(boolean showloading) {

		// Acts only on a change of state, so repeated calls do nothing.
		if (showloading != bLoading) {
			if (showloading) {
				oldScaleType = this.getScaleType();
				this.setScaleType(ImageView.ScaleType.CENTER);

				init(this.getContext());

				if (bitmap == null)

					bitmap = BitmapFactory.decodeResource(getContext()
							.getResources(), R.drawable.icon_loading);

				if (animation == null)
					animation = AnimationUtils.loadAnimation(getContext(),
							R.anim.playe_loading);
				this.setImageBitmap(bitmap);
				this.startAnimation(animation);

			} else {

				this.setScaleType(oldScaleType);

				this.setImageBitmap(null);

				
				clearAnimation();
			}
			// Set last, so the setImageBitmap calls above still see the old state.
			bLoading = showloading;
		}

	}
}
