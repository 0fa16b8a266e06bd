/*
 * Runs a lock-screen activity. It builds an ordered list of content screens (wallpaper, Herald,
 * MetService, and optionally a premium or video ad page at the front) and feeds them to a pager
 * adapter. It handles unlock swipes, page clicks and popup gestures by reporting them through
 * SwipeEventHelper, choosing a URL to open through ContentLauncherHelper, requesting fresh content
 * and finishing the activity. When the popup manager delivers a cached ad, it shows that ad as a
 * full-screen fragment over the pager. The constructor only builds the preference stores. start()
 * must run before the pager, swipe, colour or popup methods, because it creates the screen list,
 * the adapter, the vibrator and the periodic and fake-drag tasks.
 */
package com.evdanex.skinny.core;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.evdanex.skinny.AdScreenFragment;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.ContentModeSource;
import com.evdanex.skinny.LockscreenSettings;
import com.evdanex.skinny.Md5Hasher;
import com.evdanex.skinny.NotificationDialog;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.StatusPrefs;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.WallpaperPrefs;
import com.evdanex.skinny.content.HeraldRootFragment;
import com.evdanex.skinny.content.HeraldSettings;
import com.evdanex.skinny.content.MetPreferences;
import com.evdanex.skinny.content.MetRootFragment;
import com.evdanex.skinny.content.TooltipFragment;
import com.evdanex.skinny.content.WallpaperFragment;
import com.evdanex.skinny.content.WallpaperRootFragment;
import com.evdanex.skinny.lockscreen.tasks.FakeDragger;
import com.evdanex.skinny.lockscreen.tasks.PeriodicTask;
import com.evdanex.skinny.popup.CachedPopup;
import com.evdanex.skinny.popup.FacebookPopupFragment;
import com.evdanex.skinny.popup.GoogleBannerPopupFragment;
import com.evdanex.skinny.popup.GoogleNativeExpressPopupFragment;
import com.evdanex.skinny.popup.LockScreenFragment;
import com.evdanex.skinny.popup.PopupListener;
import com.evdanex.skinny.popup.PopupManager;
import com.evdanex.skinny.popup.PopupRequestHelper;
import com.evdanex.skinny.popup.VideoAdFragment;
import com.evdanex.skinny.tracking.LeadGenSettings;
import com.evdanex.skinny.tracking.NotificationStore;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;

/**
 * Implements PopupListener so that, once loadFullScreenPopup registers this controller, the popup
 * manager can hand it a loaded ad through onPopupAvailable.
 */
public class LockScreenController implements PopupListener {

    private final String logTag = LockScreenController.class.getName();

    /**
     * A tap or swipe within 1000 ms of the last recorded one is not reported again. handleSwipe,
     * launchUrl and handlePopupSwipe all share this window through lastSwipeTime.
     */
    private final int swipeDebounceMs = 1000;

    /**
     * Minimum gap between two screen-on impressions in logScreenImpression.
     */
    private final int impressionDebounceMs = 2000;

    /**
     * Wall-clock milliseconds of the last recorded swipe. It starts at 0, so the first swipe
     * always clears the debounce check.
     */
    private long lastSwipeTime;

    private long lastImpressionTime;

    private BucketLockScreen lockScreen;

    private UserPrefs settings;

    private RegistrationPrefs swipeState;

    private StatusPrefs pagerState;

    private LockscreenSettings screenManager;

    private HeraldSettings heraldStore;

    private MetPreferences metServiceStore;

    private WallpaperPrefs wallpaperStore;

    private NotificationStore updateInfo;

    /**
     * Created and posted in start(); release() stops it.
     */
    private PeriodicTask updateTask;

    private Handler screenHandler = new Handler();

    /**
     * A separate handler, so the fake drag can be posted and run independently of the periodic
     * update task on screenHandler.
     */
    private Handler fakeDragHandler = new Handler();

    /**
     * Stays null unless the user had no additional swipes when start() ran, so every use of it is
     * null-checked.
     */
    private FakeDragger fakeDragger;

    /**
     * Content types in pager order, so index i is the type of page i. It is null until start() or
     * one of the lazy loaders (getScreenCount, getScreenColour, indexOfScreen, getItem) fills it
     * from the active order.
     */
    private LinkedList<BucketGlobals.ContentType> screens;

    /**
     * Starts true and is only ever set to false, by handleSwipe and handlePopupSwipe. Whichever of
     * the two runs first therefore consumes it, and later calls skip straight to finishing the
     * activity.
     */
    private boolean swipeHandled = true;

    /**
     * Becomes true after the first unlock or popup swipe, which stops any further 30 ms vibration.
     */
    private boolean popupSwiped = false;

    /**
     * Set only when start() shows an update notice; openUrlAndDismiss refuses to act while it is
     * null.
     */
    private NotificationDialog updateDialog = null;

    /**
     * When true, launchUrl records a feed view and prefers currentUrl over the ad's home page URL.
     */
    private boolean contentSyndicationShowing = false;

    private boolean videoAdShowing = false;

    private String currentUrl = "";

    /**
     * Chosen in onPopupAvailable by ad network type; it stays null when the cached ad object does
     * not match its network.
     */
    private LockScreenFragment fullScreenPopup = null;

    /**
     * The fragment tag used to find and remove a previous popup before a new one is added.
     */
    private final String popupTag = "FullScreenPopup";

    /**
     * The most recent popup handed over by the popup manager. onPopupAvailable resets it to null
     * whenever that popup could not be shown.
     */
    private CachedPopup popupCache;

    private PopupManager popupLoader;

    private ScreenPagerAdapter pagerAdapter;

    /**
     * Each listener is held at most once; addListener checks for it before adding.
     */
    private LinkedList<ResultCallback> screenListeners;

    private BucketGlobals.ContentType currentScreen;

    /**
     * Starts as wallpaper in start() and is copied into currentScreen each time applyClockColour
     * runs.
     */
    private BucketGlobals.ContentType pendingScreen;

    private Vibrator vibrator;

