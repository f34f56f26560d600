/*
 * Scales the drawable with a matrix so it covers the whole view with its top-left corner pinned,
 * cropping whatever overflows to the right or bottom.
 */
package com.allalin.twixlreader.views.base;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An image view that fills its frame and keeps the top of the image in view.
 */
public class TWXTopCropImageView extends ImageView {

    public TWXTopCropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    @Override
    protected boolean setFrame(int left, int top, int right, int bottom) {
        Drawable drawable = getDrawable();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            // The larger ratio makes the image cover both sides: for a 200x400 view and a 100x100
            // image, scale is max(2, 4) = 4, and the 400-wide result is cut on the right.
            float scale = Math.max((float) (right - left) / drawable.getIntrinsicWidth(), (float) (bottom - top) / drawable.getIntrinsicHeight());
            Matrix matrix = new Matrix();
            matrix.setScale(scale, scale);
            setImageMatrix(matrix);
        }
        return super.setFrame(left, top, right, bottom);
    }
}
