/*
 * An ImageView with two drawing modes, chosen by useDefaultStyle. The default mode draws as a
 * plain ImageView but skips drawing when its bitmap is recycled or missing. The custom mode masks
 * sourceBitmap into an oval inset from the edges and caches the result in cachedBitmap. It then
 * strokes a coloured oval border over it, and setImageKeepOld drops the cache when a different
 * bitmap arrives. Static helpers give the same oval masking for bitmaps outside a view, taking the
 * border size from a dimension resource.
 */
package com.ralrevik.customview;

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
import android.widget.ImageView;

import com.ralrevik.playe.R;

public class CircleImageView extends ImageView {
  /**
   * SRC_IN keeps source pixels only where the destination already has alpha, so drawing the bitmap
   * after the oval masks it to that shape.
   */
  private static final Xfermode srcInXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

  /**
   * When set, detaching clears the image and recycles sourceBitmap, so the caller must not use
   * that bitmap again afterwards.
   */
  private boolean recycleOnDetach = false;
  /**
   * The oval-masked render of sourceBitmap at the view's size; null or recycled forces a rebuild
   * on the next custom-style draw.
   */
  private Bitmap cachedBitmap;
  private Paint bitmapPaint;
  private int borderWidth = 2;
  private int borderColor = Color.parseColor("#ffffff");
  private Bitmap sourceBitmap = null;

  // true -> call super.onDraw
  // false -> draw cachedBitmap
  private boolean useDefaultStyle = true;

  public CircleImageView(Context context) {
    super(context);
  }

