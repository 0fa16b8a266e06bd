// Stand-in for the Facebook Audience Network's NativeAd (not served by any registry here): a
// load always gives the same plain placeholder ad (fixed title, subtitle and body, and a 320x180
// cover image that the server replacement serves from its data folder, files/facebook-ad-cover.png,
// on the app's default server host) and calls the listener on the main thread.
package com.facebook.ads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd implements Ad {

    private static final String COVER_IMAGE_URL = "https://server.example/BucketServer/PremiumAdServlet?file=facebook-ad-cover.png";

    private AdListener adListener;

    /**
     * Ignores the context and placement id, which Facebook's NativeAd uses to request an ad for
     * that placement.
     */
    public NativeAd(Context context, String placementId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd() {
        // Never calls onError, which Facebook's NativeAd uses to report a failed or unfilled load.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdLoaded(NativeAd.this);
                }
            }
        });
    }

    public Image getAdCoverImage() {
        return new Image(COVER_IMAGE_URL);
    }

    public String getAdTitle() {
        return "Ad";
    }

    public String getAdSubtitle() {
        return "Sponsored";
    }

    public String getAdBody() {
        return "A placeholder ad.";
    }

    /**
     * A click on the registered view reports the ad as clicked and opens the ad (its cover image
     * stands in for the advertiser's page) in a browser.
     */
    public void registerViewForInteraction(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adListener != null) {
                    adListener.onAdClicked(NativeAd.this);
                }
                Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(COVER_IMAGE_URL));
                v.getContext().startActivity(browser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        });
    }

    public static class Image {

        private final String url;

        Image(String url) {
            this.url = url;
        }

        public String getUrl() {
            return url;
        }
    }
}
