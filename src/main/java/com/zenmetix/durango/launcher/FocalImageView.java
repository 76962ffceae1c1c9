package com.zenmetix.durango.launcher;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView yang selalu penuh (seperti centerCrop), tetapi titik fokus gambar dijaga
 * sedekat mungkin ke tengah view. Dihitung ulang saat gambar atau ukuran berubah.
 */
public final class FocalImageView extends ImageView {
    /** Focus point as fractions (0..1) of the image's width and height. */
    private float focusX = 0.5f, focusY = 0.5f;

    public FocalImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public FocalImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    void setFocus(float fx, float fy) {
        focusX = fx;
        focusY = fy;
        place();
    }

    /** setImageBitmap also ends up here. */
    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        place();
    }

    /** ImageView does not route setImageResource through setImageDrawable. */
    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        place();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        place();
    }

    /**
     * Scales the image to cover the view, then shifts it so the focus point sits at the centre,
     * clamped so no edge of the view is left empty. Example: a 200×100 image in a 100×100 view
     * scales by 1 and, with focus x 0.9, shifts left by 100 (not 130), showing the right half.
     */
    private void place() {
        Drawable d = getDrawable();
        int vw = getWidth() - getPaddingLeft() - getPaddingRight();
        int vh = getHeight() - getPaddingTop() - getPaddingBottom();
        // Called from the super constructor too, before any size exists. Drawables without an
        // intrinsic size (colours) have nothing to crop.
        if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
        float scale = Math.max(vw / dw, vh / dh);
        float dx = clamp(vw / 2f - focusX * dw * scale, vw - dw * scale);
        float dy = clamp(vh / 2f - focusY * dh * scale, vh - dh * scale);
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(Math.round(dx), Math.round(dy));
        setImageMatrix(matrix);
    }

    /** Keeps an offset between min (the scaled image's far edge at the view's edge) and 0. */
    private static float clamp(float offset, float min) {
        return Math.max(min, Math.min(0f, offset));
    }
}
