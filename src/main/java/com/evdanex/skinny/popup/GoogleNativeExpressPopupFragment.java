/*
 * Shows a Google NativeExpressAdView, taken from a CachedPopup, centered in a full-screen lock
 * screen popup set up with a black color. initialize must run first: it stores the controller,
 * lock screen, ad type and popup, and attaches an AdListener whose onAdLoaded calls showAd.
 * onCreateView inflates the layout, wires the content areas to the shared touch listener and calls
 * showAd after the circle image's first layout pass. showAd moves the ad view into the inner
 * container and reveals the root layout, or calls close(true) when there is no view or attaching
 * fails.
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
import com.google.android.gms.ads.NativeExpressAdView;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.core.LockScreenController;

public class GoogleNativeExpressPopupFragment extends LockScreenFragment {

    private final String logTag = GoogleNativeExpressPopupFragment.class.getName();

    /**
     * The native ad view shared with popupCache.ad; null when the cached ad has another type.
     */
    private NativeExpressAdView nativeAdView;
    CustomRelativeLayout contentArea;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.google_native_express_ad_full_screen_popup, container, false);
        // The cast requires rlContentArea to be a CustomRelativeLayout in this layout.
        contentArea = (CustomRelativeLayout) rootView.findViewById(R.id.rlContentArea);

        setupViews(rootView, Color.BLACK);

        // Every content area, including the swipe area, feeds the same touch listener.
        rootView.findViewById(R.id.rlAdContentTop).setOnTouchListener(contentTouchListener);
        rootView.findViewById(R.id.rlAdContentBottom).setOnTouchListener(contentTouchListener);
        rootView.findViewById(R.id.rlAdContentSeparator).setOnTouchListener(contentTouchListener);
        rootView.findViewById(R.id.rlSwipeArea).setOnTouchListener(contentTouchListener);
        contentArea.setOnTouchListener(contentTouchListener);

        // when the circle image has finished updating (after the measure / layout process) we can do stuff with the dimensions and position
        circleImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                // By now the circle image has its measured size and position, which resetCircle
                // needs.
                resetCircle();
                showAd();

                // Removing the listener after one run keeps later layout passes from calling
                // showAd again; the API 16 check selects the removal method that exists on the
                // device.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    circleImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    circleImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });

        // controller comes from initialize; if initialize has not run yet, the fragment stays
        // unregistered.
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
        // popupCache is stored before the listener is attached, because onAdLoaded reads
        // popupCache.ad.
        this.popupCache = popup;

        // Only a NativeExpressAdView is used. Otherwise nativeAdView stays null and
        // showAd dismisses the popup.
        if (popupCache.ad != null && popupCache.ad instanceof NativeExpressAdView) {
            BucketGlobals.logVerbose(logTag, "set google native ad");
            nativeAdView = (NativeExpressAdView) popupCache.ad;
            nativeAdView.setAdListener(new AdListener() {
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

                    // An ad that loads after the first layout pass is attached here, so
                    // showAd may run twice.
                    nativeAdView = (NativeExpressAdView) popupCache.ad;
                    showAd();
                }
            });
        }
        userSettings = new RegistrationPrefs(lockScreen);
    }

    public void showAd() {
        BucketGlobals.logVerbose(logTag, "loadAd() of type " + adType);

        // A view that still has a parent cannot be added again, so it is detached first; a null
        // view or missing parent throws here and is dropped.
        try {
            ((ViewGroup) nativeAdView.getParent()).removeView(nativeAdView);
        } catch (Exception e) {
            // ignored, the ad view may not be attached yet
        }

        try {
            if (nativeAdView != null) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                // With full width, centering in the parent mainly places the ad vertically in the
                // middle of the container.
                params.addRule(RelativeLayout.CENTER_IN_PARENT);

                // The ad goes into the inner view with id container, not into the content area
                // itself; if that view is missing, addView throws and the catch calls close(true).
                RelativeLayout container = (RelativeLayout) contentArea.findViewById(R.id.container);
                container.addView(nativeAdView, params);
                // The root layout becomes visible only after the ad view is in place.
                rootLayout.setVisibility(View.VISIBLE);
            } else {
                close(true);
            }
        } catch (Exception ex) {
            // Any error while attaching is printed and handled like a missing ad.
            ex.printStackTrace();
            close(true);
        }
    }
}
