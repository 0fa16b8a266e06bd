/*
 * Shows an ad image as one page of the lock-screen pager and, when asked, streams the ad's video
 * over it in a VideoView. onCreateView wires the views and the tap handling, and onResume loads
 * the image and syncs the clock colour. onDismiss checks for Wi-Fi before startVideo, while
 * onScreenShown calls startVideo directly; playVideo then registers three callbacks. The prepared
 * callback reveals and starts the video, the completion callback reports the view to the server
 * and shows replay controls, and the error callback restores the image. onLoad (also run from
 * onPause) and onStop return to the image state, sharing viewState, videoStarted, mediaPlayer,
 * fullscreen and the saved layout params.
 */
package com.evdanex.skinny.popup;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.BucketWebDataTask;
import com.evdanex.skinny.R;
import com.evdanex.skinny.ContentModeSource;
import com.evdanex.skinny.OkCancelDialog;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.StatusPrefs;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.ConnectivityChecker;
import com.evdanex.skinny.ScreenStateListener;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The pager reads getMode and calls onLoad, onDismiss and onScreenShown through the two
 * interfaces; most methods cast the host activity to BucketLockScreen.
 */
public class VideoAdFragment extends Fragment implements ContentModeSource, ScreenStateListener {
    /**
     * These three preference wrappers and context are created in onCreateView; adTracker is
     * created again in onResume.
     */
    RegistrationPrefs adTracker;
    UserPrefs adData;
    StatusPrefs impressionTracker;
    Context context;
    ViewGroup rootView;
    ImageView visitAdvertiserTop;
    ImageView visitAdvertiserCenter;
    ImageView reloadVideoCenter;
    RelativeLayout reloadVisitLayout;

    private String tag = VideoAdFragment.class.getName();
    private ImageView adImage;
    /**
     * Shown by startVideo and dismissed by whichever of the prepared or error callbacks runs
     * first.
     */
    private ProgressDialog loadingDialog = null;
    /**
     * Stays null until the first video is prepared; applyFullscreen uses it to size the video
     * view.
     */
    private MediaPlayer mediaPlayer = null;
    private LinearLayout videoLayout, videoImageLayout;
    private VideoView videoView;
    private View videoTop, videoBottom;
    /**
     * Set true only once onPrepared has started playback, and set false again by onLoad.
     */
    private boolean videoStarted = false;
    /**
     * Stays VIEW_AD_PRE while the image is shown and becomes VIEW_AD_CONTENT once startVideo
     * begins; setMenuVisibility, onResume and onLoad set it back.
     */
    private ContentMode viewState = ContentMode.VIEW_AD_PRE;
    /**
     * Remembered so that onPrepared reapplies the last requested mode to a newly prepared video.
     */
    private boolean fullscreen = false;
    /**
     * Hold the top and bottom block sizes from before entering fullscreen; both are null until
     * fullscreen has been entered once.
     */
    private ViewGroup.LayoutParams savedTopLayoutParams,savedBottomLayoutParams;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = (ViewGroup)inflater.inflate(R.layout.video_ad_image_fragment, container, false);

        //Content
        adImage = (ImageView) rootView.findViewById(R.id.ad_image);
        videoLayout = (LinearLayout) rootView.findViewById(R.id.videoLayout);
        videoImageLayout = (LinearLayout) rootView.findViewById(R.id.videoImageLayout);
        videoView = (VideoView) rootView.findViewById(R.id.video);
        videoTop = rootView.findViewById(R.id.videoTop);
        videoBottom = rootView.findViewById(R.id.videoBottom);

        adTracker = new RegistrationPrefs(getActivity());
        adData = new UserPrefs(getActivity());
        impressionTracker = new StatusPrefs(getActivity());
        context = getActivity();

        // Buttons
        visitAdvertiserTop = (ImageView) rootView.findViewById(R.id.visitAdvertiserTopRight);
        visitAdvertiserCenter = (ImageView) rootView.findViewById(R.id.visitAdvertiserCenter);
        reloadVideoCenter = (ImageView) rootView.findViewById(R.id.reloadVideoCenter);
        reloadVisitLayout = (RelativeLayout) rootView.findViewById(R.id.rlVideoReloadVisit);

