/*
 * Draws the frame layout's background and children into an offscreen bitmap, erases that image
 * outside a rounded rectangle with 40dp corners, and copies the result to the real canvas. The
 * radius is converted to pixels once in init, and the corner mask is cached and rebuilt only when
 * the canvas size changes.
 */
package com.syrera.habar.utils.ui.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.FrameLayout;

public class CircleLayout extends FrameLayout {
    /**
     * init multiplies this by the display density, e.g. 40dp becomes 80px at density 2.0.
     */
    private static final float CORNER_RADIUS = 40; // in dp
    private float cornerRadius;
    private Bitmap maskBitmap;
    private Paint paint, maskPaint;

    public CircleLayout(Context context) {
        super(context);
        init(context, null, 0);
    }

    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public CircleLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        // Convert corner radius from dp to pixels
        cornerRadius = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                CORNER_RADIUS,
                context.getResources().getDisplayMetrics());

        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        // ViewGroups skip draw() by default when they draw nothing themselves, which would bypass
        // the override below.
        setWillNotDraw(false);
    }

    @Override
    public void draw(Canvas canvas) {
        // A new bitmap is allocated on every draw, and super.draw paints into it so the corners
        // can be erased before anything reaches the real canvas.
        Bitmap offscreenBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas offscreenCanvas = new Canvas(offscreenBitmap);
        super.draw(offscreenCanvas);

        // The mask is built at the canvas size and reused on later draws until that size changes.
        if (maskBitmap == null || maskBitmap.getWidth() != canvas.getWidth()
                || maskBitmap.getHeight() != canvas.getHeight()) {
            maskBitmap = createMask(canvas.getWidth(), canvas.getHeight());
        }

        offscreenCanvas.drawBitmap(maskBitmap, 0f, 0f, maskPaint);
        canvas.drawBitmap(offscreenBitmap, 0, 0, paint);
    }

    private Bitmap createMask(int width, int height) {
        // ALPHA_8 keeps only alpha: the opaque fill sets every pixel to 255, then the CLEAR round
        // rect resets the inside to 0, leaving only the four corner areas opaque.
        Bitmap mask = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(0xffffffff);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        RectF rectF = new RectF(0, 0, width, height);
        canvas.drawRoundRect(rectF, cornerRadius, cornerRadius, paint);
        return mask;
    }
}
