/*
 * Image view that draws only when its drawable holds a live bitmap. Otherwise it skips drawing and
 * reports itself to an ImageRecycleListener, so the image can be bound again.
 */
package com.ralrevik.customview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;

import com.ralrevik.callback.ImageRecycleListener;

public class recycleCbImageView extends LoadingImage {
	ImageRecycleListener recycleCallback;
	public recycleCbImageView(Context context) {
		super(context);
	}
	public recycleCbImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public recycleCbImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void setRecycleCb(ImageRecycleListener cb){
		this.recycleCallback = cb;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// The drawable must be a BitmapDrawable or null; any other drawable makes the cast throw.
		BitmapDrawable bitmapDrawable = (BitmapDrawable)getDrawable();
		Bitmap b = bitmapDrawable != null?bitmapDrawable.getBitmap():null;
		if(b == null || b.isRecycled()){
			if(recycleCallback != null){
				recycleCallback.onRecycled(this);
			}
		}else{
			super.onDraw(canvas);
		}
	}
	
}
