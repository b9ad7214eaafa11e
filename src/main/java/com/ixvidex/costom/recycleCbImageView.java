/*
 * An ImageView that checks before each draw whether its bitmap has been recycled and, if so, hands
 * itself to a registered callback or swaps in a marker default drawable instead of drawing.
 * setBitmap replaces the image and recycles the previous bitmap unless it belonged to the default
 * drawable, so callers must not use a bitmap again after it has been replaced.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class recycleCbImageView extends ImageView
{
	public recycleCbImageView(Context context)
	{
		super(context);
	}

	public recycleCbImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public recycleCbImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * Marker image set through setDefaultDraw; onDraw and setBitmap compare against it by
	 * identity.
	 */
	Drawable drawableDefault;
	
	InterfaceImageViewRecycleCb interfaceImageViewRecycleCb;
	
	public void setRecycleCb(InterfaceImageViewRecycleCb cb)
	{
		this.interfaceImageViewRecycleCb = cb;
	}

	/**
	 * 设置一个drawable，当前场景只是充当一个标记，一般是大家约定好的一张default图片。在本控件绘制时，发现回收了bitmap，可以以此来确认，是否需要 1.显示off-screen点 2.使用默认图片填充
	 * 
	 * @param dr
	 *            任意一个约定的标记图片
	 */
	public void setDefaultDraw(Drawable dr)
	{
		drawableDefault = dr;
		setImageDrawable(dr);
	}

	/**
	 * A drawable that is not a BitmapDrawable is treated like a recycled one; the callback takes
	 * priority over the default, and with neither set nothing is drawn. Swapping in the default
	 * causes another draw, in which the identity check passes and the default is drawn.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		Bitmap bitmap = null;
		if (getDrawable() != null && getDrawable() instanceof BitmapDrawable)
		{
			bitmap = ((BitmapDrawable) getDrawable()).getBitmap();
		}
		if (bitmap != null && !bitmap.isRecycled())
		{
			super.onDraw(canvas);
		} else if (interfaceImageViewRecycleCb != null)
		{
			interfaceImageViewRecycleCb.recycleCb(this);
		} else if (drawableDefault != null)
		{
			Drawable dr = getDrawable();
			if (dr == drawableDefault)
			{
				super.onDraw(canvas);
			} else
			{
				setImageDrawable(drawableDefault);
			}
		}
	}

	/**
	 * 设置新的bitmap，并回收旧的bitmap（默认图片除外）
	 * @param bm
	 */
	public void setBitmap(Bitmap bm)
	{
		Bitmap bmpOld = null;
		Drawable drawableOld = getDrawable();
		if (drawableOld != null && drawableOld instanceof BitmapDrawable)// 一直默认都是BitmapDrawable，后续可能存在问题
		{
			bmpOld = ((BitmapDrawable) getDrawable()).getBitmap();
		}
		setImageBitmap(bm);
		// Recycling comes after setImageBitmap, so the view no longer refers to the old bitmap
		// when it is freed.
		if (bmpOld != null && !bmpOld.isRecycled() && drawableOld != drawableDefault)
		{
			bmpOld.recycle();
		}
	}


	/**
	 * 本控件发现回收了bitmap时，回调此接口，由外部处理实际场景。
	 */
	public interface InterfaceImageViewRecycleCb
	{
		public void recycleCb(View v);
	};
}
