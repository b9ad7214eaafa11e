/*
 * An ImageView with two drawing modes, chosen by setUseDefaultStyle. In the default mode it draws
 * like a plain ImageView, but if its bitmap has been recycled it skips drawing and calls the
 * registered callback instead. In the custom mode it draws bitmapSrc, passed in by
 * setImageKeepOld, clipped to an oval and cached as a mask bitmap, with a stroked border on top.
 * The static createOvalBitmap variants build standalone oval bitmaps with a border width taken
 * from resources. CircleTransform uses them for Picasso.
 */
package com.ixvidex.costom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.ralrevik.playe.R;
import com.ixvidex.mechat.MechatService;

public class CircleImageView extends ImageView
{
    /**
     * The oval is drawn opaque first, then the source is drawn with SRC_IN, so source pixels
     * survive only inside the oval.
     */
    private static final Xfermode MASK_XFERMODE = new PorterDuffXfermode(
            PorterDuff.Mode.SRC_IN);

    private Bitmap mask;
    private Paint  paint;
    private boolean bReclye = false;

    private int    mBorderWidth;
    private int    mBorderColor;
    private Bitmap bitmapSrc = null;
    private boolean useDefaultStyle = true;
    
    /**
     * The border width is 2 raw pixels here, not scaled by density, unlike the attribute
     * constructor.
     */
    public CircleImageView(Context context)
    {
        super(context);
        mBorderWidth = 2;
        mBorderColor = Color.parseColor("#ffffff");
    }