    /**
     * Only wraps the activity in each preference store and fetches the shared popup manager; no
     * views or pager state are touched until start().
     */
    public LockScreenController(BucketLockScreen parent) {

        lockScreen = parent;

        settings = new UserPrefs(parent);

        swipeState = new RegistrationPrefs(parent);

        pagerState = new StatusPrefs(parent);

        screenManager = new LockscreenSettings(parent);

        heraldStore = new HeraldSettings(parent);

        metServiceStore = new MetPreferences(parent);

        wallpaperStore = new WallpaperPrefs(parent);

        updateInfo = new NotificationStore(parent);

        screenListeners = new LinkedList<>();

        popupLoader = PopupManager.getInstance(lockScreen);

    }

    /**
     * Clears the activity reference, so notifyListeners returns early afterwards. It then stops
     * the periodic task if it was started and tells the popup request helper to tear down.
     */
    public void release() {
        lockScreen = null;
        if (updateTask != null) {
            updateTask.stop();
        }

        PopupRequestHelper.getInstance(lockScreen).onDestroy();
    }

    /**
     * Sets up the pager session. Screens are loaded first, then the adapter that reads them is
     * created and attached, then the periodic task is posted. The page dots are updated last, once
     * the screen list is final.
     */
    public void start() {
        screens = new LinkedList<>();

        // Replaces the empty list created just above with the active order from
        // LockscreenSettings.
        resetScreens();
        // Starting with the ad flag cleared means the first checkIfViewPagerNeedsUpdate rebuilds
        // the pages whenever an ad screen is due.
        pagerState.setCurrentlyShowingAnAd(false);

        if (swipeState.isExperienceLimitReached()) {
            lockScreen.setSwipeIconVisibility(View.INVISIBLE);
        }

        PopupRequestHelper.getInstance(lockScreen).setLockScreen(lockScreen);

        vibrator = (Vibrator) lockScreen.getSystemService(Context.VIBRATOR_SERVICE);

        // The first applyClockColour call therefore marks wallpaper as the current screen.
        pendingScreen = BucketGlobals.ContentType.TYPE_WALLPAPER;

        // The adapter must be created after screens is set, because getCount and getItem read that
        // list.
        pagerAdapter = new ScreenPagerAdapter(lockScreen.getFragmentManager());

        lockScreen.setPagerAdapter(pagerAdapter);



        // The update dialog appears only when stored notification text is non-empty and an update
        // is flagged.
        if (!"".equals(updateInfo.getNotificationText()) && updateInfo.isUpdateNeeded()) {
            updateDialog = new NotificationDialog(lockScreen);
            updateDialog.setTitleText(lockScreen.getString(R.string.update_notification_title));
            updateDialog.setMessage(updateInfo.getNotificationText());
            updateDialog.setUpgradeUrl(updateInfo.getNotificationUrl());
            updateDialog.show();
        }

        // Posting at the current uptime makes the first run of the periodic task happen as soon as
        // the handler's queue reaches it.
        updateTask = new PeriodicTask(screenHandler, this);
        long rebuildHandlerTime = SystemClock.uptimeMillis();
        screenHandler.postAtTime(updateTask, rebuildHandlerTime);

        // The fake drag task is only created while no additional swipes are recorded. Without it,
        // startFakeDrag and pauseFakeDrag do nothing.
        if (swipeState.getLockScreenSwipes() < 1) {
            fakeDragger = new FakeDragger(fakeDragHandler, this);
        }

        lockScreen.updatePageDots(getScreenCount());
    }

    /**
     * Looks the page up in the adapter's position map. It yields null when getItem has not yet
     * built a fragment for the pager's current item.
     */
    public ContentModeSource getCurrentFragment() {
        return pagerAdapter.fragments.get(lockScreen.getCurrentItem());
    }

    /**
     * Every click counts as an experience. A page whose mode shows URLs opens one through
     * launchUrl; any other page is asked to dismiss itself. With no fragment for the page, it
     * falls back to handleSwipe(0), which still finishes the activity.
     */
    public void onPageClicked(int page) {

        swipeState.incrementExperienceCount();

        if (getCurrentFragment() != null) {
            if ((getCurrentFragment().getMode() != null) && getCurrentFragment().getMode().getShowsUrl()) {
                BucketGlobals.logVerbose(logTag, "Launch URL");
                launchUrl(page);
            } else {
                BucketGlobals.logVerbose(logTag, "Update on left swipe");
                getCurrentFragment().onDismiss();
            }

        } else {
            BucketGlobals.logVerbose(logTag, "Not able to call click, finish like swipeAndFinish");
            handleSwipe(0);
        }

    }

    /**
     * Reports one unlock swipe and closes the screen. The reporting block runs only if
     * swipeHandled is still set and more than 1000 ms have passed since the last swipe. Example: a
     * swipe at t and another at t+600 ms means the second only finishes the activity. Reporting
     * failures are logged and do not stop the ad reset, the content request or the finish.
     */
    private void handleSwipe(int page) {

        if (swipeHandled) {
            swipeHandled = false;
            if (System.currentTimeMillis() - lastSwipeTime > swipeDebounceMs) {

                lastSwipeTime = System.currentTimeMillis();

                try {

                    // Null when the page's fragment was never created; the instanceof check below
                    // is then false, so no video position is sent.
                    ContentModeSource activeFragment = pagerAdapter.fragments.get(page);

                    if (this.popupCache != null) {
                        this.popupCache.markShown();
                    }

                    SwipeEventHelper helper = SwipeEventHelper.getInstance(lockScreen);

                    if (helper != null) {

                        // The video position is attached only while a video ad is flagged as
                        // showing and the swiped page really is a VideoAdFragment.
                        if (videoAdShowing && activeFragment instanceof VideoAdFragment) {
                            helper.setVideoPosition(((VideoAdFragment) activeFragment).getVideoPosition());
                        }

                        helper.registerUserSwipe();

                    }

                } catch (Exception ex) {
                    BucketGlobals.writeBucketLog("Unable to register user swipe - problem with connection to service");
                }

                // These three steps sit outside the try, so they run even when the swipe report
                // threw.
                settings.clearAdData();

                pagerState.setCurrentlyShowingAnAd(false);

                showAdIfNeeded();

            }

        }

        // The setup screen is retired only after at least one additional swipe has been counted.
        if (swipeState.isSetupScreenShowing() && swipeState.getLockScreenSwipes() > 0) {

            // don't show the initial set up again once the user has swiped
            swipeState.setSetupScreenShowing(false);

        }

        // close the lock-screen
        lockScreen.finish();

    }

