/*
 * Paints a bitmap as an oval filling the drawable's bounds. The constructor wraps the bitmap in a
 * clamped BitmapShader, onBoundsChange rescales that shader so the whole bitmap covers the new
 * bounds, and draw fills an oval with the paint. Alpha and the colour filter are set on the same
 * paint.
 */
package com.fenmeria.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to the bounds and clipped to a circle (an oval for non-square bounds).
 * A null bitmap draws nothing.
 */
public class RoundedAvatarDrawable extends Drawable {

    private final Bitmap mBitmap;
    private final Paint mPaint;
    /**
     * Holds the latest bounds; until onBoundsChange runs it is empty, so draw paints nothing
     * visible.
     */
    private final RectF mRectF = new RectF();

    public RoundedAvatarDrawable(Bitmap bitmap) {
        mBitmap = bitmap;
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        if (bitmap != null)
            mPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        mRectF.set(bounds);
        if (mBitmap != null) {
            Matrix matrix = new Matrix();
            // FILL scales each axis on its own, so a 100x50 bitmap in 200x200 bounds is stretched
            // 2x across and 4x down. The mapping also moves the image to the bounds' origin.
            matrix.setRectToRect(new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight()), mRectF, Matrix.ScaleToFit.FILL);
            // The shader exists only for a non-null bitmap, which the check above ensures.
            mPaint.getShader().setLocalMatrix(matrix);
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (mBitmap != null)
            canvas.drawOval(mRectF, mPaint);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 reports no intrinsic size when there is no bitmap.
        return (mBitmap != null) ? mBitmap.getWidth() : -1;
    }

    @Override
    public int getIntrinsicHeight() {
        return (mBitmap != null) ? mBitmap.getHeight() : -1;
    }

    @Override
    public void setAlpha(int alpha) {
        mPaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        mPaint.setColorFilter(cf);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Pixels outside the oval are left unpainted, so the result is never opaque.
        return PixelFormat.TRANSLUCENT;
    }
}
