/*
 * Hosts the met page of the lock screen pager. It shows a weather background image and places
 * either MetFragment or a welcome fragment in its inner frame. When the page is current, becomes
 * visible or resumes as the active source, it tells the host BucketLockScreen to show met content.
 * The background starts from the forecast word cached in MetPreferences. A BackgroundIconRunnable
 * then takes pages that MetFragment queued with setPendingPage and applies them, checking once a
 * second until the view is destroyed.
 */
package com.evdanex.skinny.content;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.ContentModeSource;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.StatusPrefs;

public class MetRootFragment extends Fragment implements ContentModeSource {

    MetPreferences metPrefs;
    RegistrationPrefs registrationPrefs;
    StatusPrefs statusPrefs;

    private boolean showWelcome = false;
    /**
     * VIEW_CONTENT until onCreateView picks the child; choosing MetFragment makes it
     * VIEW_CONTENT_URL.
     */
    private ContentMode mode = ContentMode.VIEW_CONTENT;
    /**
     * Created with the fragment; BackgroundIconRunnable posts itself to it.
     */
    private Handler handler = new Handler();

    ImageView backgroundView = null;
    private BackgroundIconRunnable iconRunnable;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.met_root_fragment, container, false);

        metPrefs = new MetPreferences(getActivity());
        statusPrefs = new StatusPrefs(getActivity());

        backgroundView = (ImageView) rootView.findViewById(R.id.fragment_met_background);
        // Clears any earlier bitmap before a resource is chosen below.
        backgroundView.setImageBitmap(null);

        // An exception while finding the tap target or setting its listener is only logged, so the
        // rest of the view is still built.
        try {
            // set the tap for more image onclick to reflect the lock screen object
            rootView.findViewById(R.id.tapForMoreImage).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BucketLockScreen lockScreen = (BucketLockScreen) getActivity();
                    if(lockScreen!=null)
                    {
                        lockScreen.notifyCurrentPage();
                    }

                }
            });
        } catch (Exception error) {
            BucketGlobals.logVerbose("CSMetRootFragment", "error when setting click listener on met view");
        }

        // A missing or "--" cached forecast word falls back to the showers_day drawable, while a
        // word whose icon resource is 0 leaves the image empty.
        if(metPrefs != null && metPrefs.getForecastWord() != null && !metPrefs.getForecastWord().equals("--")) {
            WeatherIcons icons = new WeatherIcons();
            int backgroundResource = icons.getIconForTime(metPrefs.getForecastWord());
            if (backgroundResource != 0) {
                backgroundView.setImageResource(backgroundResource);
            }
        }else{
            backgroundView.setImageResource(R.drawable.showers_day);
        }

        FragmentManager fm = getFragmentManager();

        FragmentTransaction ft = fm.beginTransaction();


        registrationPrefs = new RegistrationPrefs(getActivity());

        // showWelcome must be set before the view is created; false puts MetFragment under the
        // "MetFrag" tag that refreshLockScreen looks up.
        if (!showWelcome) {

            MetFragment metFragment = new MetFragment();
            if(getActivity()!=null) {
                metFragment.setTitleFont(Typeface.createFromAsset(getActivity().getAssets(), "roboto-light.ttf"));
                metFragment.setBodyFont(Typeface.createFromAsset(getActivity().getAssets(), "roboto-regular.ttf"));
            }
            ft.replace(R.id.met_root_frame, metFragment, "MetFrag");
            mode = ContentMode.VIEW_CONTENT_URL;

        } else {

            WelcomeFragment weatherWelcome = new WelcomeFragment();

            if(getActivity()!=null) {
                weatherWelcome.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "roboto-light.ttf"));
            }

            weatherWelcome.setFeedType(BucketGlobals.ContentType.TYPE_METSERVICE);
            ft.replace(R.id.met_root_frame, weatherWelcome, "MetFragWelcome");
            mode = ContentMode.VIEW_CONTENT;
        }

        ft.commitAllowingStateLoss();

        BucketLockScreen lock = (BucketLockScreen) getActivity();
        // Immediate refresh only for the current pager item; other pages refresh from
        // setMenuVisibility when shown.
        if(lock!=null && lock.getPositionForType(BucketGlobals.ContentType.TYPE_METSERVICE)==lock.getCurrentItem())
        {
            refreshLockScreen();
        }

        iconRunnable = new BackgroundIconRunnable(handler, getActivity(), rootView);

        long uptime = SystemClock.uptimeMillis();

        // The first run is posted at the current uptime, so it runs as soon as the handler reaches
        // it and then once a second.
        handler.postAtTime(iconRunnable, uptime);

        return rootView;
    }

    public void setMode(final ContentMode mode) {
        this.mode = mode;
    }

    @Override
    public ContentMode getMode() {
        return mode;
    }

    @Override
    public void onLoad() {
        if (getActivity() != null) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onDismiss() {

    }

    @Override
    public void setMenuVisibility(boolean visible) {

        super.setMenuVisibility(visible);

        if (visible) {
            refreshLockScreen();
        }
    }


    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && getActivity() instanceof BucketLockScreen) {
            // Compares type ids so a resumed page refreshes only when met is the lock screen's
            // active source.
            if (BucketGlobals.ContentType.TYPE_METSERVICE.getTypeId() == ((BucketLockScreen) getActivity()).getSourceType().getTypeId()) {
                refreshLockScreen();
            }
        }

    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if(backgroundView != null) {
            backgroundView.setImageBitmap(null);
        }

        // Stops the icon loop; a run still queued sees the flag and does not reschedule.
        iconRunnable.stop();
    }


    public void setShowWelcome(boolean showWelcome) {
        this.showWelcome = showWelcome;
    }

    /**
     * Follows the same sequence as the herald page, taking the feed position from
     * MetFragment.getPosition. That step is skipped while the welcome screen is shown or the child
     * is not found. registrationPrefs is set in onCreateView, so this needs the view to exist.
     */
    private void refreshLockScreen() {
        BucketLockScreen lock = (BucketLockScreen) getActivity();
        if (lock != null) {
            lock.setContentSyndicationShowing(true);

            lock.loadSource(BucketGlobals.ContentType.TYPE_METSERVICE);
            lock.applyClockColour(true, BucketGlobals.ContentType.TYPE_METSERVICE.getBackgroundColour(), "CSMetRootFragment");
            lock.refreshPageDots();
            // check if the swipe up should be visible.
            lock.setSwipeIconVisible(!registrationPrefs.isExperienceLimitReached());

            if (!showWelcome) {
                MetFragment weatherFragment = (MetFragment) getFragmentManager().findFragmentByTag("MetFrag");
                if (weatherFragment != null) {
                    int position = weatherFragment.getPosition();
                    if (position != -1) {
                        lock.setFeedPosition(position);
                    }
                }
            }

            lock.showViews();
        }
    }

    // Applies background icons queued on the lock screen, checking once a second.
    private static class BackgroundIconRunnable implements Runnable {

        private boolean running = true;
        Handler handler;
        private Activity activity;
        ImageView backgroundView;
        View view;

        public BackgroundIconRunnable(Handler handler, Activity activity, View rootView) {
            this.handler = handler;
            this.activity = activity;
            this.view = rootView;
            backgroundView = (ImageView) rootView.findViewById(R.id.fragment_met_background);
        }


        public void stop() {
            running = false;
            this.activity = null;
            this.backgroundView = null;
        }

        /**
         * Starts executing the active part of the class' code. This method is
         * called when a thread is started that has been created with a class
         * which implements {@code Runnable}.
         */
        @Override
        public void run() {

            if(running){
                // The activity must be a BucketLockScreen; takePendingPage is called only after
                // hasPendingPage reports a page.
                BucketLockScreen lockScreen = (BucketLockScreen)activity;

                if(lockScreen.hasPendingPage()) {
                    setIcon(lockScreen.takePendingPage());
                }

                handler.postAtTime(this, SystemClock.uptimeMillis() + 1000);
            }
        }

        private void setIcon(int resourceId) {

            backgroundView.setImageResource(resourceId);
        }
    }



}