    /**
     * Skipped entirely in test mode. Otherwise it fetches the content schedule and asks the popup
     * manager for a new popup, if that manager exists.
     */
    private void showAdIfNeeded() {

        if (!settings.isTestModeEnabled()) {

            ContentDownloadHelper helper = new ContentDownloadHelper(lockScreen, null);
            helper.fetchSchedule();

            if (popupLoader != null) {
                popupLoader.requestPopup();
            }

        }

    }

    /**
     * Reports a click, picks a URL and opens it, then resets ad state and finishes. URL priority:
     * a non-empty currentUrl while syndicated content is showing; then, if the ad has a home page
     * URL, the lead-gen tracking URL for a game ad or the home page URL with macros applied.
     * Inside the 1000 ms debounce it only finishes the activity.
     */
    private void launchUrl(int myPageIndex) {

        BucketGlobals.logVerbose(logTag, "launchUrl page: " + myPageIndex);

        ContentModeSource activeFragment = pagerAdapter.fragments.get(myPageIndex);

        if (System.currentTimeMillis() - lastSwipeTime > swipeDebounceMs) {

            lastSwipeTime = System.currentTimeMillis();

            try {

                SwipeEventHelper helper = SwipeEventHelper.getInstance(lockScreen);

                if (helper != null) {

                    // A feed view is counted only for syndicated content; an ad click is
                    // registered in every case below.
                    if (contentSyndicationShowing) {
                        // only register as impression if user clicks on link
                        // of a syndicated content item
                        BucketGlobals.logVerbose(logTag, "Increment content click as content screen is showing");
                        helper.recordFeedView();
                    }

                    if (videoAdShowing && activeFragment instanceof VideoAdFragment) {
                        BucketGlobals.logVerbose(logTag, "Set video position");
                        helper.setVideoPosition(((VideoAdFragment)activeFragment).getVideoPosition());
                    }

                    helper.registerAdSwipe();

                }

            } catch (Exception ex) {
                BucketGlobals.writeBucketLog("Unable to register ad swipe - problem with connection to service");
            }

            String url = "";

            BucketGlobals.logVerbose(logTag, "Content Screen url: " + currentUrl);
            BucketGlobals.logVerbose(logTag, "Ad URL: " + settings.getAdHomePageUrl());

            if (contentSyndicationShowing && !currentUrl.equals("")) {
                BucketGlobals.logVerbose(logTag, "Content Screen Showing: " + currentUrl);
                BucketGlobals.logVerbose(logTag, "Fragment: " + activeFragment.toString());
                url = currentUrl;
            } else if (!settings.getAdHomePageUrl().equals("")) {

                if (isLeadgenGameAd(settings.getAdId())) {
                    BucketGlobals.logVerbose(logTag, "game ad");
                    url = buildTrackingUrl();
                } else {
                    url = applyUrlMacros(settings.getAdHomePageUrl());
                    BucketGlobals.logVerbose(logTag, "URL: " + url);
                    String firstPart = url.substring(0, 4);
                    if (!firstPart.equals("http")) {
                        url = "http://" + url;
                    }
                }

            }

            // The URL is stored in settings before the launcher helper is constructed, and the
            // helper is given only the activity. An empty result shows a toast instead.
            if (!url.equals("")) {
                BucketGlobals.logVerbose(logTag, "launcher: " + url);
                settings.setContentUrl(url);
                new ContentLauncherHelper(lockScreen);
            } else {
                BucketGlobals.logVerbose(logTag, url);
                BucketGlobals.showToast(lockScreen, "Failed to open web page. We apologise for the inconvenience.", Toast.LENGTH_LONG);
            }

            settings.clearAdData();

            pagerState.setCurrentlyShowingAnAd(false);

            showAdIfNeeded();

        } else {
            BucketGlobals.logVerbose(logTag, "swiped in the last second");
        }

        if (swipeState.isSetupScreenShowing() && swipeState.getLockScreenSwipes() > 0) {
            // don't show the initial set up again once the user has swiped
            swipeState.setSetupScreenShowing(false);
        }

        // close the lock-screen
        lockScreen.finish();

    }

    /**
     * Reloads the lead-gen settings on every call. It returns true only when both the stored
     * lead-gen ad id equals ad_id and its type equals the game ad type.
     */
    private boolean isLeadgenGameAd(int ad_id) {

        boolean isLeadgenAd = false;

        LeadGenSettings leadGenSettings = new LeadGenSettings(lockScreen);
        leadGenSettings.load();

        if ((leadGenSettings.getAdId() == ad_id) && (leadGenSettings.getAdType() == leadGenSettings.gameAdType)) {
            isLeadgenAd = true;
            BucketGlobals.logVerbose(logTag, "Is leadgen / game ad");
        }

        return isLeadgenAd;

    }

    /**
     * Takes the lead-gen start URL, fills in its macros, and writes the final link to the tracking
     * log before returning it.
     */
    private String buildTrackingUrl() {

        LeadGenSettings leadGenSettings = new LeadGenSettings(lockScreen);
        leadGenSettings.load();

        String trackingUrl = leadGenSettings.getStartUrl();
        trackingUrl = applyUrlMacros(trackingUrl);

        BucketGlobals.logVerbose(logTag, "Tracking link built: " + trackingUrl);
        BucketGlobals.writeTrackingLog(trackingUrl);

        return trackingUrl;
    }

