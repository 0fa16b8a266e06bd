// Stand-in for Google Mobile Ads' BaseAdView (not served by any registry here), the shared part
// of AdView and NativeExpressAdView: a load shows a plain "Ad" placeholder of the ad size and
// calls the listener on the main thread.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

abstract class BaseAdView extends FrameLayout {

    private AdListener adListener;
    private AdSize adSize;

    BaseAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    /**
     * Ignores the id, which Google Mobile Ads keeps for its requests.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        TextView placeholder = new TextView(getContext());
        placeholder.setText("Ad");
        placeholder.setGravity(Gravity.CENTER);
        placeholder.setBackgroundColor(Color.LTGRAY);
        // Without an ad size the placeholder just wraps its text, while Google Mobile Ads throws
        // IllegalStateException instead.
        if (adSize != null) {
            float density = getResources().getDisplayMetrics().density;
            placeholder.setMinimumWidth((int) (adSize.width * density));
            placeholder.setMinimumHeight((int) (adSize.height * density));
        }
        removeAllViews();
        addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded();
                }
            }
        });
    }
}
