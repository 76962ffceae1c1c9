/*
 * Lays out visible children left to right and starts a new row when the next child would pass the
 * padded width. onMeasure and onLayout walk the children with the same row-breaking rule:
 * measuring finds the total height and widest row, and layout places each child at its row offset.
 * Gaps default to 6 dp both ways.
 */
package com.zenmetix.durango.launcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** Wraps children like CSS flex-wrap: each row breaks when the next chip no longer fits. */
public class FlowLayout extends ViewGroup {
    /**
     * gapH separates children within a row and gapV separates rows.
     */
    private int gapH, gapV;

    public FlowLayout(Context context) {
        super(context);
        init();
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setGap(Ui.dp(getContext(), 6), Ui.dp(getContext(), 6));
    }

    /**
     * requestLayout makes the new gaps take effect on the next measure.
     */
    void setGap(int h, int v) {
        gapH = h;
        gapV = v;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int avail = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        // With an UNSPECIFIED width nothing wraps: every child goes on one row.
        boolean bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED;
        int x = 0, y = 0, rowHeight = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // With a bounded width a child may take at most the available row width.
            child.measure(
                    MeasureSpec.makeMeasureSpec(bounded ? avail : 0,
                            bounded ? MeasureSpec.AT_MOST : MeasureSpec.UNSPECIFIED),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // x > 0 keeps an over-wide child on its own row instead of leaving an empty one. For
            // example, with 100 px available, gap 6 and widths of 40: x is 46, then 92, and the
            // third child wraps because 92 + 40 > 100.
            if (x > 0 && bounded && x + w > avail) {
                x = 0;
                y += rowHeight + gapV;
                rowHeight = 0;
            }
            rowHeight = Math.max(rowHeight, h);
            x += w + gapH;
            // Subtracting gapH leaves the trailing gap out of the row width.
            widest = Math.max(widest, x - gapH);
        }
        // An EXACTLY width is honoured. Otherwise the widest row plus padding is used, which
        // cannot pass the available width since children are measured AT_MOST that width.
        int width = bounded && MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY
                ? MeasureSpec.getSize(widthMeasureSpec)
                : widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(width,
                resolveSize(y + rowHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The final width here is always finite, so wrapping needs no bounded check. It uses the
        // sizes from the last onMeasure.
        int width = r - l - getPaddingLeft() - getPaddingRight();
        int x = 0, y = 0, rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > 0 && x + w > width) {
                x = 0;
                y += rowHeight + gapV;
                rowHeight = 0;
            }
            // Row offsets are relative to the content box, so padding is added on both edges.
            child.layout(getPaddingLeft() + x, getPaddingTop() + y,
                    getPaddingLeft() + x + w, getPaddingTop() + y + h);
            rowHeight = Math.max(rowHeight, h);
            x += w + gapH;
        }
    }
}
