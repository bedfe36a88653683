/*
 * Sizes a frame layout so its content area, inside the padding, keeps a 640:480 shape within the
 * space the parent offers. onMeasure shrinks one side of the offered size, then hands exact specs
 * to the stock FrameLayout measuring.
 */
package com.selnerix.atgav.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class FixedAspectRatioFrameLayout extends FrameLayout {
    private static final String TAG = "Layout640480";
    private static final double targetAspectRatio = 640.0 / 480.0;

    public FixedAspectRatioFrameLayout(Context context) {
        super(context);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public FixedAspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int hPadding = getPaddingLeft() + getPaddingRight();
        int vPadding = getPaddingTop() + getPaddingBottom();

        w -= hPadding;
        h -= vPadding;

        // Relative gap between the target ratio and the offered one: zero when they match,
        // positive when the space is taller than 4:3, negative when it is wider. For 600x900 it is
        // 1.333/0.667-1 = 1, so height becomes 600/1.333 = 450; for 1000x500 it is -0.333, so
        // width becomes 500*1.333 = 666.
        double targetRatioFactor = targetAspectRatio / ((double)w / h) - 1;
        // Within one percent the original specs pass through unchanged, so their modes are kept as
        // well.
        if (Math.abs(targetRatioFactor) < .01) {
            // the width/height ratio is close enough to the target width/height ratio, keep the given specs
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        } else if (targetRatioFactor > 0) {
            // the aspect ratio is too wide to fit the width
            h = (int)(w / targetAspectRatio);
        } else {
            // the aspect ratio is too tall to fit the height
            w = (int)(h * targetAspectRatio);
        }

        // Padding is added back so the exact specs cover the whole view while the content area
        // keeps the ratio.
        h += vPadding;
        w += hPadding;
        widthMeasureSpec = MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY);
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
