/*
 * An ImageView that holds a second, internal ImageView and measures, lays out and draws it over
 * itself, so a centered loading icon can appear on top of its own content. setLoading shows the
 * inner view with the loading icon and starts the animation on this view, or hides the inner view
 * and stops the animation.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralrevik.playe.R;

public class TmpLoadingImage extends ImageView {

	private ImageView imageView;
	private Animation animation;
	private boolean loading = false;
	private Bitmap bitmap;

	public TmpLoadingImage(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The inner view gets the same attributes; init then forces its scale type to CENTER.
		imageView = new ImageView(context, attrs);
		init(context);
	}

	public TmpLoadingImage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		imageView = new ImageView(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context) {
		this.animation = AnimationUtils.loadAnimation(context,
				R.anim.playe_loading);
		// Setting loading to true first makes setLoading(false) take its hide branch, so the inner
		// view starts out gone.
		loading = true;
		this.setLoading(false);

		if (bitmap == null) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.icon_loading);
		}
		imageView.setScaleType(ImageView.ScaleType.CENTER);
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
		// Requires LinearLayout params. The same object is changed to wrap content and centered,
		// then shared with the inner view.
		LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) params;
		p.gravity = Gravity.CENTER;
		p.height = -2;
		p.width = -2;
		imageView.setLayoutParams(p);
	};

	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		imageView.measure(widthMeasureSpec, heightMeasureSpec);
	};

	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		imageView.layout(left, top, right, bottom);
	};

	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		imageView.draw(canvas);
	}

	public void setLoading(boolean bLoading) {
		if (bLoading != loading) {
			if (bLoading) {
				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(bitmap);
				startAnimation(animation);
			} else {
				imageView.setVisibility(View.GONE);
				imageView.setImageBitmap(null);
				clearAnimation();
			}
			loading = bLoading;
		}
	}

}