    /**
     * Substitutes each known placeholder; String.replace swaps every occurrence, and the indexOf
     * checks just skip lookups for absent placeholders. The email-id hash is MD5 of the email, a
     * colon and the ad id; with ad id 42 the input is the email followed by ":42". The phone
     * number placeholder is removed. The timestamp placeholder gets a random number from 1 to
     * 999999, not a clock value.
     */
    private String applyUrlMacros(String URL) {

        Md5Hasher hasher = new Md5Hasher();

        if (URL.indexOf("[postr:emailhash]") >= 0) {
            URL = URL.replace("[postr:emailhash]", hasher.hashMd5(settings.getEmail()));
        }

        if (URL.indexOf("[postr:emailidhash]") >= 0) {
            URL = URL.replace("[postr:emailidhash]", hasher.hashMd5(settings.getEmail() + ":" + String.valueOf(settings.getAdId())));
        }

        if (URL.indexOf("[postr:userid]") >= 0) {
            URL = URL.replace("[postr:userid]", settings.getUserId());
        }

        if (URL.indexOf("[postr:phonenumber]") >= 0) {
            URL = URL.replace("[postr:phonenumber]", "");
        }

        if (URL.indexOf("[postr:ipaddress]") >= 0) {
            URL = URL.replace("[postr:ipaddress]", getLocalIpAddress());
        }

        if (URL.indexOf("[postr:adid]") >= 0) {
            URL = URL.replace("[postr:adid]", settings.getAdvertisingId());
        }

        if (URL.indexOf("[timestamp]") >= 0) {
            URL = URL.replace("[timestamp]", String.valueOf(randomInRange(1, 999999)));
        }

        BucketGlobals.logVerbose(logTag, "modified url: " + URL);

        return URL;

    }

    /**
     * Both ends are inclusive. For (1, 999999), Math.random() lies in [0, 1), so the product
     * floors to 0..999998 and adding 1 gives 1..999999.
     */
    private int randomInRange(int min, int max) {
        return (int) ((max - min + 1) * Math.random()) + min;
    }

