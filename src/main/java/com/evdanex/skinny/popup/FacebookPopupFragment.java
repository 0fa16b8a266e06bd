package com.evdanex.skinny.popup;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.core.ImageFileHelper;
import com.evdanex.skinny.core.LockScreenController;

/**
 * This fragment class will show the Facebook Ad on a fullscreen popup dialog.
 */
public class FacebookPopupFragment extends LockScreenFragment {

    private final String logTag = FacebookPopupFragment.class.getName();

    ImageView facebookImage;
    TextView titleText;
    TextView swipeLeftText;
    TextView sponsoredText;
    TextView subtitleText;
    RelativeLayout adDetailsLayout;
    RelativeLayout contentArea;

    /**
     * Stays null unless initialize received a NativeAd; loadFacebookImage then leaves the image and texts
     * unset.
     */
    private NativeAd nativeAd = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.facebook_full_screen_popup, container, false);

        facebookImage = (ImageView) rootView.findViewById(R.id.facebook_image);
        swipeLeftText = (TextView) rootView.findViewById(R.id.fragment_swipe_left_text);
        titleText = (TextView) rootView.findViewById(R.id.txtContentTitle);
        sponsoredText = (TextView) rootView.findViewById(R.id.txtContentSponsored);
        subtitleText = (TextView) rootView.findViewById(R.id.txtContentSubTitle);
        adDetailsLayout = (RelativeLayout) rootView.findViewById(R.id.rlFbAdDetails);
        contentArea = (RelativeLayout) rootView.findViewById(R.id.rlContentArea);

        setupViews(rootView, Color.BLACK);

        // add touch listeners so that the user may click on the content when the layout is visible
        rootView.findViewById(R.id.rlAdContentTop).setOnTouchListener(contentTouchListener);
        rootView.findViewById(R.id.rlAdContentBottom).setOnTouchListener(contentTouchListener);
        rootView.findViewById(R.id.rlAdContentSeparator).setOnTouchListener(contentTouchListener);
        rootView.findViewById(R.id.rlSwipeArea).setOnTouchListener(contentTouchListener);
        contentArea.setOnTouchListener(contentTouchListener);

        // when the circle image has finished updating (after the measure / layout process) we can do stuff with the dimensions and position
        circleImage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                resetCircle();
                showAd();

                // Removing the listener limits the circle reset and ad filling to the first layout
                // pass. removeOnGlobalLayoutListener exists only from Jelly Bean on; older
                // platforms have just removeGlobalOnLayoutListener.
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    circleImage.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    circleImage.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }

        });

        // The controller is set in initialize. If that has not run yet, this fragment is not added
        // as its listener.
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

        // Any other ad object leaves nativeAd null.
        if (popupCache.ad != null && popupCache.ad instanceof NativeAd) {
            BucketGlobals.logVerbose(logTag, "set facebook ad");
            this.nativeAd = (NativeAd) popupCache.ad;
        }
        userSettings = new RegistrationPrefs(lockScreen);
    }

    /**
     * loadFacebookImage fills the image and texts before the root layout turns visible, so the content is
     * set before it appears.
     */
    public void showAd() {
        BucketGlobals.logVerbose(logTag, "loadAd() of type " + adType);
        loadFacebookImage();
        rootLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the Facebook Ad image from internal storage to display it in the facebookImage ImageView. It moves the details of the ad
     * (title and subtitle) to the bottom of the image.
     */
    private void loadFacebookImage() {
        BucketGlobals.logVerbose(logTag, "loadFacebookImage()");

        if (nativeAd == null || facebookImage == null) {
            BucketGlobals.logVerbose(logTag, "native ad or facebook_image ImageView is null");
            return;
        }

        // Hands the image to the Facebook SDK for impression and click handling.
        nativeAd.registerViewForInteraction(facebookImage);

        facebookImage.setClickable(false);

        // Titles longer than 27 characters always become their first 27 characters plus "...", see
        // truncateText.
        titleText.setText(truncateText(nativeAd.getAdTitle(), 25, 27));
        subtitleText.setText(truncateText(nativeAd.getAdBody(), 72, 150));

        ImageFileHelper file = new ImageFileHelper(lockScreen);
        Bitmap infoBitmap = file.loadBitmap(BucketGlobals.AdNetwork.FACEBOOK.getAdKey(), BucketGlobals.AdNetwork.FACEBOOK.getImageKey());

        if (infoBitmap != null) {
            float width = infoBitmap.getWidth();
            float height = infoBitmap.getHeight();
            facebookImage.setImageBitmap(infoBitmap);

            // A zero areaWidth or bitmap dimension would give a zero or infinite scale, so the
            // details keep their margin then. Example: areaWidth 1080 and a 540 x 300 bitmap give
            // scale 2.0 and a top margin of 600. The details then start at the image's height when
            // it is drawn at full area width.
            if (areaWidth != 0 &&
                    0 != width &&
                    0 != height) {
                float scaleFactor = areaWidth / width;
                float scaledHeight = height * scaleFactor;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adDetailsLayout.getLayoutParams();
                params.setMargins(0, (int) scaledHeight, 0, 0);
                adDetailsLayout.setLayoutParams(params);
                BucketGlobals.logVerbose(logTag, "Updated the layout.");
            }

            BucketGlobals.logVerbose(logTag, "Loaded image in facebook image container. ");
        } else {
            BucketGlobals.logVerbose(logTag, "Bitmap of facebook ad could not be loaded from the filesystem.");
        }
    }

    /**
     * Change the text into a shorter one and adds "..." at the end.
     *
     * @param text The original string.
     * @return The text truncated
     */
    private String truncateText(String text, int min, int max) {
        // Null becomes "" and text no longer than max is returned unchanged. Longer text is cut to
        // max characters. The last space at or after index min decides the end, and "..." is
        // always appended.
        if (null == text) {
            text = "";
        } else if (text.length() > min &&
                text.length() > max) {
            // cut the text at max so that the last space is searched between min and max
            text = text.length() < max ? text : text.substring(0, max);

            // -1 means no space was found between min and max
            int lastSpacePos = text.substring(min).lastIndexOf(' ');

            if (-1 == lastSpacePos) {
                text = text.substring(0, max).concat("...");
            } else if (lastSpacePos > max - min - 4) {
                text = text.substring(0, max).concat("...");
            } else {
                // Example with min 72 and max 150: the last space at index 100 gives lastSpacePos
                // 28, which is within 74. The result is the first 100 characters plus "...".
                text = text.substring(0, lastSpacePos + min).concat("...");
            }
        }

        return text;
    }

    @Override
    public View getContentView() {
        return facebookImage;
    }
}
