/*
 * RelativeLayout whose vertical translation can be read and set as a fraction of the display
 * height; for example, fraction 0.5 on a 1920 px tall display sets translationY to 960. The
 * context passed in must be an Activity, since both methods cast it to read the display size, and
 * a zero height gives 0 either way.
 */
package com.evdanex.skinny.content;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/** Small class to retrieve Y Fraction **/

public class SlidingLayout extends RelativeLayout {
    private static final String TAG = SlidingLayout.class.getName();

    private Context context;

    public SlidingLayout(Context context) {
        super(context);
        this.context = context;
    }

    public SlidingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public float getYFraction() {
        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);

        return size.y != 0 ? this.getTranslationY() / size.y : 0;
    }

    public void setYFraction(float fraction) {
        Point size = new Point();
        ((Activity) context).getWindowManager().getDefaultDisplay().getSize(size);

        this.setTranslationY((size.y > 0) ? fraction * size.y : 0);
    }
}