    /**
     * Walks every interface and address, keeping the last non-loopback IPv4 address it sees, so
     * later interfaces overwrite earlier ones. It returns an empty string when there is none or
     * when listing interfaces throws.
     */
    private String getLocalIpAddress() {

        String ipAddressStr = "";

        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                 en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddress = intf.getInetAddresses(); enumIpAddress.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddress.nextElement();
                    if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                        ipAddressStr = inetAddress.getHostAddress();
                    }
                }
            }
        } catch (SocketException ex) {
            ex.printStackTrace();
        }

        return ipAddressStr;
    }

    /**
     * Loads the active order lazily when start() has not yet built the list.
     */
    public int getScreenCount() {
        if (screens == null) {
            screens = screenManager.getActiveOrder();
        }
        return screens.size();
    }

    /**
     * Runs only if a fake dragger exists, is not already running, and the pager is on its first
     * page. The first tick is posted one second later.
     */
    public void startFakeDrag() {
        if (fakeDragger != null && !fakeDragger.isRunning() && lockScreen.getCurrentItem() == 0) {
            fakeDragger.start();
            fakeDragHandler.postAtTime(fakeDragger, SystemClock.uptimeMillis() + 1000);
        }
    }

    /**
     * The same test start() uses to decide whether to create the fake dragger.
     */
    public boolean hasNoAdditionalSwipes() {
        return swipeState.getLockScreenSwipes() < 1;
    }

    public void fakeDragPage(float offset, int tick, float backSteps, float forwardSteps) {
        lockScreen.fakeDragPage(offset, tick, backSteps, forwardSteps);
    }

    public void pauseFakeDrag() {
        if (fakeDragger != null) {
            fakeDragger.stop();
        }
    }

    /**
     * Returns early after release(). Otherwise each non-null listener receives the current time
     * and date strings from DateFormatHelper.
     */
    public void notifyListeners() {
        // if lockscreen null return
        if (lockScreen == null) {
            return;
        }

        for (ResultCallback listener : screenListeners) {
            if (listener != null) {
                listener.onResult(DateFormatHelper.currentTime(), DateFormatHelper.currentDate());
            }
        }
    }

    public void setFakeDragOffset(int width) {
        if (fakeDragger != null) {
            fakeDragger.setOffset(width);
        }
    }

    /**
     * Counts at most one impression per 2000 ms, and only while the device is interactive.
     * Example: after a logged call at t, a call at t+1500 ms is dropped and one at t+2500 ms is
     * logged.
     */
    public void logScreenImpression() {
        if (isScreenOn() && (System.currentTimeMillis() - lastImpressionTime > impressionDebounceMs)) {
            lastImpressionTime = System.currentTimeMillis();
            try {
                SwipeEventHelper helper = SwipeEventHelper.getInstance(lockScreen);
                if (helper != null) {
                    helper.countScreenOnImpression();
                }
            } catch (Exception ex) {
                BucketGlobals.writeBucketLog("Unable to log screen on impression - problem with connection to service");
            }
        }
    }

    /**
     * Uses isInteractive from API 20 onwards and the older isScreenOn before that.
     */
    private boolean isScreenOn() {
        PowerManager pm = (PowerManager) lockScreen.getSystemService(Context.POWER_SERVICE);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? pm.isInteractive() : pm.isScreenOn();
    }

    public void incrementAdditionalSwipes() {
        swipeState.incrementLockScreenSwipes();
        BucketGlobals.logVerbose(logTag, "user lock screen additional swipes: " + swipeState.getLockScreenSwipes());
    }

    /**
     * Works only while the update dialog exists: it stores the URL, starts the launcher and
     * cancels the dialog. It returns false so the caller can handle the URL otherwise.
     */
    public boolean openUrlAndDismiss(String url) {
        if (settings != null && updateDialog != null) {
            settings.setContentUrl(url);
            new ContentLauncherHelper(lockScreen);
            updateDialog.cancel();
            return true;
        }

        return false;
    }

    public void vibrate(int ms) {
        if (vibrator != null) {
            vibrator.vibrate(ms);
        }
    }

    public boolean isExperienceLimitReached() {
        return swipeState != null && swipeState.isExperienceLimitReached();
    }

    /**
     * Vibrates for 30 ms only on the first unlock or popup swipe, counts an experience, then runs
     * the normal swipe path for the current page.
     */
    public void onUnlock() {
        if (!popupSwiped) {
            vibrate(30);
        }

        swipeState.incrementExperienceCount();
        popupSwiped = true;
        handleSwipe(lockScreen.getCurrentItem());
    }

    public void setVideoAdShowing(boolean showing) {
        videoAdShowing = showing;
        BucketGlobals.logVerbose(logTag, "Set video ad showing: " + String.valueOf(showing));
    }

    public void setCurrentUrl(String currentUrl) {
        this.currentUrl = currentUrl;
        BucketGlobals.logVerbose(logTag, "Set current URL to: " + this.currentUrl);
    }

    /**
     * Reaching the Herald page switches its tooltip off, so the next showScreen for Herald shows
     * the root fragment instead of the tooltip.
     */
    public void onScreenSelected(BucketGlobals.ContentType type) {
        if (type == BucketGlobals.ContentType.TYPE_HERALD) heraldStore.setToolTipActive(false);
    }

    public void setPendingScreen(BucketGlobals.ContentType pendingScreen) {
        this.pendingScreen = pendingScreen;
    }

    public void addListener(ResultCallback listener) {
        if (!screenListeners.contains(listener)) {
            screenListeners.add(listener);
        }

    }

    public void removeListener(ResultCallback listener) {
        if (screenListeners.contains(listener)) {
            screenListeners.remove(listener);
        }

    }

    /**
     * The right-swipe exit from a popup: one vibration at most, hide any open content, then report
     * the swipe and finish.
     */
    public void handlePopupSwipeRight() {

        BucketGlobals.logVerbose(logTag, "handlePopupSwipeRight");

        if (!popupSwiped) {
            vibrate(30);
        }

        popupSwiped = true;
        hideContentIfActive();
        handlePopupSwipe();
    }

    /**
     * Skipped when the activity has been released or is already finishing.
     */
    private void hideContentIfActive() {
        if (lockScreen != null && !lockScreen.isFinishing()) {
            lockScreen.hideContent();
        }

    }

    /**
     * Mirrors handleSwipe, but reports a popup swipe (registerPopup with true) instead of a plain
     * user swipe. It shares swipeHandled and the debounce clock with handleSwipe and always
     * finishes the activity.
     */
    private void handlePopupSwipe() {

        if (swipeHandled) {

            swipeHandled = false;

            if (System.currentTimeMillis() - lastSwipeTime > swipeDebounceMs) {

                lastSwipeTime = System.currentTimeMillis();

                try {

                    if (this.popupCache != null) {
                        this.popupCache.markShown();
                    }

                    SwipeEventHelper helper = SwipeEventHelper.getInstance(lockScreen);

                    if (helper != null && popupCache != null) {
                        helper.registerPopup(true, popupCache);
                    }


                } catch (Exception ex) {
                    BucketGlobals.writeBucketLog("Unable to register user popup swipe - problem with connection to service");
                }

                settings.clearAdData();

                pagerState.setCurrentlyShowingAnAd(false);

                showAdIfNeeded();

            }

        }

        if (swipeState.isSetupScreenShowing() && swipeState.getLockScreenSwipes() > 0) {
            // don't show the initial set up again once the user has swiped
            swipeState.setSetupScreenShowing(false);
        }

        // close the lock-screen
        lockScreen.finish();
    }

    /**
     * Reports engagement (registerPopup with false) and opens the ad. A Facebook popup hands its
     * content view to the launcher, and nothing opens if the popup or its view is missing. Other
     * networks open their click URL when it is non-empty. The activity finishes whenever it is
     * still attached.
     */
    public void handlePopupEngage() {

        BucketGlobals.logVerbose(logTag, "handleEngageWithPopup");

        hideContentIfActive();

        if (popupCache != null) {

            SwipeEventHelper helper = SwipeEventHelper.getInstance(lockScreen);

            if (helper != null) {
                helper.registerPopup(false, popupCache);
            }

            if (popupCache.adType == BucketGlobals.AdNetwork.FACEBOOK) {

                if (fullScreenPopup != null) {
                    View view = fullScreenPopup.getContentView();
                    if (view != null) {
                        // The content URL type is set before the launcher is created; the other
                        // branch resets it to empty for a plain URL.
                        settings.setContentUrlType("facebook");
                        popupCache.setView(view);
                        new ContentLauncherHelper(lockScreen);
                    }

                }

            } else if (!popupCache.config.clickUrl.equals("")) {

                settings.setContentUrlType("");
                settings.setContentUrl(popupCache.config.clickUrl);
                new ContentLauncherHelper(lockScreen);

            }

        }

        if (lockScreen != null) {
            lockScreen.finish();
        }

    }

    /**
     * Registers for popups only while the screen is on, after pointing the popup request helper at
     * this activity.
     */
    public void loadFullScreenPopup() {
        if (isScreenOn() && popupLoader != null) {
            PopupRequestHelper.getInstance(lockScreen).setLockScreen(lockScreen);
            popupLoader.registerListener(this);
        }
    }

    public void cancelPopupLoad() {
        if (popupLoader != null) {
            popupLoader.unregisterListener();
        }
    }

    /**
     * Shows the popup only if the first screen is not a premium or video ad, the activity is
     * alive, and the ad object matches its declared network. The return after showFullScreenPopup
     * keeps popupCache. Any other outcome, including an exception, falls through and clears it.
     */
    @Override
    public void onPopupAvailable(CachedPopup cache) {
        BucketGlobals.logVerbose(logTag, "callback() - popupCacheObject: " + cache);

        try {

            this.popupCache = cache;
            if (this.screens.get(0) != BucketGlobals.ContentType.TYPE_AD_PREMIUM
                    && this.screens.get(0) != BucketGlobals.ContentType.TYPE_AD_VIDEO) {

                if (lockScreen != null && !lockScreen.isFinishing()) {

                    BucketGlobals.logVerbose(logTag, "No premium ad available, try to load full screen popup");
                    this.fullScreenPopup = null;
                    BucketGlobals.logVerbose(logTag, "type : " + cache.adType + ", ad: " + cache.ad);

                    if (BucketGlobals.AdNetwork.FACEBOOK == cache.adType && cache.ad != null && cache.ad instanceof NativeAd) {

                        this.fullScreenPopup = new FacebookPopupFragment();

                    } else if (BucketGlobals.AdNetwork.GOOGLE_BANNER == cache.adType && cache.ad != null && cache.ad instanceof AdView) {

                        this.fullScreenPopup = new GoogleBannerPopupFragment();

                    } else if (BucketGlobals.AdNetwork.GOOGLE_NATIVE_EXPRESS == cache.adType && cache.ad != null && cache.ad instanceof NativeExpressAdView) {

                        this.fullScreenPopup = new GoogleNativeExpressPopupFragment();

                    }

                    if (this.fullScreenPopup != null) {

                        this.fullScreenPopup.initialize(this, lockScreen, cache);

                        // Defaults to the middle dot, e.g. 3 screens give (3+1)/2 = 2, but uses
                        // the pager's current item when the activity exists. The dot count adds
                        // one for the popup itself.
                        int position = (screens.size() + 1) / 2;

                        if (lockScreen != null) {
                            position = lockScreen.getCurrentItem();
                        }

                        this.fullScreenPopup.setDotPosition((screens.size() + 1), position);

                        showFullScreenPopup();
                        return;

                    }

                }

            }

        } catch (Exception ex) {
            BucketGlobals.logVerbose(logTag, "Error in callback: " + ex.getLocalizedMessage());
            BucketGlobals.logError(ex);
        }

        popupCache = null;
        return;

    }

    /**
     * Removes any popup already added under the tag, then adds the new one over the activity's
     * content root in the same transaction, with a back-stack entry.
     */
    private void showFullScreenPopup() {

        try {

            BucketGlobals.logVerbose(logTag, "showPopupOnLockScreen()");

            if (lockScreen != null && !lockScreen.isFinishing() && fullScreenPopup != null && popupCache != null) {

                FragmentManager fragmentManager = lockScreen.getFragmentManager();
                Fragment existing = fragmentManager.findFragmentByTag(popupTag);

                FragmentTransaction transaction = fragmentManager.beginTransaction();

                if (existing != null && existing.isAdded()) {
                    BucketGlobals.logVerbose(logTag, "FullScreenPopup fragment is already visible or could not be created: " + existing);
                    transaction.remove(existing);
                }

                BucketGlobals.logVerbose(logTag, "fragment not visible, transaction!");

                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);

                transaction.add(android.R.id.content, fullScreenPopup, popupTag).addToBackStack(null).commit();

            }

        } catch (Exception ex) {
            BucketGlobals.logVerbose(logTag, "Error while trying to show popup ad.");
            BucketGlobals.logError(ex);
        }

    }

    /**
     * Reports the popup swipe and then marks it shown; if the report throws, markShown is skipped.
     */
    public void registerPopupSwipe() {
        SwipeEventHelper helper = SwipeEventHelper.getInstance(lockScreen);
        if (helper != null && popupCache != null) {
            try {
                helper.registerPopup(true, popupCache);
                popupCache.markShown();
            } catch (Exception ex) {
                BucketGlobals.writeBucketLog("Unable to register user popup swipe - problem with connection to service");
            }
        }
    }

    public void dismissPopup() {
        if (fullScreenPopup != null && fullScreenPopup.isAdded()) {
            // The swipe is registered before the popup closes. Without a popup on screen (none,
            // or one already closed), the pager just goes back one page.
            this.registerPopupSwipe();
            fullScreenPopup.close(true);
        } else if (lockScreen != null) {
            lockScreen.goBackPage();
        }

    }

    /**
     * Rebuilds the list without disabled content screens. Ad screens are always kept, wallpaper,
     * Herald and MetService are kept unless disabled, and any other type is dropped. counted is
     * the number of kept content screens. Example: [AD_PREMIUM, WALLPAPER, HERALD, METSERVICE]
     * with Herald disabled becomes [AD_PREMIUM, WALLPAPER, METSERVICE] with an enabled count of 2.
     * Errors are only logged.
     */
    public void updateScreenOrder() {

        try {

            if (screens != null) {

                LinkedList<BucketGlobals.ContentType> mScreens = new LinkedList<>();

                int counted = 0;

                for (BucketGlobals.ContentType screen : screens) {

                    if (screen.getCategory() == BucketGlobals.ContentCategory.AD) {

                        mScreens.add(screen);

                    } else if (BucketGlobals.ContentType.TYPE_WALLPAPER == screen) {

                        if (!wallpaperStore.isDisabled()) {
                            mScreens.add(screen);
                            counted++;
                        }

                    } else if (BucketGlobals.ContentType.TYPE_HERALD == screen) {

                        if (!heraldStore.isDisabled()) {
                            mScreens.add(screen);
                            counted++;
                        }

                    } else if (BucketGlobals.ContentType.TYPE_METSERVICE == screen) {

                        if (!metServiceStore.isDisabled()) {
                            mScreens.add(screen);
                            counted++;
                        }
                    }

                }

                screens = mScreens;
                // getItem compares this count with the list size to tell when no ad page remains.
                screenManager.setEnabledCount(counted);

            } else {
                resetScreens();
            }

            pagerAdapter.notifyDataSetChanged();

        } catch (Exception ex) {
            BucketGlobals.logVerbose(logTag, "Error while updating screen order.");
        }

    }

    /**
     * Replaces the content inside the root frame for the given type and commits, allowing state
     * loss. Types other than wallpaper, Herald and MetService leave the transaction uncommitted.
     */
    public void showScreen(FragmentTransaction transaction, BucketGlobals.ContentType type) {

        switch (type) {

            case TYPE_WALLPAPER:
                transaction.replace(R.id.root_fragment_wallpaper_layout, new WallpaperFragment());
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                break;

            case TYPE_HERALD:

                if (heraldStore.isToolTipActive()) {

                    TooltipFragment fragment = new TooltipFragment();
                    fragment.setSourceType(BucketGlobals.ContentType.TYPE_HERALD);
                    transaction.replace(R.id.herald_root_frame, fragment);
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();

                } else {

                    transaction.replace(R.id.herald_root_frame, new HeraldRootFragment());
                    // The mode is set on the pager's current fragment, not on the root fragment
                    // created just above.
                    if (getCurrentFragment() instanceof HeraldRootFragment) {
                        ((HeraldRootFragment) getCurrentFragment()).setMode(ContentModeSource.ContentMode.VIEW_CONTENT_URL);
                    }
                    transaction.addToBackStack(null);
                    transaction.commitAllowingStateLoss();

                }

                break;

            case TYPE_METSERVICE:
                transaction.replace(R.id.met_root_frame, new MetRootFragment());
                if (getCurrentFragment() instanceof MetRootFragment) {
                    ((MetRootFragment) getCurrentFragment()).setMode(ContentModeSource.ContentMode.VIEW_CONTENT_URL);
                }
                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
                break;

            default:
                break;
        }

    }

    /**
     * Rebuilds only when the wanted ad state differs from the stored flag, so repeated calls with
     * no change do nothing.
     */
    public void checkIfViewPagerNeedsUpdate() {
        BucketGlobals.logVerbose(logTag, "checkIfViewPagerNeedsUpdate");

        boolean showAdScreen = shouldShowAdScreen();

        if (pagerState.isCurrentlyShowingAnAd() != showAdScreen) {
            BucketGlobals.logVerbose(logTag, "checkIfViewPagerNeedsUpdate: showAdScreen (" + showAdScreen + ")");
            pagerState.setCurrentlyShowingAnAd(showAdScreen);
            rebuildScreens(showAdScreen);
            updateScreenCount();
            pagerAdapter.notifyDataSetChanged();
            BucketGlobals.logVerbose(logTag, "mPagerAdapter.notifyDataSetChanged()");
        }
    }

    /**
     * && binds tighter than ||. It is true when an ad id is set and the slot matches, when a video
     * ad is available and the slot matches, while the setup screen shows, or when an ad id is set
     * in test mode.
     */
    private boolean shouldShowAdScreen() {
        boolean testAdScreen = settings.getAdId() != 0 && settings.isTestModeEnabled();

        return settings.getAdId() != 0 && getTimeSlot() == settings.getAdCurrentHour()
                || settings.isVideoAdAvailable() && getTimeSlot() == settings.getAdCurrentHour()
                || swipeState.isSetupScreenShowing()
                || testAdScreen;
    }

    /**
     * Restores the active order and then decides whether to prepend an ad page. It is prepended
     * only for an ad id with a matching slot or during setup, as a video page when a video ad is
     * available and a premium page otherwise. If the ad screen was wanted for another reason, no
     * page is added and ad data is cleared only when the slot differs.
     */
    private void rebuildScreens(boolean showAdScreen) {
        screens.clear();
        resetScreens();

        if (showAdScreen) {
            if (settings.getAdId() != 0 && getTimeSlot() == settings.getAdCurrentHour() || swipeState.isSetupScreenShowing()) {
                if (settings.isVideoAdAvailable()) {
                    BucketGlobals.logVerbose(logTag, "Set premium video ad as first screen.");
                    screens.addFirst(BucketGlobals.ContentType.TYPE_AD_VIDEO);
                } else {
                    BucketGlobals.logVerbose(logTag, "Set premium ad / setup as first screen.");
                    screens.addFirst(BucketGlobals.ContentType.TYPE_AD_PREMIUM);
                }
            } else if (getTimeSlot() != settings.getAdCurrentHour()) {
                settings.clearAdData();
            }
        } else {
            settings.clearAdData();
        }

        if (BucketGlobals.debugEnabled) {
            for (int i = 0; i < screens.size(); i++) {
                BucketGlobals.logVerbose(logTag, "Screen at: " + String.valueOf(i) + " is " + String.valueOf(screens.get(i)));
            }
        }
    }

    public BucketGlobals.ContentType getCurrentScreenType() {
        return currentScreen;
    }

    /**
     * The current screen is updated only once its colours have been applied.
     */
    public void applyClockColour(boolean animate, int colour, String source) {

        updateClockColour(animate, colour, source);

        currentScreen = pendingScreen;

    }

    public void setContentSyndicationShowing(boolean showing) {
        contentSyndicationShowing = showing;
        BucketGlobals.logVerbose(logTag, "Set content syndication showing: " + String.valueOf(showing));
    }

    /**
     * Without animation it reads the stored hex colour, prefixing "#" for Color.parseColor. With
     * animation it uses the given colour. In every branch both colours passed on end up equal. It
     * returns true only for white: a stored "ffffff" or an animated Color.WHITE.
     */
    public boolean updateClockColour(boolean animate, int colorToTransitionTo, String source) {

        int color = Color.BLACK;

        boolean light = false;

        try {
            if (!animate) {
                colorToTransitionTo = Color.parseColor("#" + pagerState.getCurrentTimeColour());
                color = colorToTransitionTo;
                light = isWhiteHex(pagerState.getCurrentTimeColour());
            } else if (colorToTransitionTo == Color.WHITE) {
                light = true;
                color = colorToTransitionTo;
            } else {
                color = colorToTransitionTo;
            }

        } catch (Exception ex) {
            // an unreadable stored colour falls back to black
            colorToTransitionTo = color;
        }

        lockScreen.setTextColors(color, colorToTransitionTo);

        BucketGlobals.logVerbose(logTag, "Set clock colour " + (light ? "White" : "Black") + " from " + source);

        return light;

    }

    /**
     * Positions outside the list fall back to page 0. Wallpaper is white when its colour is white
     * or nothing is stored; the premium page is black during setup; ad pages otherwise use the
     * ad's stored colour; any other type uses its own text colour.
     */
    public int getScreenColour(int mPagerPosition) {

        if (screens == null) {
            screens = screenManager.getActiveOrder();
        }

        if (mPagerPosition >= screens.size() || mPagerPosition < 0) {
            mPagerPosition = 0;
        }

        BucketGlobals.ContentType type = screens.get(mPagerPosition);

        if (BucketGlobals.ContentType.TYPE_WALLPAPER == type) {
            if (isWhiteHex(wallpaperStore.getWallpaperTimeColour()) || wallpaperStore.readValue().length() == 0) {
                return Color.WHITE;
            } else {
                return colourForHex(wallpaperStore.getWallpaperTimeColour());
            }
        } else if (BucketGlobals.ContentType.TYPE_AD_PREMIUM == type) {

            if (swipeState.isSetupScreenShowing()) {
                return Color.BLACK;
            } else {
                return colourForHex(settings.getAdTimeColour());
            }

        } else if (BucketGlobals.ContentType.TYPE_AD_VIDEO == type) {
            return colourForHex(settings.getAdTimeColour());
        }

        return type.getTextColour();

    }

    /**
     * Returns the text colour for the given hex-string
     *
     * @param adTimeColour Hex-code, e.g. 000000 or FFFFFF
     * @return white for FFFFFF, black otherwise
     */

    private int colourForHex(String adTimeColour) {
        int ret = Color.BLACK;
        // An exact, case-sensitive match: "ffffff" gives black here, although isWhiteHex accepts
        // it.
        if (adTimeColour.equals("FFFFFF")) {
            ret = Color.WHITE;
        }
        return ret;
    }

    /**
     * Case-insensitive, so "FFFFFF" and "ffffff" both count as white.
     */
    private boolean isWhiteHex(String adTime) {
        boolean ret = false;
        String lower = adTime.toLowerCase();
        if (lower.equals("ffffff")) {
            ret = true;
        }
        return ret;
    }

    private void updateScreenCount() {
        lockScreen.updatePageDots(getScreenCount());
    }

    public void setCurrentScreenType(BucketGlobals.ContentType mScreenType) {
        currentScreen = mScreenType;
    }

    /**
     * Returns the first position holding that type, or -1 when it is not in the list.
     */
    public int indexOfScreen(BucketGlobals.ContentType screenType) {

        int index = -1;

        if (screens == null) {
            screens = screenManager.getActiveOrder();
        }

        for (int i = 0; i < screens.size(); i++) {
            if (screens.get(i) == screenType) {
                index = i;
                break;
            }
        }

        return index;

    }

    /**
     * With premium enabled it returns the stored ad hour, so every comparison against
     * getAdCurrentHour then matches. Otherwise it returns a slot from 0 to 47: 14:45 gives 14*2+1
     * = 29 and 09:10 gives 18.
     */
    private int getTimeSlot() {

        int ret;

        if (BucketGlobals.premiumEnabled) {
            ret = settings.getAdCurrentHour();
        } else {
            // half-hour slot of the day in New Zealand time
            Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Changing the zone makes the calendar report hour and minute in that zone rather than
            // GMT.
            c.setTimeZone(TimeZone.getTimeZone("Pacific/Auckland"));
            ret = c.get(Calendar.HOUR_OF_DAY) * 2;
            if (c.get(Calendar.MINUTE) >= 30) {
                ret += 1;
            }
        }

        return ret;
    }

    /**
     * Builds pager pages from the controller's screen list. fragments maps each position to the
     * last fragment built for it; entries are overwritten and never removed.
     */
    private class ScreenPagerAdapter extends android.support.v13.app.FragmentStatePagerAdapter {

        Map<Integer, ContentModeSource> fragments = new HashMap<>();

        ScreenPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getItemPosition(Object object) {
            // always recreate the pages when the data set changes
            return POSITION_NONE;
        }

        /**
         * First drops an expired ad page: the slot no longer matches, setup is not showing and the
         * screen is off. It then builds a fragment for whatever type now sits at the position.
         * Content roots show a welcome view when their store holds no value, and unknown types get
         * a plain WallpaperFragment.
         */
        @Override
        public Fragment getItem(int position) {

            if (screens == null) {
                screens = screenManager.getActiveOrder();
            }

            Fragment fragment;

            if (screens.get(position) == BucketGlobals.ContentType.TYPE_AD_PREMIUM || screens.get(position) == BucketGlobals.ContentType.TYPE_AD_VIDEO) {

                if (getTimeSlot() != settings.getAdCurrentHour()) {

                    if (!swipeState.isSetupScreenShowing() && !isScreenOn()) {
                        // ad has expired - remove from screens
                        screens.remove(position);
                        pagerState.setCurrentlyShowingAnAd(false);
                        notifyDataSetChanged();
                    }

                }

            }

            if (screens.get(position) == BucketGlobals.ContentType.TYPE_WALLPAPER) {

                WallpaperRootFragment root = new WallpaperRootFragment();

                if (wallpaperStore.readValue().length() == 0) {
                    root.setShowWelcome(true);
                }

                fragment = root;

            } else if (screens.get(position) == BucketGlobals.ContentType.TYPE_HERALD) {

                HeraldRootFragment root = new HeraldRootFragment();

                if (heraldStore.readValue().length() == 0) {
                    root.setShowWelcome(true);
                }

                fragment = root;

            } else if (screens.get(position) == BucketGlobals.ContentType.TYPE_METSERVICE) {

                MetRootFragment root = new MetRootFragment();

                if (metServiceStore.readValue().length() == 0) {
                    root.setShowWelcome(true);
                }

                fragment = root;


            } else if (screens.get(position) == BucketGlobals.ContentType.TYPE_AD_PREMIUM) {

                fragment = new AdScreenFragment();

            } else if (screens.get(position) == BucketGlobals.ContentType.TYPE_AD_VIDEO) {

                fragment = new VideoAdFragment();

            } else {
                fragment = new WallpaperFragment();
            }

            ((Map) fragments).put(position, fragment);

            // Once the list has exactly as many entries as enabled content screens, no ad page
            // remains. Example: enabled count 2 and screens [WALLPAPER, METSERVICE] clear the
            // flag.
            if (pagerState.isCurrentlyShowingAnAd()) {
                if (screens.size() == screenManager.getEnabledCount()) {
                    pagerState.setCurrentlyShowingAnAd(false);
                }

            }

            return fragment;

        }

        /**
         * Shows every screen when sharing is enabled, otherwise a single page.
         */
        @Override
        public int getCount() {

            if (BucketGlobals.shareEnabled) {
                return getScreenCount();
            }

            return 1;

        }

    }

    /**
     * Swaps in a fresh active order from LockscreenSettings, which drops any ad page that was
     * prepended.
     */
    private void resetScreens() {
        screens = screenManager.getActiveOrder();
    }
}
