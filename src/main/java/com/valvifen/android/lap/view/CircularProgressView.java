/*
 * Draws a circular stroke inside the view. While indeterminate, each onDraw paints a
 * quarter-circle arc, advances its start by six degrees and asks for another frame, so the arc
 * keeps turning for as long as it is drawn. Otherwise it paints one arc from the top whose length
 * is progress over the maximum. The setters only store state and invalidate, and onDraw computes
 * all of the geometry.
 */
package com.valvifen.android.lap.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A round progress bar. Indeterminate (the default) it draws a turning arc; otherwise an arc from
 * the top that covers progress / maxProgress of the circle.
 */
public class CircularProgressView extends View {

    private static final int SPIN_STEP_DEGREES = 6;

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private boolean mIndeterminate = true;
    private int mMaxProgress = 100;
    private int mProgress;
    private int mStartAngle;

    public CircularProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        // Converts a stroke of 4 dp to pixels, so the line looks equally thick at any screen
        // density.
        mPaint.setStrokeWidth(4 * getResources().getDisplayMetrics().density);
        mPaint.setColor(0xFF007BCD);
    }

    public boolean isIndeterminate() {
        return mIndeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        mIndeterminate = indeterminate;
        invalidate();
    }

    public void setMaxProgress(int maxProgress) {
        mMaxProgress = maxProgress;
        invalidate();
    }

    public void setProgress(int progress) {
        mProgress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A stroke is centred on its path, so the oval is inset by half the stroke width; without
        // this the outer half of the line would be clipped at the view's edges.
        float inset = mPaint.getStrokeWidth() / 2;
        mBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        if (mIndeterminate) {
            canvas.drawArc(mBounds, mStartAngle, 90, false, mPaint);
            // The angle wraps at 360 so it stays bounded; with a step of 6, one full turn takes 60
            // frames.
            mStartAngle = (mStartAngle + SPIN_STEP_DEGREES) % 360;
            postInvalidateOnAnimation();
        } else {
            // Progress is capped at the maximum and the divisor is floored at 1, so a maximum of 0
            // gives a zero sweep rather than a division by zero. For example, 25 of 100 gives 90
            // degrees and 150 of 100 gives a full circle.
            float sweep = 360f * Math.min(mProgress, mMaxProgress) / Math.max(mMaxProgress, 1);
            // Canvas angles start at three o'clock and grow clockwise, so -90 starts the arc at
            // the top.
            canvas.drawArc(mBounds, -90, sweep, false, mPaint);
        }
    }
}
