/*
 * An ImageView that can show a spinning loading icon in place of its image. setLoading(true) saves
 * the scale type, centers the shared loading bitmap and starts the animation. Setting any other
 * non-null bitmap turns loading off, which restores the scale type, clears the image and stops the
 * animation before the new bitmap is shown. Drawing is skipped while the current bitmap is missing
 * or recycled.
 */
package com.ralrevik.customview;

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

public class LoadingImage extends ImageView {

	private Context context;
	/**
	 * Static, so every instance shares the decoded icon, and it is decoded only while still null.
	 */
	private static Bitmap loadingBitmap;
	private Animation animation;
	private ScaleType savedScaleType = ScaleType.FIT_XY;
	private boolean loading = false;

	public LoadingImage(Context context) {
		super(context);
		initResources(context);
	}

	public LoadingImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initResources(context);
	}

	public LoadingImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initResources(context);
	}

	private void initResources(Context context) {
		this.context = context;
		if (animation == null) {
			animation = AnimationUtils.loadAnimation(context,R.anim.playe_loading);
		}
		if (loadingBitmap == null) {
			loadingBitmap = BitmapFactory.decodeResource(
					context.getResources(), R.drawable.icon_loading);
		}

	}

	@Override
	protected void onDetachedFromWindow() {
		clearAnimation();
		super.onDetachedFromWindow();
		// Dropped on detach; setLoading loads it again on its next use.
		animation = null;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		boolean isc = false;
		// Expects any drawable set on this view to be a BitmapDrawable.
		BitmapDrawable drawable = (BitmapDrawable) getDrawable();
		Bitmap bitmap = null;
		if(drawable != null){
			bitmap = drawable.getBitmap();
		}
		if (bitmap == null || bitmap.isRecycled()) {
			isc = true;
		}
		if (!isc)
			super.onDraw(canvas);

	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if (bm != null) {
			// The loading bitmap itself must not end the loading state, because setLoading(true)
			// sets it through this method.
			if( bm != loadingBitmap ){
				setLoading(false);
			}
		}
		super.setImageBitmap(bm);
	}

	public void setLoading(boolean bLoading) {
		if (bLoading != loading) {
			if (bLoading) {
				savedScaleType = getScaleType();
				setScaleType(ScaleType.CENTER);
				if (animation == null || loadingBitmap == null)
					initResources(getContext());
				
				setImageBitmap(loadingBitmap);
				if (animation == null) {
					animation = AnimationUtils.loadAnimation(context,R.anim.playe_loading);
				}
				startAnimation(animation);
			} else {
				setScaleType(savedScaleType);
				setImageBitmap(null);
				clearAnimation();
			}
			loading = bLoading;
		}
	}

}