        // Shared by both visit-advertiser buttons; it does nothing when detached or hosted by
        // another activity.
        View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BucketGlobals.logVerbose(tag, "click visit advertiser");
                if(getActivity() != null) {
                    if(getActivity() instanceof BucketLockScreen)
                        ((BucketLockScreen) getActivity()).notifyCurrentPage();
                }
            }
        };

        // Replays from the start and undoes the completion listener's changes: the top visit
        // button returns and the replay panel is hidden.
        View.OnClickListener reload = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if(videoView != null) {
                    visitAdvertiserTop.setVisibility(View.VISIBLE);
                    reloadVisitLayout.setVisibility(View.INVISIBLE);
                    try {
                        videoView.seekTo(0);
                        videoView.start();
                    } catch(Exception ex) {
                        BucketGlobals.logVerbose(tag,"Error when starting video.");
                    }
                }
            }
        };


        // Setting any click listener makes the layout clickable, so taps on its empty area are
        // consumed here instead of reaching views behind it.
        reloadVisitLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        //Button actions
        visitAdvertiserTop.setOnClickListener(clickListener);
        visitAdvertiserCenter.setOnClickListener(clickListener);
        reloadVideoCenter.setOnClickListener(reload);
        // end buttons

        final GestureDetector gesture =
                new GestureDetector(getActivity(),
                        new GestureDetector.SimpleOnGestureListener() {

                            // Accepting ACTION_DOWN makes onTouch return true, so the click area
                            // keeps receiving the gesture; without it onSingleTapUp would never
                            // fire.
                            @Override
                            public boolean onDown(MotionEvent e) {
                                return true;
                            }

                            @Override
                            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                                   float velocityY) {
                                return super.onFling(e1, e2, velocityX, velocityY);
                            }
                            @Override
                            public boolean onSingleTapUp(MotionEvent event) {
                                // A single tap anywhere on the click area does the same as the
                                // visit-advertiser buttons.
                                if(getActivity() instanceof BucketLockScreen)
                                    ((BucketLockScreen)getActivity()).notifyCurrentPage();
                                return true;
                            }


                        });


        rootView.findViewById(R.id.clickArea).setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gesture.onTouchEvent(event);
            }
        });

        return rootView;
    }

    @Override
    public void setMenuVisibility(boolean isVisible) {
        super.setMenuVisibility(isVisible);
        // Only the page becoming visible resets the activity's source type, clock colour and page
        // dots; hiding does nothing beyond the superclass call.
        if(isVisible) {
            BucketGlobals.logVerbose(tag, tag+": setMenuVisibility()");
            BucketLockScreen activity = (BucketLockScreen) getActivity();
            if (activity != null) {
                activity.setContentSyndicationShowing(false);
                activity.setSourceType(BucketGlobals.ContentType.TYPE_AD_VIDEO);
                viewState = ContentMode.VIEW_AD_PRE;
                activity.updateClockColour(false, -1, tag+": setMenuVisibility");
                activity.refreshPageDots();
            }
        }
    }


    /**
     * Must run while attached, as getActivity is used unchecked. The image file lives in the app's
     * private files under the name stored as its MD5 sum; an empty sum leaves the file null, so no
     * image is set but the activity views are still shown.
     */
    public void loadAdImage() {
        File adImageFile = null;
        String adImageFileName="";
        String adTimeColour = "";

        if(adData.getAdImageDownloadMd5sum().length() > 0) {
            adImageFile = context.getFileStreamPath(adData.getAdImageDownloadMd5sum());
            adImageFileName = adData.getAdImageDownloadMd5sum();
            adTimeColour = adData.getAdTimeColour();
        }

        DisplayMetrics displaymetrics  = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;
        BucketGlobals.logVerbose(tag, "screenWidth: "+String.valueOf(screenWidth));
        BucketGlobals.logVerbose(tag, "screenHeight: "+String.valueOf(screenHeight));

        if ((adImageFile != null) && adImageFile.exists() && (adImage != null)) {
            BucketGlobals.logVerbose(tag, "attempt to load image");
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The source image is assumed to be 720x1280; on a 1080x1920 screen this gives 1,
                // so it decodes at full size.
                options.inSampleSize = calculateSampleSize(720, 1280, screenWidth, screenHeight);
                BucketGlobals.logVerbose(tag, "# inSampleSize: "+String.valueOf(options.inSampleSize));
                Bitmap img = BitmapFactory.decodeFile(adImageFile.toString(), options);
                // Clearing first drops the old bitmap from the view before the new one is set.
                adImage.setImageBitmap(null);
                adImage.setImageBitmap(img);
                // Filename and time colour are recorded only after a successful decode, so
                // onResume's colour check reflects the image actually shown.
                impressionTracker.setDisplayFilename(adImageFileName);
                impressionTracker.setCurrentTimeColour(adTimeColour);
            } catch(Exception ex) {
                BucketGlobals.writeBucketLog("** Failed to load ad image");
            }

        }

        BucketLockScreen activity = (BucketLockScreen) getActivity();
        activity.showViews();
        // Passes the screen width in pixels as the pager's fake drag offset.
        activity.setFakeDragOffset(screenWidth);

    }

    /**
     * Returns a power-of-two divisor for BitmapFactory. For 720x1280 on 240x320 the halves are
     * 360x640; 640>320 and 360>240 give 2, then 320>320 fails, so 2 is returned.
     */
    private int calculateSampleSize(int imgWidth, int imgHeight, int screenWidth, int screenHeight) {
        int inSampleSize = 1;
        if ((imgHeight > screenHeight) || (imgWidth > screenWidth)) {
            final int halfHeight = imgHeight / 2;
            final int halfWidth = imgWidth / 2;
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > screenHeight)
                    && ((halfWidth / inSampleSize) > screenWidth)) {
                inSampleSize *= 2;
            }
        }
        // Special case for low-res screens
        if(isLowResolution(inSampleSize, screenWidth, screenHeight))
            inSampleSize = 2;
        return inSampleSize;
    }

    @Override
    public void onPause() {
        super.onPause();
        BucketLockScreen activity = (BucketLockScreen) getActivity();
        if(activity != null) {
            // A pager update is requested only while the ad video is the active source and an ad
            // is recorded as showing.
            if ((activity.getSourceType() == BucketGlobals.ContentType.TYPE_AD_VIDEO) &&
                    (impressionTracker.isCurrentlyShowingAnAd())) {
                activity.checkIfPagerNeedsUpdate();
            }
        }
        // Leaving the page always resets to the image state and stops any playing video.
        onLoad();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on every resume, so a newly downloaded ad image replaces the previous one.
        loadAdImage();
        BucketLockScreen activity = (BucketLockScreen) getActivity();
        adTracker = new RegistrationPrefs(activity);
        if(activity != null) {
            // loadAdImage above has just stored the current ad's time colour, so this compares
            // that value with the activity's clock colour.
            boolean newTimeColour = activity.getSourceType() == BucketGlobals.ContentType.TYPE_AD_VIDEO && !activity.getClockColorHex().equals(impressionTracker.getCurrentTimeColour());
            // The colour is reset on the first pager page or when the stored ad colour differs,
            // but never during a pager scroll.
            if ((activity.getCurrentItem() == 0) || newTimeColour) {
                if(!activity.isPagerScrolling()) {
                    viewState = ContentMode.VIEW_AD_PRE;
                    activity.updateClockColour(false, -1, tag+": setMenuVisibility");
                    activity.setSourceType(BucketGlobals.ContentType.TYPE_AD_VIDEO);
                }
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the bitmap reference together with the view hierarchy so it is not held by a
        // detached ImageView.
        if(adImage != null)
            adImage.setImageBitmap(null);
    }

    private boolean isLowResolution(int inSampleSize, int screenWidth, int screenHeight) {
        // True only when no downsampling was chosen and either side is small; for example 540x960
        // qualifies, 720x1280 does not.
        return inSampleSize == 1 && (screenWidth <= 540 || screenHeight <= 960);
    }

    @Override
    public ContentMode getMode() {
        return viewState;
    }

    @Override
    public void onLoad() {
        // Nothing is reset before the view exists or while detached; the video stops only when the
        // activity's current fragment is a VideoAdFragment.
        if(rootView != null && getActivity() != null) {
            adImage.setVisibility(View.VISIBLE);
            reloadVisitLayout.setVisibility(View.INVISIBLE);
            videoImageLayout.setVisibility(View.VISIBLE);
            videoLayout.setVisibility(View.INVISIBLE);
            viewState = ContentMode.VIEW_AD_PRE;
            /*
             Only when this fragment is the active popup
             */
            if(getActivity() != null && getActivity() instanceof BucketLockScreen && (((BucketLockScreen) getActivity()).getCurrentFragment()) instanceof VideoAdFragment) {
                ((BucketLockScreen)getActivity()).updateClockColour(false, BucketGlobals.ContentType.TYPE_AD_VIDEO.getBackgroundColour(), tag);
                try {
                    if (videoView != null) {
                        videoView.setVisibility(View.INVISIBLE);
                        // After pause and rewind, stopPlayback releases the player, so playVideo
                        // must set the URI again before the next play.
                        videoView.pause();
                        videoView.seekTo(0);
                        videoView.stopPlayback();
                    }
                } catch (Exception ex) {
                    BucketGlobals.logVerbose(tag, "Error when stopping video playback.");
                }
                videoStarted = false;
                // Locked back to portrait here; onPrepared unlocks rotation to the sensor during
                // playback.
                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

    @Override
    public void onDismiss() {
        // Streaming starts straight away only on Wi-Fi; otherwise an OkCancelDialog is shown and
        // given this fragment.
        ConnectivityChecker connectivityChecker = new ConnectivityChecker(getActivity());
        boolean isConnectedToWifi =  connectivityChecker.isWifi();
        if(!isConnectedToWifi) {
            BucketGlobals.logVerbose(tag, "Not connected to Wifi.");
            OkCancelDialog alert = new OkCancelDialog(getActivity(), this, false);
            alert.setTitleText(getActivity().getString(R.string.wifi_info_video_title));
            alert.show();
        } else {
            BucketGlobals.logVerbose(tag, "Connected to Wifi.");
            startVideo();
        }
    }

    @Override
    public void onScreenShown() { startVideo(); }

    @Override
    public void onScreenHidden() { /*not used*/ }

    private void startVideo() {
        try {
            // An empty URL, or any exception during setup, ends in the same unavailable toast.
            if ( ! "".equals(adData.getAdVideoUrl())) {
                // A cancelable, non-indeterminate progress dialog with an empty title.
                loadingDialog = ProgressDialog.show(getActivity(), "", "Loading video...", false, true);
                videoView.setVisibility(View.VISIBLE);
                viewState = ContentMode.VIEW_AD_CONTENT;
                ((BucketLockScreen)getActivity()).setVideoAdShowing(true);
                BucketLockScreen bucketLockScreen = (BucketLockScreen)getActivity();
                bucketLockScreen.registerVideoSwipe();
                // Re-attaches the same forwarding behaviour as the listener set in onCreateView.
                View.OnClickListener clickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(getActivity() != null && getActivity() instanceof BucketLockScreen)
                            ((BucketLockScreen)getActivity()).notifyCurrentPage();
                    }
                };
                visitAdvertiserTop.setVisibility(View.VISIBLE);
                visitAdvertiserTop.setOnClickListener(clickListener);
                visitAdvertiserCenter.setOnClickListener(clickListener);
                playVideo(adData.getAdVideoUrl());
            } else {
                BucketGlobals.showToast(getActivity(), "Video is currently not available. We apologise for the inconvenience", 1);
            }
        } catch(Exception ex) {
            BucketGlobals.showToast(getActivity(), "Video is currently not available. We apologise for the inconvenience", 1);
        }
    }

    @SuppressWarnings("deprecation")
    private void playVideo(String videoUrl) {
        try {
            // Sets a translucent pixel format on the activity window before the video surface is
            // created.
            getActivity().getWindow().setFormat(PixelFormat.TRANSLUCENT);
            MediaController mediaController = new MediaController(getActivity());
            mediaController.setAnchorView(videoView);
            // Anchoring the controller to the video view positions its playback controls relative
            // to it.
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(Uri.parse(videoUrl));
            videoView.requestFocus();
            // The order matters: the player is captured before setFullscreen, which needs its
            // video dimensions to size the view.
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                public void onPrepared(MediaPlayer mediaPlayer) {
                    VideoAdFragment.this.mediaPlayer = mediaPlayer;
                    // close the progress bar and play the video
                    if (loadingDialog != null) loadingDialog.dismiss();

                    // Reapplies the stored mode and, now that mediaPlayer is set, fits the view to
                    // the video's aspect ratio.
                    setFullscreen(fullscreen);

                    mediaPlayer.setVolume(1f, 1f);
                    // Swaps the image layouts for the video layout, the reverse of onLoad.
                    adImage.setVisibility(View.INVISIBLE);
                    videoImageLayout.setVisibility(View.INVISIBLE);
                    videoLayout.setVisibility(View.VISIBLE);
                    try {
                        videoView.seekTo(0);
                        videoView.start();
                    } catch(Exception ex) {
                        BucketGlobals.logVerbose(tag, "Error while starting video.");
                    }
                    videoStarted = true;
                    if(getActivity() != null) {
                        // Allows rotation while the video plays; onLoad restores portrait.
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        if(getActivity() instanceof BucketLockScreen) {
                            BucketLockScreen bucketLockScreen = (BucketLockScreen) getActivity();
                            bucketLockScreen.updateClockColour(true, BucketGlobals.ContentType.TYPE_AD_VIDEO.getBackgroundColour(), tag);
                        }
                    }
                }
            });

            videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    if (loadingDialog != null) loadingDialog.dismiss();
                    // Returning true marks the error as handled, so VideoView skips its own error
                    // dialog and does not fall through to the completion listener; a failed video
                    // is therefore never reported as watched.
                    // Stopped through the view, which releases its player and drops it, so the
                    // next play opens a new one.
                    videoView.stopPlayback();
                    BucketGlobals.logVerbose(tag, "What: " + what + "; Extra: " + extra);
                    if(videoView != null) {
                        try {
                            videoView.setVisibility(View.INVISIBLE);
                        } catch(Exception ex) {
                            BucketGlobals.logVerbose(tag,"Error while setting video to invisible.");
                        }
                        videoImageLayout.setVisibility(View.INVISIBLE);
                        videoLayout.setVisibility(View.INVISIBLE);
                    }
                    if(adImage != null)
                        adImage.setVisibility(View.VISIBLE);
                    if(getActivity() != null) {
                        if(getActivity() instanceof BucketLockScreen) {
                            BucketLockScreen bucketLockScreen = (BucketLockScreen) getActivity();
                            bucketLockScreen.updateClockColour(false, BucketGlobals.ContentType.TYPE_AD_VIDEO.getBackgroundColour(), tag);
                        }
                        BucketGlobals.showToast(getActivity(), "The video can currently not be loaded. We apologize for the inconvenience.", 1);
                    }
                    return true;
                }
            });
            // Runs only after a clean finish: the completion is reported, and the replay and visit
            // panel replaces the top visit button.
            videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    reportVideoCompleted();
                    visitAdvertiserTop.setVisibility(View.INVISIBLE);
                    reloadVisitLayout.setVisibility(View.VISIBLE);
                }
            });
        } catch (Exception e) {
            BucketGlobals.logVerbose(tag,"Error while playing video: "+e.getLocalizedMessage());
            BucketGlobals.logError(e);
            BucketGlobals.showToast(getActivity(),"Error in video player. We apologise for the inconvenience.", 1);
        }
    }

    /**
     * Builds the tracker URL from stored server, port, mobile, identifier and ad id, URL-encoding
     * only the identifier. A MalformedURLException is logged and url stays null for the task.
     */
    private void reportVideoCompleted() {
        BucketGlobals.logVerbose(tag, "video completed");
        URL url = null;
        try {
            url = new URL("https://" + adData.getServerDomainAddress() + ":" + adData.getServerPort() + "/BucketServer/VideoCompletionTracker"
                    +"?mobile="+adData.getMobile()
                    +"&hash="+BucketGlobals.urlEncode(adData.getUniqueIdentifier())
                    +"&adId="+adData.getAdId()
            );
        } catch (MalformedURLException e1) {
            BucketGlobals.logError(e1);
        }
        // Report the completion in the background
        BucketWebDataTask task = new BucketWebDataTask(getActivity());
        // The request runs on a BucketWebDataTask, so this method returns without waiting for the
        // server.
        task.execute(url);
        BucketGlobals.logVerbose(tag, "send off to register user completed to watch");
    }

    // -1 means no video playing
    public int getVideoPosition() {
        // Stays -1 unless the view is currently playing, so a paused video also reports -1.
        int result = -1;
        try {
            if(videoView != null && videoView.isPlaying()) {
                result = videoView.getCurrentPosition();
            }
        } catch(Exception ex) {
            BucketGlobals.logVerbose(tag, "Error when getting video position.");
        }
        return result;
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            if(videoView != null) {
                // Releases the player when the fragment leaves the screen.
                videoView.stopPlayback();
            }
        } catch(Exception ex) {
            BucketGlobals.logVerbose(tag, "Error when stopping video playback.");
        }
        // Leaves fullscreen without resizing, since the player was just stopped and its dimensions
        // are no longer needed.
        applyFullscreen(false, true);
    }

    public void setFullscreen(boolean isFullscreen) {
        applyFullscreen(isFullscreen, false);
    }

    /**
     * Toggles the window fullscreen flag and collapses or restores the black blocks above and
     * below the video. Unless keepDimensions is set, it then refits the view to the prepared
     * video; any failure shows an error toast.
     */
    private void applyFullscreen(boolean isFullscreen, boolean keepDimensions) {
        fullscreen = isFullscreen;

        try {
            if(getActivity() != null) {
                if (fullscreen) {
                    getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    // Hide the bottom and top black blocks
                    savedTopLayoutParams = videoTop.getLayoutParams();
                    savedBottomLayoutParams = videoBottom.getLayoutParams();
                    // Zero-by-zero params collapse both blocks so the video area takes the whole
                    // height.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, 0);
                    videoTop.setLayoutParams(layoutParams);
                    videoBottom.setLayoutParams(layoutParams);
                } else {
                    getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

                    // Display the bottom and top black blocks
                    if (savedTopLayoutParams != null) videoTop.setLayoutParams(savedTopLayoutParams);
                    if (savedBottomLayoutParams != null) videoBottom.setLayoutParams(savedBottomLayoutParams);
                }
            }
            // Skipped before the first preparation, when mediaPlayer is still null.
            if(!keepDimensions && mediaPlayer != null)
                fitVideoToScreen(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
        } catch(Exception ex) {
            if(getActivity() != null)
                BucketGlobals.showToast(getActivity(), "An error occurred while loading the video. We apologize for the inconvenience.",1);
        }
    }

    @SuppressWarnings("SuspiciousNameCombination")
    private void fitVideoToScreen(int videoWidth, int videoHeight) {
        if(getActivity() != null) {
            Activity activity = getActivity();
            float videoProportion = (float) videoWidth / videoHeight;

            Point size = new Point();
            activity.getWindowManager().getDefaultDisplay().getSize(size);
            int screenWidth = size.x;
            int screenHeight = size.y;
            float screenProportion = (float) screenWidth / screenHeight;

            // Looks the video up through the activity's whole view tree rather than rootView, so
            // it finds the first view there with that id.
            android.view.ViewGroup.LayoutParams lp = activity.findViewById(R.id.video).getLayoutParams();

            if (videoProportion > screenProportion) {
                lp.width = screenWidth;
                lp.height = (int) ((float) screenWidth / videoProportion);
            } else {
                lp.width = (int) (videoProportion * (float) screenHeight);
                lp.height = screenHeight;
            }

            activity.findViewById(R.id.video).setLayoutParams(lp);
        }
    }

    /**
     * Lets the activity ask whether playback has actually started, not merely been requested by
     * startVideo.
     */
    public boolean isVideoStarted() {
        return videoStarted;
    }
}
