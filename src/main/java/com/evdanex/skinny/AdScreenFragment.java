/*
 * Shows one lock screen pager page: a full-screen background that is either the downloaded ad
 * image or the bundled setup image, plus a click area whose taps are passed to the hosting
 * BucketLockScreen. onCreateView builds the views and preference helpers that every later method
 * reads, so it has to run before onResume, loadBackgroundImage or setMenuVisibility with visible
 * true. onResume and setMenuVisibility both choose viewMode from whether the setup screen is
 * showing, and they set the activity's clock colour to match. getMode reports that mode through
 * ContentModeSource. loadBackgroundImage decodes the image at a scale from computeSampleSize and
 * stores the chosen time colour in StatusPrefs, which onResume then compares against the clock
 * colour.
 */
package com.evdanex.skinny;

import static com.evdanex.skinny.BucketGlobals.logError;
import static com.evdanex.skinny.BucketGlobals.logVerbose;
import static com.evdanex.skinny.BucketGlobals.writeBucketLog;

import android.app.Fragment;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdanex.skinny.debug.TestSettings;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Lock screen page that shows the ad image, or the setup image when no ad image is available.
 */
public class AdScreenFragment extends Fragment implements ContentModeSource {

    ViewGroup rootView;
    RegistrationPrefs setupState;
    UserPrefs prefs;
    StatusPrefs adConfig;
    TestSettings testSettings;
    Context context;
    ImageView backgroundView;
    private String tag = AdScreenFragment.class.getName();
    /**
     * Starts as VIEW_CONTENT. Only setMenuVisibility and onResume change it, and getMode returns
     * it.
     */
    private ContentMode viewMode = ContentMode.VIEW_CONTENT;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_ad_screen, container, false);
        backgroundView = (ImageView) rootView.findViewById(R.id.fragment_ad_screen_background);
        setupState = new RegistrationPrefs(getActivity());
        prefs = new UserPrefs(getActivity());
        adConfig = new StatusPrefs(getActivity());
        testSettings = new TestSettings(getActivity());
        context = getActivity();

        // Taps on the click area reach the activity only through this detector. A single tap asks
        // BucketLockScreen to act on the current page, and flings fall through to the default
        // handling.
        final GestureDetector gestureDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) {
                return true;    // also handle down event so the event callback is passed below
            }

            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                return super.onFling(e1, e2, velocityX, velocityY);
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // The cast is guarded, so under any other host activity a tap does nothing, though
                // it is still consumed.
                if (getActivity() instanceof BucketLockScreen) {
                    ((BucketLockScreen) getActivity()).notifyCurrentPage();
                }
                return true;
            }
        });

        View clickAreaView = rootView.findViewById(R.id.clickArea);
        clickAreaView.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });

        // In a debug build with test mode on, any touch on the background turns test mode off and
        // is consumed. The check runs once here, so the listener stays on this view after test
        // mode has been switched off.
        if (isTestModeOn()) {
            backgroundView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    testSettings.setTestModeEnabled(false);
                    return true;    // consume the event
                }
            });
        }
        return rootView;
    }

    private boolean isTestModeOn() {
        // Test mode counts only when the global debug flag is also set.
        return BucketGlobals.debugEnabled && testSettings.isTestModeEnabled();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the image drops the view's reference to the decoded bitmap as the view
        // hierarchy is torn down.
        ImageView currentImageView = (ImageView) rootView.findViewById(R.id.fragment_ad_screen_background);
        currentImageView.setImageBitmap(null);
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        // Only when the page is made visible does it mark the activity as showing premium-ad
        // content and pick a clock colour. On the setup screen it forces black and VIEW_CONTENT.
        // Otherwise it passes false and -1, so no colour is forced, and uses VIEW_AD_CONTENT. It
        // reads setupState, which onCreateView creates.
        super.setMenuVisibility(visible);
        if (visible) {
            logVerbose(tag, "AdscreenFragment: setMenuVisibility()");
            BucketLockScreen activity = (BucketLockScreen) getActivity();
            if (activity != null) {
                activity.setContentSyndicationShowing(false);
                activity.setSourceType(BucketGlobals.ContentType.TYPE_AD_PREMIUM);
                if (!setupState.isSetupScreenShowing()) {
                    viewMode = ContentMode.VIEW_AD_CONTENT;
                    activity.updateClockColour(false, -1, tag +": setMenuVisibility" );
                } else {
                    viewMode = ContentMode.VIEW_CONTENT;
                    activity.updateClockColour(true, Color.BLACK, tag + ": setMenuVisibility - setup screen");
                }
                activity.refreshPageDots();
            }
        }
    }

    /**
     * Loads the stored ad image and its time colour, or the setup image when the ad image is
     * missing or the setup screen is showing.
     */
    public void loadBackgroundImage() {

        // An empty MD5 sum in UserPrefs means no ad image is stored, so imageFile stays null and
        // the setup image is used. Otherwise the sum is the file name in app-private storage,
        // resolved through getFileStreamPath.
        File imageFile = null;
        ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.fragment_ad_screen_background);
        String timeColour = "";
        boolean imageIsWallpaper = false;

        if (prefs.getAdImageDownloadMd5sum().length() != 0) {
            imageFile = context.getFileStreamPath(prefs.getAdImageDownloadMd5sum());
            timeColour = prefs.getAdTimeColour();
            imageIsWallpaper = prefs.isImageWallpaper();
        }

        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int screenHeight = metrics.heightPixels;
        int screenWidth = metrics.widthPixels;

        logVerbose(tag, "screenWidth: " + String.valueOf(screenWidth));
        logVerbose(tag, "screenHeight: " + String.valueOf(screenHeight));

        // The ad image is used only when its file exists and the setup screen is not showing. A
        // null file counts as missing.
        if ((imageFile != null ? imageFile.exists() : false)
                && !setupState.isSetupScreenShowing()) {

            logVerbose(tag, "attempt to load image");
            try {


                BitmapFactory.Options options = new BitmapFactory.Options();
                // The scale is worked out for a fixed 720 by 1280 source size, not the file's real
                // size, so every ad image gets the same factor on a given screen.
                options.inSampleSize = computeSampleSize(720, 1280, screenWidth, screenHeight);
                logVerbose(tag, "# inSampleSize: " + String.valueOf(options.inSampleSize));
                Bitmap bm = BitmapFactory.decodeFile(imageFile.toString(), options);
                backgroundImage.setImageBitmap(null);
                backgroundImage.setImageBitmap(bm);
                // The time colour and wallpaper flag are stored only when the decode raises no
                // exception. After a failure the catch logs, and the earlier values stay.
                adConfig.setCurrentTimeColour(timeColour);
                prefs.setImageIsWallpaper(imageIsWallpaper);
            } catch (Exception e) {
                writeBucketLog("** Failed to load ad image");
            }
        } else {
            logVerbose(tag, "attempt to load setup image");
            // fall back to the setup background
            try {
                // Besides showing the image, this records setup.jpg as the displayed file and
                // "000000" as the time colour in StatusPrefs.
                loadSetupImage();
            } catch (Exception e) {
                writeBucketLog("** Failed to load setup image");
            }
        }

        // Runs on both paths, even after a failed load. getActivity is cast without a null check,
        // so this method needs the fragment to be attached.
        BucketLockScreen activity = (BucketLockScreen) getActivity();
        activity.showViews();

        activity.setFakeDragOffset(screenWidth);

    }

    /**
     * Returns a power of two for BitmapFactory.Options.inSampleSize. It doubles while half the
     * image size, divided by the current value, is still larger than the screen in both
     * directions. A result of 1 is then forced to 2 when the screen width is at most 540 or the
     * height at most 960. With the 720 by 1280 size the callers pass, a 1080 by 1920 screen gives
     * 1. A 480 by 800 screen also gets 1 from the loop, because 640 is not over 800, and then 2
     * from the low-resolution rule. A 160 by 200 screen gives 4.
     */
    private int computeSampleSize(int imageWidth, int imageHeight,
                                  int screenWidth, int screenHeight) {

        int inSampleSize = 1;

        if (imageHeight > screenHeight || imageWidth > screenWidth) {

            final int halfHeight = imageHeight / 2;
            final int halfWidth = imageWidth / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > screenHeight
                    && (halfWidth / inSampleSize) > screenWidth) {
                inSampleSize *= 2;
            }
        }

        if (isLowResolution(inSampleSize, screenWidth, screenHeight)) {
            return 2;
        } else {
            return inSampleSize;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        //Check that the activity is still alive
        BucketLockScreen activity = (BucketLockScreen) getActivity();
        // The activity is asked to check its pager only when this page leaves while it is the
        // premium-ad source and StatusPrefs says an ad is showing.
        if (activity != null &&
                (activity.getSourceType() == BucketGlobals.ContentType.TYPE_AD_PREMIUM &&
                        adConfig.isCurrentlyShowingAnAd())
                ) {
            activity.checkIfPagerNeedsUpdate();
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The image is loaded first so that the time colour it stores in StatusPrefs is current
        // for the comparison below.
        loadBackgroundImage();

        //Check that the activity is still alive
        BucketLockScreen activity = (BucketLockScreen) getActivity();

        setupState = new RegistrationPrefs(activity);
        boolean timeColourWarrantsSwap = false;

        if (activity != null) {
            if (activity.getSourceType() == BucketGlobals.ContentType.TYPE_AD_PREMIUM) {
                // A clock colour different from the stored time colour forces the refresh below
                // even when this is not the first page. On page 0 the refresh happens either way.
                if (!activity.getClockColorHex().equals(adConfig.getCurrentTimeColour())) {
                    timeColourWarrantsSwap = true;
                }
            }

            if (activity.getCurrentItem() == 0 || timeColourWarrantsSwap) {

                // Don't change the screen state while the pager is scrolling
                if (!activity.isPagerScrolling()) {

                    if (!setupState.isSetupScreenShowing()) {
                        viewMode = ContentMode.VIEW_AD_CONTENT;
                        activity.updateClockColour(false, -1, tag +": Initial set");
                    } else {
                        viewMode = ContentMode.VIEW_CONTENT;
                        activity.updateClockColour(true, Color.BLACK, tag + ": Initial set - setup screen");
                    }
                    activity.setSourceType(BucketGlobals.ContentType.TYPE_AD_PREMIUM);
                }
            }
        }
    }

    /**
     * Decodes the bundled setup.jpg asset with the same sample-size rule as the ad image. Nothing
     * happens while the fragment is detached. If opening the asset fails, the error is only logged
     * and the rest of the method still runs.
     */
    private void loadSetupImage() {

        if (getActivity() != null) {

            // Get input stream
            AssetManager assetManager = getActivity().getAssets();
            ImageView backgroundImage = (ImageView) rootView.findViewById(R.id.fragment_ad_screen_background);

            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            int screenHeight = metrics.heightPixels;
            int screenWidth = metrics.widthPixels;

            InputStream iStream = null;

            try {

                iStream = assetManager.open("setup.jpg");

            } catch (IOException e) {
                logError(e);
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = computeSampleSize(720, 1280, screenWidth, screenHeight);
            logVerbose(tag, "# inSampleSize: " + String.valueOf(options.inSampleSize));
            Bitmap bitmap = BitmapFactory.decodeStream(iStream, null, options);
            // The stream is closed right after the decode, on success or failure, whenever it was
            // opened.
            if (iStream != null) {
                try {
                    iStream.close();
                } catch (IOException e) {
                    logError(e);
                }
            }

            backgroundImage.setImageBitmap(bitmap);

            adConfig.setDisplayFilename("setup.jpg");
            adConfig.setCurrentTimeColour("000000");
            writeBucketLog("ad image not found, loading setup image");
            logVerbose(tag, "ad image not found, loading setup image");

        }
    }

    private boolean isLowResolution(int current, int screenWidth, int screenHeight) {

        // Only an unscaled result of 1 can be overridden. Any larger sample size gives false here
        // and is kept.
        if (current == 1 && (screenWidth <= 540 || screenHeight <= 960)) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * @return a value indicating the current content mode
     */
    @Override
    public ContentMode getMode() {
        return viewMode;
    }

    @Override
    public void onLoad() {
        // Asks the host activity for portrait orientation. This is skipped while the fragment is
        // detached.
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDismiss() {

    }

}
