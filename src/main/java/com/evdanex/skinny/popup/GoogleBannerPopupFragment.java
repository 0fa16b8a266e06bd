/*
 * Shows a Google banner AdView, taken from a CachedPopup, inside a full-screen lock screen popup
 * set up with a white color. initialize must run first: it copies the controller, lock screen, ad
 * type and popup into the fragment and hooks an AdListener onto the view. onCreateView inflates
 * the layout, sends touches on the content areas to the shared touch listener, and waits for the
 * circle image's first layout pass before calling showAd. showAd moves the AdView into the content
 * area and reveals the root layout, or calls close(true) when there is no view or attaching fails.
 */
package com.evdanex.skinny.popup;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.core.LockScreenController;

public class GoogleBannerPopupFragment extends LockScreenFragment {

    private final String logTag = GoogleBannerPopupFragment.class.getName();

    /**
     * The banner shared with popupCache.ad; it stays null when the cached ad is not an AdView.
     */
    private AdView adView;
    CustomRelativeLayout contentArea;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.google_banner_ad_full_screen_popup, container, false);
        // The content area must be a CustomRelativeLayout in this layout, or the cast throws.
        contentArea = (CustomRelativeLayout) rootView.findViewById(R.id.rlContentArea);

        setupViews(rootView, Color.WHITE);

        // All five areas share one touch listener, so a touch anywhere on the ad content reaches
        // the same handler.
        rootView.findViewById(R.id.rlAdContentTop).setOnTouchListener(contentTouchListener);
        rootView.findViewById(R.id.rlAdContentBottom).setOnTouchListener(contentTouchListener);
        rootView.findViewById(R.id.rlAdContentSeparator).setOnTouchListener(contentTouchListener);
        rootView.findViewById(R.id.rlSwipeArea).setOnTouchListener(contentTouchListener);
        contentArea.setOnTouchListener(contentTouchListener);


        // when the circle image has finished updating (after the measure / layout process) we can do stuff with the dimensions and position
        circleImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // Runs only once the circle image has been measured and laid out, so resetCircle
                // and showAd see real sizes.
                resetCircle();
                showAd();

                // The listener removes itself after one run; otherwise every later layout pass,
                // including the one caused by adding the ad view, would call showAd again.
                // removeOnGlobalLayoutListener exists from API 16 (JELLY_BEAN), so older devices
                // use removeGlobalOnLayoutListener.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    circleImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    circleImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });

        // controller is only set by initialize, so the fragment registers itself only when
        // initialize ran before the view was created.
        if (controller != null) {
            controller.addListener(this);
        }

        BucketGlobals.installCrashHandler();
        return rootView;
    }

    /**
     * Initialize this listener.
     *
     * @param controller LockScreenController.
     * @param lockScreen BucketLockScreen
     * @param popup      CachedPopup
     */
    @Override
    public void initialize(LockScreenController controller, BucketLockScreen lockScreen, CachedPopup popup) {
        BucketGlobals.logVerbose(logTag, "init() type: " + popup.adType + " - popup: " + popup);
        this.controller = controller;
        this.lockScreen = lockScreen;
        this.adType = popup.adType;
        this.popupCache = popup;

        // Only an AdView is used. Otherwise adView stays null and showAd dismisses
        // the popup.
        if (popupCache.ad != null && popupCache.ad instanceof AdView) {
            BucketGlobals.logVerbose(logTag, "set google banner ad");
            adView = (AdView) popupCache.ad;
            // A load that completes after the first layout pass calls showAd again,
            // so it may run twice.
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();

                    BucketGlobals.logVerbose(logTag, "onAdClosed");
                }

                @Override
                public void onAdFailedToLoad(int i) {
                    super.onAdFailedToLoad(i);

                    BucketGlobals.logVerbose(logTag, "onAdFailedToLoad");
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();

                    BucketGlobals.logVerbose(logTag, "onAdLeftApplication");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();

                    BucketGlobals.logVerbose(logTag, "onAdOpened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();

                    BucketGlobals.logVerbose(logTag, "Adview loaded before: " + String.valueOf(adView));
                    // Re-reads the view from popupCache.ad before showing it.
                    adView = (AdView) popupCache.ad;
                    BucketGlobals.logVerbose(logTag, "Adview loaded after: " + String.valueOf(adView));
                    showAd();
                }
            });
        }
        userSettings = new RegistrationPrefs(lockScreen);
    }

    public void showAd() {
        BucketGlobals.logVerbose(logTag, "loadAd() of type " + adType);
        BucketGlobals.logVerbose(logTag, "Adview: " + adView);

        // Android refuses to add a view that already has a parent, so detaching first lets showAd
        // run a second time. A null adView or a view with no parent throws here and the exception
        // is dropped.
        try {
            ((ViewGroup) adView.getParent()).removeView(adView);
        } catch (Exception e) {
            // ignored, the ad view may not be attached yet
        }

        try {
            if (adView != null) {
                // The banner spans the full width of the content area and takes only the height it
                // needs.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );
                contentArea.addView(adView, params);
                // The root layout turns visible only after the ad is attached.
                rootLayout.setVisibility(View.VISIBLE);
            } else {
                close(true);
            }
        } catch (Exception ex) {
            // Any failure while attaching ends in the same close(true) as a missing ad.
            ex.printStackTrace();
            close(true);
        }
    }
}
