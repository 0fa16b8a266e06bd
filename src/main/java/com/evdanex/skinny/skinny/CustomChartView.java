/*
 * Draws a circular ring split into a used arc and a remaining arc, can animate the used arc
 * forward, and mirrors the remaining count into an attached TextView. Counts are stored multiplied
 * by unitFactor, so the animation can advance by stepSize in steps smaller than one unit. Set the
 * total and setAnimate before setNumUsed, because setNumUsed reads the animate flag and starts the
 * drawing that divides by the total.
 */
package com.evdanex.skinny.skinny;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.evdanex.skinny.R;

public class CustomChartView extends View {

    private final int stepSize = 2;
    private final int unitFactor = 10;
    private float strokeWidth = 28;
    private boolean animate = false;
    private int numTotal = 300;
    private int numUsed = 0;
    /**
     * Starts one step below zero so that the first animation tick lands exactly on 0.
     */
    private int progress = -stepSize;

    private TextView txtUpdateField;

    RectF arcBounds;


    private final Paint trackPaint = new Paint();
    private final Paint progressPaint = new Paint();


    public CustomChartView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CustomChartView,
                0,
                0
        );

        try {
            strokeWidth = a.getDimension(R.styleable.CustomChartView_chartStrokeWidth, 28);
        } finally {
            a.recycle();
        }


        trackPaint.setARGB(0xff, 0xdd, 0xdd, 0xdd);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle( Paint.Style.STROKE);
        trackPaint.setStrokeWidth(strokeWidth);

        progressPaint.setARGB(0xff, 0xff, 0x6B, 0x00);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    protected void onDraw(Canvas canvas) {

        // This is the share of the scaled total reached so far, in degrees; for example, progress
        // 120 of numTotal 300 gives 144.
        float sweep = (((float)progress / (float)numTotal) * 360);

        arcBounds = new RectF(strokeWidth/2, strokeWidth/2, getWidth() - strokeWidth/2, getWidth() - strokeWidth/2);

        // Both arcs start at the top (-90 degrees): the track paint covers the used part clockwise
        // and the progress paint covers the rest of the circle.
        canvas.drawArc(arcBounds, -90, sweep, false, trackPaint);
        canvas.drawArc(arcBounds, -90 + sweep, 360 - sweep, false, progressPaint);
        // The text updates only on whole units: with total 300 and progress 120 it shows
        // (300-120)/10 = 18, while steps such as 122 are skipped.
        if(txtUpdateField != null && (progress % unitFactor == 0))
            txtUpdateField.setText(String.valueOf((numTotal - progress)/unitFactor));
    }

    public void setNumUsed(int numUsed) {
        this.numUsed = numUsed * unitFactor;
        if(this.animate) {
            progress = -stepSize;
            // Removing a pending tick first keeps a single runnable stepping, so repeated calls
            // restart the animation instead of speeding it up.
            removeCallbacks(animationRunnable);
            post(animationRunnable);
        } else {
            progress = this.numUsed;
            invalidate();
        }
    }
    public void setNumTotal(int numTotal) {
        this.numTotal = numTotal * unitFactor;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = computeSquareSize(widthMeasureSpec);
        setMeasuredDimension(w, w);
    }

    private int computeSquareSize(int widthMeasureSpec) {
        int result = 0;
        int specMode = MeasureSpec.getMode(widthMeasureSpec);
        int specSize = MeasureSpec.getSize(widthMeasureSpec);
        if (specMode == MeasureSpec.EXACTLY) {
            // We were told how big to be
            result = specSize;
        } else if (specMode == MeasureSpec.AT_MOST) {
            // Take two thirds of the available size
            result = specSize - specSize / 3;
        }

        return result;
    }

    // Advances the arc step by step until the used amount is reached
    private Runnable animationRunnable = new Runnable() {

        @Override
        public void run() {
            progress += stepSize;
            if (progress > numTotal) {
                progress = numTotal;
                invalidate();
                return;
            }

            // Reschedules every 20 ms while below the target; with numUsed 120 the ticks run 0, 2,
            // ... 120 and stop once progress reaches it.
            if (progress - numUsed < 0) {
                postDelayed(this, 20);
            }
            invalidate();

        }


    };

    public void setAnimate(boolean animate) {
        this.animate = animate;
    }

    public void setTxtUpdateField(TextView txtUpdateField) {
        this.txtUpdateField = txtUpdateField;
    }
}