  public CircleImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    // Attributes are read by index, 1 for the border colour and 0 for the border width, and the
    // TypedArray is recycled once both are read.
    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircularImage);
    borderColor = a.getColor(1, borderColor);
    // 2 dp rounded to the nearest pixel; for example, density 2.625 gives (int)(5.25 + 0.5) = 5.
    int defaultDp = (int) (2*context.getResources().getDisplayMetrics().density+0.5f);
    borderWidth = a.getDimensionPixelOffset(0, defaultDp);
    a.recycle();
  }

  /**
   * setImageKeepOld reads this flag at call time to decide whether to set the drawable or only
   * store sourceBitmap.
   */
  public void setUseDefaultStyle(boolean isUse) {
    useDefaultStyle = isUse;
  }

  public void setIsReclye(boolean recycle) {
    recycleOnDetach = recycle;
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    if (recycleOnDetach) {
      setImageBitmap(null);
      if (sourceBitmap != null && !sourceBitmap.isRecycled()) {
        sourceBitmap.recycle();
      }
    }

    // sourceBitmap is cleared on every detach, whether or not recycling is on.
    sourceBitmap = null;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    // 32 px fallbacks, used when the view reports zero size before layout.
    int paintWidth = 32;
    int paintHeight = 32;

    if (useDefaultStyle) {
      Drawable drawable = getDrawable();

      if (drawable instanceof BitmapDrawable) {
        Bitmap b =  ((BitmapDrawable) drawable).getBitmap();
        // Drawing a recycled bitmap throws, so this returns before super.onDraw.
        if (b == null || b.isRecycled()) {
          return;  // don't draw at all
        }
      }

      super.onDraw(canvas);
    }
    else {
      Drawable drawable = getDrawable();

      // The custom style draws sourceBitmap, which setCircleImage sets without a drawable.
      if (drawable == null && sourceBitmap == null) {
        return;
      }

      // Nine-patch drawables are never drawn in the custom style.
      if (drawable instanceof NinePatchDrawable) {
        return;
      }

      paintWidth = getWidth();
      paintHeight = getHeight();
      paintWidth = paintWidth == 0 ? 32 : paintWidth;
      paintHeight = paintHeight == 0 ? 32 : paintHeight;

      if (bitmapPaint == null) {
        bitmapPaint = new Paint();
        // The cached bitmap is drawn 1:1, so filtering is off while anti-aliasing stays on.
        bitmapPaint.setFilterBitmap(false);
        bitmapPaint.setAntiAlias(true);
      }

      // The cache is built at the current view size and is rebuilt only when it is null or
      // recycled.
      if (cachedBitmap == null || cachedBitmap.isRecycled()) {
        // create the bitmap and then draw it
        cachedBitmap = createOvalBitmap(paintWidth, paintHeight);
        // If creation failed, nothing is drawn; the cache stays null, so the next draw tries
        // again.
        if (cachedBitmap != null) {
          canvas.drawBitmap(cachedBitmap, 0, 0, bitmapPaint);
          drawBorder(canvas, paintWidth, paintHeight);
        }
      }
      else {
        // already have the valid image bitmap, just draw it
        canvas.drawBitmap(cachedBitmap, 0, 0, bitmapPaint);
        drawBorder(canvas, paintWidth, paintHeight);
      }
    }
  }

  private void drawBorder(Canvas canvas, int paintWidth, int paintHeight) {
    // A zero border width or a null canvas draws no border.
    if (borderWidth == 0 || canvas == null) {
      return;
    }
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);
    paint.setAntiAlias(true);
    paint.setColor(borderColor);
    paint.setStrokeWidth(borderWidth);
    // The border follows the view's oval, inset by half the stroke. The stroke is centred on the
    // path, so with width 100 and border 4 it spans radius 46 to 50 and touches the edge.
    canvas.drawOval(new RectF(borderWidth / 2f, borderWidth / 2f, paintWidth - borderWidth / 2f, paintHeight - borderWidth / 2f), paint);
  }

  /**
   * create the oval image bitmap
   */
  public Bitmap createOvalBitmap(int w, int h) {
      // Paints an opaque oval inset by leftOffset, then draws the whole sourceBitmap scaled into
      // the oval's rectangle with SRC_IN, so only pixels inside the oval remain.
      Bitmap output = null;
      try {
         output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
         Canvas canvas = new Canvas(output);
         Paint mPaint = new Paint();
         // The inset is borderWidth - 3 when that is positive, else 1; for example, a border of 6
         // gives 3 and a border of 2 gives 1.
         int leftOffset = 1;
         if (borderWidth - 3 > 0) {
           leftOffset = borderWidth-3;
         }
         RectF rect = new RectF(leftOffset, leftOffset, w-leftOffset, h-leftOffset);
         canvas.drawOval(rect, mPaint);
         mPaint.setXfermode(srcInXfermode);
         // A null source rect draws the whole bitmap, scaled to fill rect.
         Rect srcRect = null;
         canvas.drawBitmap(sourceBitmap, srcRect, rect, mPaint);
      } catch (Exception e) {
         Log.i("B4A", "createOvalBitmap:" + e.getClass());
         Log.i("B4A", "createOvalBitmap:" + e.getMessage());
         output = null;
      }
      return output;
   }

  /**
   * Behaves exactly as setImageKeepOld.
   */
  public void setCircleImage(Bitmap bitmap) {
    setImageKeepOld(bitmap);
  }

 /**
  * Set bitmap to be displayed.
  */
 public void setImageKeepOld(Bitmap bitmap) {
   // The default style hands the bitmap to ImageView and also keeps it as sourceBitmap, so it can
   // be recycled on detach.
   if (useDefaultStyle) {
     sourceBitmap = bitmap;
     setImageBitmap(bitmap);
   }
   else {
     // Only a different bitmap object clears the cache; passing the same one again redraws from
     // it. postInvalidate also works off the UI thread.
     if (bitmap != sourceBitmap) {
       cachedBitmap = null;
     }
     sourceBitmap = bitmap;
     postInvalidate();
   }
 }

 /**
  * Static form of createOvalBitmap with anti-aliasing on and the inset based on a dimension
  * resource; returns null if drawing fails.
  */
 public static Bitmap createCircleBitmap(Context context, Bitmap sourceBitmap, int w, int h) {
   Bitmap bitmapToReturn = null;

   int borderWidth = context.getResources().getDimensionPixelOffset(R.dimen.NORAML_ICON_BORDER);

   try {
     Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
     Canvas canvas = new Canvas(output);
     Paint mPaint = new Paint();
     mPaint.setAntiAlias(true);
     int leftOffset = 1;
     if (borderWidth - 3 > 0) {
       leftOffset = borderWidth-3;
     }
     RectF rect = new RectF(leftOffset, leftOffset, w-leftOffset, h-leftOffset);
     canvas.drawOval(rect, mPaint);
     mPaint.setXfermode(srcInXfermode);
     Rect srcRect = null;
     canvas.drawBitmap(sourceBitmap, srcRect, rect, mPaint);
     bitmapToReturn = output;
   } catch (Exception e) {
       Log.i("B4A", "createOvalBitmap:" + e.getClass());
       Log.i("B4A", "createOvalBitmap:" + e.getMessage());
       bitmapToReturn = null;
   }

   return bitmapToReturn;
 }

 public static Bitmap createDefaultCircleBitmap(Context context, Bitmap sourceBitmap) {
   // The output is square, with its side taken from a dimension resource.
   int defaultSize = context.getResources().getDimensionPixelSize(R.dimen.DEFAULT_AVATAR_SIZE);
   return createCircleBitmap(context, sourceBitmap, defaultSize, defaultSize);
 }
}
