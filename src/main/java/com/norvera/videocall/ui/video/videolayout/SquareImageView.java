/*
 * Image view that makes itself square when its width is fixed and its height is not, capping the
 * height at any AT_MOST limit; in all other cases it measures normally.
 */
package com.norvera.videocall.ui.video.videolayout;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        // Example: width EXACTLY 300 with height AT_MOST 200 gives 300x200; with height
        // UNSPECIFIED it gives 300x300.
        if (widthMode == MeasureSpec.EXACTLY && heightMode != MeasureSpec.EXACTLY) {
            int widthSize = MeasureSpec.getSize(widthMeasureSpec);
            int heightSize = widthSize;
            if (heightMode == MeasureSpec.AT_MOST) {
                int max = MeasureSpec.getSize(heightMeasureSpec);
                heightSize = Math.min(heightSize, max);
            }
            setMeasuredDimension(widthSize, heightSize);
        } else {
            // When the width is not exact, or the height is already exact, the parent's
            // measurement is used unchanged and no squaring happens.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
