/*
 * Shows a bitmap as a circle inside a square view. onMeasure shrinks the view to a square of its
 * smaller measured side and stores that side in sizefinal. onDraw passes the drawable's bitmap to
 * getCircledBitmap, which crops the bitmap's centred square, scales it to sizefinal and masks it
 * with a circle before it is drawn at the view's origin.
 */
package com.raldedex.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class RoundedImageView extends ImageView {

    float density;
    /**
     * Side of the square set in onMeasure; getCircledBitmap sizes its output from it, so measuring
     * must happen before drawing.
     */
    int sizefinal;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RoundedImageView(Context context) { super(context); }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        //SQUARE
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();

        // always lower number
        if (w > h) {
            // Example: a measured size of 200 x 120 becomes 120 x 120, and sizefinal becomes 120.
            setMeasuredDimension(h, h);

            sizefinal = h;

        } else {
            setMeasuredDimension(w, w);

            sizefinal = w;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // Only a bitmap can be rounded; any other drawable is drawn as it is.
        if (getDrawable() != null && !(getDrawable() instanceof BitmapDrawable)) {
            super.onDraw(canvas);
            return;
        }
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();

        // Nothing is drawn without a drawable or before the view has a size.
        if (drawable == null) {
            return;
        }

        if (getWidth() == 0 || getHeight() == 0) {
            return;
        }
        Bitmap fullSizeBitmap = drawable.getBitmap();

        density = getResources().getDisplayMetrics().density;

        int scaledWidth = fullSizeBitmap.getWidth();
        int scaledHeight = fullSizeBitmap.getHeight();

        Bitmap mScaledBitmap = getCircledBitmap(fullSizeBitmap, scaledWidth,
                scaledHeight);

        canvas.drawBitmap(mScaledBitmap, 0.0f, 0.0f, null);
    }

    Bitmap getCircledBitmap(Bitmap bitmap, int sx, int sy) {
        // cual es menor
        int original = bitmap.getWidth();
        int original2 = bitmap.getHeight();

        int ori_size = original;

        int padx = 0;
        int pady = 0;

        // si no es igual
        if(original != original2) {
//if  width es mayor debemos poner en valor de origin siempre el menor
            if(original > original2) {
                // Example: a 300 x 200 bitmap gets padx 50 and side 200, so the source is
                // (50,0)-(250,200); a 200 x 300 bitmap gets pady 50 and keeps side 200.
                padx = (original-original2)/2;
                ori_size = original2;
            } else {
                pady = (original2-original)/2;
            }
        }

        // The centred square of the source is scaled onto the whole sizefinal square of the
        // result.
        Rect rectsouce = new Rect(padx, pady, ori_size+padx, ori_size+pady);
        Rect rectdestiny = new Rect(0, 0 , sizefinal, sizefinal);

        // Bitmap of the view size
        Bitmap result = Bitmap.createBitmap(sizefinal, sizefinal, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // para el circulo.. hacemos un draw circle primero y despues reemplazamos
        canvas.drawCircle(sizefinal/2, sizefinal/2, sizefinal/2, paint);

        // With SRC_IN the bitmap keeps only the pixels where the circle was painted, so the
        // corners stay transparent.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        canvas.drawBitmap(bitmap, rectsouce, rectdestiny, paint);

        return result;
    }
}