    public CircleImageView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        mBorderColor = Color.parseColor("#ffffff");
        // Index 0 is the border width and index 1 the colour, by their order in
        // R.styleable.CircularImage. The default width is 2dp rounded: at density 3 that is
        // 2*3+0.5=6.5, truncated to 6 px.
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.CircularImage);
        mBorderColor = a.getColor(1,mBorderColor);
        mBorderWidth = a.getDimensionPixelOffset(0,(int)(2*context.getResources().getDisplayMetrics().density + 0.5f));
        a.recycle();
    }
    
    /*
     *  
     *  notified when the drawable's bitmap has already been recycled at draw time
     **/
    public  interface  InterfaceImageViewRecycleCb{
    	public void recycleCb(View v);
    }

	private InterfaceImageViewRecycleCb interfaceImageViewRecycleCb;
    public void  setRecycleCb(InterfaceImageViewRecycleCb cb)
    {
    	interfaceImageViewRecycleCb = cb;
    }
    
    public void  setUseDefaultStyle(boolean useDefault)
    {
    	useDefaultStyle = useDefault;
    }

    public void setIsReclye(boolean reclye)
    {
        bReclye = reclye;
    }

    /**
     * The bitmap is recycled only when setIsReclye(true) was called. The image is cleared before
     * recycling so the view drops its reference. bitmapSrc is nulled in every case, so a later
     * mask rebuild needs setImageKeepOld again.
     */
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (bReclye) {
            setImageBitmap(null);
            if (bitmapSrc != null && !bitmapSrc.isRecycled()) {
                bitmapSrc.recycle();
            }
        }
        bitmapSrc = null;
    }

    protected void onDraw(Canvas canvas)
    {
    	if (useDefaultStyle) {
    		Drawable drawable = getDrawable(); 
            if(drawable instanceof BitmapDrawable) { 
                Bitmap bitmap =((BitmapDrawable)drawable).getBitmap(); 
                // Drawing a recycled bitmap throws, so this frame is skipped and the owner is told
                // through the callback so it can reload the image.
                if(bitmap == null || bitmap.isRecycled()) {
                	if(interfaceImageViewRecycleCb!=null)
                	{
                		interfaceImageViewRecycleCb.recycleCb(this);
                	}
                	return;
                }
            } 
            super.onDraw(canvas);
    	}else{
	        Drawable drawable = getDrawable();
	        // The custom style draws bitmapSrc, which setImageKeepOld sets without a drawable.
	        if ((drawable == null && bitmapSrc == null) || drawable instanceof NinePatchDrawable) {
	            return;
	        }
	
	        int w = getWidth(), h = getHeight();
	        // Before layout the size can be 0. Falling back to 32x32 keeps Bitmap.createBitmap
	        // from getting a zero dimension.
	        if (w == 0) {
	            w = 32;
	        }
	        if (h == 0) {
	            h = 32;
	        }
	
	        // Created once and reused on every frame: filtering off, anti-aliasing on.
	        if (paint == null) {
	            paint = new Paint();
	            paint.setFilterBitmap(false);
	            paint.setAntiAlias(true);
	        }
	        // The mask is rebuilt only when it is missing or recycled. A size change alone does
	        // not rebuild it, so it keeps the size it was built at until setImageKeepOld clears
	        // it.
	        if (mask == null || mask.isRecycled()) {
	            mask = createOvalBitmap(w, h);
	            // A null result means the build failed, for example with no bitmapSrc. Nothing is
	            // drawn, and the next onDraw tries again.
	            if (mask != null) {
	            	canvas.drawBitmap(mask, 0, 0, paint);
	            	drawBorder(canvas, w, h);
	            }
	        } else {
	        	canvas.drawBitmap(mask, 0, 0, paint);
	        	drawBorder(canvas, w, h);
	        }
	        
    	}
    }

	private void drawBorder(Canvas canvas, int w, int h) {
		if (mBorderWidth == 0 || canvas == null) {
			return;
		}
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);  
		paint.setAntiAlias(true); 
		paint.setColor(mBorderColor);  
		paint.setStrokeWidth(mBorderWidth);	  
		// The border follows the view's oval, inset by half the stroke, so the stroke stays inside.
		canvas.drawOval(new RectF(mBorderWidth / 2f, mBorderWidth / 2f, w - mBorderWidth / 2f, h - mBorderWidth / 2f), paint);  
	}

    /**
     * offset is mBorderWidth-3 when that is positive, otherwise 1. For example, a border of 6
     * gives an oval from 3 to w-3, and a border of 2 gives an offset of 1. The source is stretched
     * to fill the oval, so its aspect ratio is not kept. Any exception is logged and gives null.
     */
    public Bitmap createOvalBitmap(int w, int h)
    {
        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            int offset =  mBorderWidth - 3 > 0 ?  mBorderWidth - 3 : 1;
            RectF rectF = new RectF(offset, offset, w - offset, h - offset);
            canvas.drawOval(rectF, paint);
            paint.setXfermode(MASK_XFERMODE);
            canvas.drawBitmap(bitmapSrc, null, rectF, paint);
        } catch (Exception e) {
            Log.i("B4A","createOvalBitmap:"+e.getClass());
            Log.i("B4A","createOvalBitmap:"+e.getMessage());
            return null;
        }
        return bitmap;
    }

    /**
     * In the default style the bitmap also becomes the drawable. In the custom style only
     * bitmapSrc is stored. The mask is dropped only when a different bitmap object arrives, so new
     * pixels in the same object keep the old mask. postInvalidate lets this be called from a
     * non-UI thread.
     */
    public void setImageKeepOld(Bitmap bitmap)
    {
    	if (useDefaultStyle) {
    		bitmapSrc = bitmap;
    		this.setImageBitmap(bitmap);
    	}else{
	        if (bitmap != bitmapSrc) {
	            mask = null; // regen
	        }
	        bitmapSrc = bitmap;
	        postInvalidate();
    	}
    }

	/**
	 * A static version of the border drawing that always uses white, for the static builders that
	 * have no instance colour.
	 */
	private static void drawBorder(Canvas canvas, int w, int h, int borderWidth) {
		int borderColor = Color.parseColor("#ffffff");
		if (borderWidth == 0 || canvas == null) {
			return;
		}
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);  
		paint.setAntiAlias(true); 
		paint.setColor(borderColor);  
		paint.setStrokeWidth(borderWidth);	  
		canvas.drawOval(new RectF(borderWidth / 2f, borderWidth / 2f, w - borderWidth / 2f, h - borderWidth / 2f), paint);  
	}
	
    /**
     * The border width comes from R.dimen.NORAML_ICON_BORDER. With fillCenter, the source is first
     * centre-cropped to the target's aspect ratio.
     */
    public static Bitmap createOvalBitmap(Context context, Bitmap bitmapSrc, int w, int h, boolean fillCenter)
    {
        Bitmap bitmap = null;
        int borderWidth = context.getResources().getDimensionPixelOffset(R.dimen.NORAML_ICON_BORDER);
        try {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            Paint paint = new Paint();
            int offset =  borderWidth - 3 > 0 ?  borderWidth - 3 : 1;
            RectF rectF = new RectF(offset, offset, w - offset, h - offset);
            canvas.drawOval(rectF, paint);
            paint.setXfermode(MASK_XFERMODE);
            if (fillCenter) {
            	int desirH = 0;
            	int desirW = 0;
            	int srcBtmpH = bitmapSrc.getHeight();
            	int srcBtmpW = bitmapSrc.getWidth();
            	// A zero height takes the whole source and avoids dividing by zero.
            	if (h == 0 || bitmapSrc.getHeight() == 0) {
            		desirH = srcBtmpH;
            		desirW = srcBtmpW;
            	}else{
	            	// Example for a 100x100 target: a 200x100 source gives diff 1-2=-1, so
	            	// desirW=100 and the crop is (50,0,150,100). A 100x200 source gives diff 0.5,
	            	// so desirH=100 and the crop is (0,50,100,150).
	            	double diff = w * 1.0 / h - bitmapSrc.getWidth() * 1.0 / bitmapSrc.getHeight();
	            	if (diff < 0) {  // bitmapSrc 较宽
	            		desirH = srcBtmpH;
	            		desirW = (int)(srcBtmpH * w * 1.0 / h);
	            	}else if(diff > 0){  // bitmapSrc 较高
	            		desirW = srcBtmpW;
	            		desirH = (int)(srcBtmpW / (w * 1.0 / h));
	            	}else{ // 宽高比一样， scale
	            		desirH = srcBtmpH;
	            		desirW = srcBtmpW;
	            	}
            	}
            	
            	canvas.drawBitmap(bitmapSrc, new Rect((srcBtmpW - desirW)/2, (srcBtmpH - desirH)/2,  (srcBtmpW + desirW)/2, (srcBtmpH + desirH)/2), rectF, paint);
            } else {
            	// Without fillCenter the whole source is stretched into the oval.
            	canvas.drawBitmap(bitmapSrc, null, rectF, paint);
            }
            
            // The border is drawn last, so it sits on top of the clipped image.
            drawBorder(canvas, w, h, borderWidth); 
            
        } catch (Exception e) {
            Log.i("B4A","createOvalBitmap:"+e.getClass());
            Log.i("B4A","createOvalBitmap:"+e.getMessage());
            return null;
        }
        return bitmap;
    }
    
    /**
     * Builds the oval at the MechatService maximum avatar size, with the source stretched.
     */
    public static Bitmap createOvalBitmap(Context context, Bitmap bitmapSrc)
    {
    	return createOvalBitmap(context, bitmapSrc, MechatService.getMaxAvatarWidth(context), MechatService.getMaxAvatarHeight(context),false);
    }
    
    /**
     * Same size as createOvalBitmap(Context, Bitmap), but centre-cropped instead of stretched.
     */
    public static Bitmap createOvalBitmapEx(Context context, Bitmap bitmapSrc)
    {
    	return createOvalBitmap(context, bitmapSrc, MechatService.getMaxAvatarWidth(context), MechatService.getMaxAvatarHeight(context),true);
    }

    
    /**
     * Keeps the source's own size, and returns null straight away for a null source.
     */
    public static Bitmap createOvalBitmapKeep(Context context, Bitmap bitmapSrc)
    {
    	if (bitmapSrc == null) {
    		return null;
    	}
    	
    	return createOvalBitmap(context, bitmapSrc, bitmapSrc.getWidth(), bitmapSrc.getHeight(), false);
    }
    
}
