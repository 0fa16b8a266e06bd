/*
 * Runs one popup-ad round at a time for the lock screen: it asks the server for an ordered list of
 * ad servers, then tries them one after another until one yields an ad or the list runs out.
 * requestPopupAds starts a round, and requestPopupAdServerList sends the list request. onValue and
 * parseAdServers turn the answer into PopupConfig entries, and tryRequestAd dispatches the current
 * entry to the Facebook loader or one of two Google loaders. Every loader outcome comes back
 * through notifyAdResult, which either advances adServerIndex to the next entry or hands the
 * finished CachedPopup to the stored PopupCallback. The round state in requestInProgress,
 * lastRequestTime, popupResult, adServers and adServerIndex lives in one shared instance, and a
 * round ends either with a callback or silently through resetRequestState.
 */
package com.evdanex.skinny.popup;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.BucketWebDataTask;
import com.evdanex.skinny.ConnectivityChecker;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.StatusPrefs;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.ValueCallback;
import com.evdanex.skinny.core.ImageFileHelper;
import com.evdanex.skinny.core.PopupCallback;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements ValueCallback so that both server calls, the ad-server list request and the
 * registration check, report their raw answers to the same onValue method.
 */
public class PopupRequestHelper implements ValueCallback {

    /**
     * Shared instance created by getInstance; it keeps the Context of the first caller for as long
     * as it lives.
     */
    private static PopupRequestHelper instance = null;
    private final String logTag = "PopupRequestHelper";
    Context context;

    /**
     * Together with the two fields below, holds the most recently loaded ad object of each
     * network; notifyAdResult copies the one matching the finishing network into popupResult.ad.
     */
    private NativeAd nativeAd = null;
    private AdView bannerAdView = null;
    private NativeExpressAdView nativeExpressAdView = null;
    /**
     * Receiver of the round's outcome; it is replaced on every requestPopupAds call, even one that
     * starts no new round, so only the latest caller is told.
     */
    PopupCallback callback = null;
    private PopupAdRequestPreferences requestPreferences;
    private StatusPrefs deviceInfo;
    private RegistrationPrefs requestGuard;
    UserPrefs settings;
    /**
     * Popup being built for the current ad-server entry; it is null between rounds and cleared by
     * resetRequestState, which the loaders check before filling it.
     */
    private CachedPopup popupResult;

    /**
     * Used as the Context for the Google ad views, so it has to be set through setLockScreen
     * before a round reaches a Google entry.
     */
    BucketLockScreen lockScreen;

    /**
     * True from the start of a round until a callback or resetRequestState ends it; while true,
     * requestPopupAds starts nothing unless refreshIntervalMs has passed since lastRequestTime.
     */
    private boolean requestInProgress = false;
    final long refreshIntervalMs = 600000; // 10 mins
    private long lastRequestTime = 0;


    /**
     * Ordered entries from the last RequestPopupAd answer; null before the first list and after
     * tryRequestAd runs off the end. adServerIndex is the position of the entry being tried.
     */
    private LinkedList<PopupConfig> adServers = null;
    private int adServerIndex = 0;

    /**
     * Each preference helper is built once from the same context; settings supplies the server
     * address and port, the device identifiers and the stored time slot used by the requests
     * below.
     */
    private PopupRequestHelper(Context context) {
        this.context = context;
        this.settings = new UserPrefs(context);
        this.requestPreferences = new PopupAdRequestPreferences(context);
        this.deviceInfo = new StatusPrefs(context);
        this.requestGuard = new RegistrationPrefs(context);
    }

    /**
     * Lazily creates the shared instance on the first call; later calls ignore their context
     * argument.
     */
    public static PopupRequestHelper getInstance(Context context) {
        if(instance == null) {
            instance = new PopupRequestHelper(context);
        }
        return instance;
    }

    public void setLockScreen(BucketLockScreen lockScreen) {
        this.lockScreen = lockScreen;
    }


    /**
     * Starts a round. The state is marked as running and time-stamped before the list request goes
     * out, so a second call made while that request is pending is ignored.
     */
    public void requestPopupAds(PopupCallback callback) {
        BucketGlobals.logVerbose(logTag, "requestPopupAds()");

        this.callback = callback;
        // Example: a round started at time 0 and still running blocks a call at 300000 ms, but a
        // call at 600001 ms starts a fresh round anyway, dropping the unfinished round's
        // popupResult.
        if (!requestInProgress || new Date().getTime() > lastRequestTime + refreshIntervalMs) {
            BucketGlobals.logVerbose(logTag, "requestPopupAds!");
            // Clearing the result lets onValue treat the round as still waiting for the server
            // list.
            popupResult = null;
            requestInProgress = true;
            lastRequestTime = new Date().getTime();
            requestPopupAdServerList();
        }
    }

    /**
     * Tries the entry at index and returns false only when there is no list or index is past its
     * end, after clearing the list and ending the round. Otherwise it returns true once a load has
     * started or its failure has been passed to notifyAdResult. Example: with entries [facebook,
     * "x", google_banner] and no wifi, a Facebook error moves to index 1, "x" is skipped to 2, the
     * banner is refused for lack of wifi, and index 3 ends the list, so the callback receives
     * null.
     */
    public boolean tryRequestAd(int index) {
        BucketGlobals.logVerbose(logTag, "requestPopupAd()");
        // Stored so that notifyAdResult, called later from a load listener, knows which entry to
        // advance from.
        adServerIndex = index;
        boolean success = true;

        if (adServers != null && adServers.size() > index) {
            PopupConfig adServer = adServers.get(index);
            String adServerName = adServer.adServerName;

            BucketGlobals.logVerbose(logTag, "requestPopupAd, ad server name: " + adServerName);
            ConnectivityChecker connectivity = new ConnectivityChecker(context);
            if ("facebook".equals(adServerName) || "google_banner".equals(adServerName) || "google_native_express".equals(adServerName)) {

                // A fresh CachedPopup wraps this entry's config; the loaders write adId into that
                // config and notifyAdResult attaches the ad object.
                popupResult = new CachedPopup(adServer);

                switch (adServerName) {
                    case "facebook":
                        popupResult.adType = BucketGlobals.AdNetwork.FACEBOOK;
                        BucketGlobals.logVerbose(logTag, "requestPopupAd, request facebook ad");
                        requestFacebookAd(adServer);

                        break;
                    case "google_banner":
                        // only request google ads on wifi
                        if (connectivity.isWifi()) {
                            popupResult.adType = BucketGlobals.AdNetwork.GOOGLE_BANNER;
                            BucketGlobals.logVerbose(logTag, "requestPopupAd, request google banner ad");
                            requestGoogleBannerAd(adServer);
                        }
                        else {
                            BucketGlobals.logVerbose(logTag, "not on wifi, don't request google banner ad");
                            // Going through notifyAdResult instead of returning false moves
                            // straight on to the next entry and, past the last one, sends null to
                            // the callback.
                            notifyAdResult(BucketGlobals.AdNetwork.GOOGLE_BANNER, false);
                        }
                        break;
                    case "google_native_express":
                        // only request google ads on wifi
                        if (connectivity.isWifi()) {
                            popupResult.adType = BucketGlobals.AdNetwork.GOOGLE_NATIVE_EXPRESS;
                            BucketGlobals.logVerbose(logTag, "requestPopupAd, request google native express ad");
                            requestGoogleNativeExpressAd(adServer);
                        }
                        else {
                            BucketGlobals.logVerbose(logTag, "not on wifi, don't request google native express ad");
                            notifyAdResult(BucketGlobals.AdNetwork.GOOGLE_NATIVE_EXPRESS, false);
                        }
                        break;
                    default:
                        break;
                }

            }
            else { //unknown: next ad server
                // Each run of unknown names adds one recursion level; the value returned is that
                // of the first known entry or of the end of the list.
                adServerIndex++;
                BucketGlobals.logVerbose(logTag, "requestPopupAd, unknown ad server - try next: " + adServerIndex);
                return tryRequestAd(adServerIndex);
            }
        }
        else { //end of list: clear request state and return
            BucketGlobals.logVerbose(logTag, "requestPopupAd, failed! Reset request and return false");
            // With the list cleared, any later tryRequestAd call lands in this branch again until
            // a new list is parsed.
            adServers = null;
            adServerIndex = 0;
            resetRequestState();
            return false;
        }

        return success;
    }


    /**
     * Single exit for every loader outcome. On failure it moves to the next entry, and only when
     * that attempt reports the end of the list does it send null to the callback. On success it
     * attaches the stored ad object for adType to popupResult and hands the popup over; if that
     * object is missing, the callback receives null instead. Any exception ends the round and
     * reports null.
     */
    private void notifyAdResult(BucketGlobals.AdNetwork adType, boolean success) {
        try {
            if (!success) {
                adServerIndex++;
                //no further ad server left: notify caller with a result of null
                if (!tryRequestAd(adServerIndex) && callback != null) {
                    BucketGlobals.logVerbose(logTag, "popupAdResult() failed, send null back to callback receiver");
                    callback.onPopupReady(null);
                    requestInProgress = false;
                }
            } else {
                //set ad object after successful download
                if(callback != null) {
                    // For Facebook the object is the NativeAd, whose cover image has been
                    // downloaded by ImageDownloadTask by this point; for Google it is the loaded
                    // view itself.
                    if (adType == BucketGlobals.AdNetwork.FACEBOOK && nativeAd != null) {
                        BucketGlobals.logVerbose(logTag, "popupAdResult() cacheObject.ad is FB NativeAd");
                        popupResult.ad = nativeAd;
                    } else if (adType == BucketGlobals.AdNetwork.GOOGLE_BANNER && bannerAdView != null) {
                        BucketGlobals.logVerbose(logTag, "requestAdResult() cacheObject.ad is google banner ad");
                        popupResult.ad = bannerAdView;
                    } else if (adType == BucketGlobals.AdNetwork.GOOGLE_NATIVE_EXPRESS && nativeExpressAdView != null) {
                        BucketGlobals.logVerbose(logTag, "requestAdResult() cacheObject.ad is google native express ad");
                        popupResult.ad = nativeExpressAdView;
                    } else {
                        popupResult = null;
                    }
                    callback.onPopupReady(popupResult);
                }
                // Cleared even when no callback is set, so the next requestPopupAds call can start
                // a new round.
                requestInProgress = false;
            }
        }
        catch (Exception ex) {
            requestInProgress = false;
            popupResult = null;
            //notify caller with a result of null - since something went wrong
            callback.onPopupReady(null);
        }
    }


    // ****************************************** FACEBOOK AD REQUEST ********************************************************

    private void requestFacebookAd(final PopupConfig config) {

        // A new NativeAd is created for every attempt, replacing nativeAd. Errors report failure
        // directly, while a successful load reports its outcome only after the cover image
        // download.
        nativeAd = new NativeAd(context,  "YOUR_FACEBOOK_PLACEMENT_ID");

        // Set a listener to get notified when the ad was loaded.
        nativeAd.setAdListener(new AdListener() {

            @Override
            public void onError(Ad ad, AdError error) {
                BucketGlobals.logVerbose(logTag, "Native onError: " + error.getErrorMessage());
                notifyAdResult(BucketGlobals.AdNetwork.FACEBOOK, false);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Events from an earlier NativeAd that a newer request has replaced are dropped.
                if (ad != nativeAd) {
                    return;
                }

                // The cover image URL serves both as the link sent to the registration check and
                // as the file downloaded for the popup.
                final NativeAd.Image coverImage = nativeAd.getAdCoverImage();
                BucketGlobals.logVerbose(logTag, "Loading Facebook popup ad with coverImage: " + coverImage.getUrl());

                //hash ad title + subtitle
                String adId = String.valueOf(nativeAd.getAdTitle().concat(nativeAd.getAdSubtitle()).hashCode());
                // In debug builds, a cover URL that contains this host after its first character
                // gets a fixed id instead of the hash.
                if (BucketGlobals.debugEnabled && coverImage.getUrl().indexOf("dragon.ak.fbcdn.net") > 0) {
                    adId = "facebook-test";
                }
                // popupResult can already be null here if resetRequestState or a new round ran
                // while the ad was loading; the entry is then treated as failed.
                if (popupResult != null && popupResult.config != null) { //handle weirdness
                    // The ad id is the decimal hashCode of title plus subtitle, so it can be
                    // negative. It is stored in adId.
                    popupResult.config.adId = adId;

                    // The registration answer arrives in onValue and is only logged, so the image
                    // download below alone decides this entry's outcome.
                    callPopupRegCheck(adId, config.adServerId, coverImage.getUrl());

                    //download cover image - the result is reported through notifyAdResult
                    downloadImage(coverImage.getUrl(), BucketGlobals.AdNetwork.FACEBOOK);
                }
                else {
                    notifyAdResult(BucketGlobals.AdNetwork.FACEBOOK, false);
                }
            }

            @Override
            public void onAdClicked(Ad ad) {
                BucketGlobals.logVerbose(logTag, "Native: onAdClicked");
            }
        });

        // Initiate a request to load the ad.
        nativeAd.loadAd();
    }

    // ****************************************** GOOGLE BANNER AD REQUEST ********************************************************

    private void requestGoogleBannerAd(final PopupConfig config) {

        try {
            // The view is built on lockScreen with a medium-rectangle size and the entry's
            // adUnitId; any exception while building or starting the load counts as a failure of
            // this entry.
            final AdView adView = new AdView(lockScreen);
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adView.setAdUnitId(config.adUnitId);
            adView.setAdListener(new com.google.android.gms.ads.AdListener() {

                // Makes each view report a single outcome, loaded or failed, even if more than one
                // load event fires.
                private boolean handled = false;

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    BucketGlobals.logVerbose(logTag, "Google Banner ad closed");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    if(!handled) {
                        handled = true;
                        // The error code only selects a log line; every code leads to the same
                        // result: drop the view and move to the next entry.
                        switch (errorCode) {
                            case AdRequest.ERROR_CODE_INTERNAL_ERROR: //An internal error occurred.
                                BucketGlobals.logVerbose(logTag, "requestGoogleBannerAd onAdFailedToLoad: ERROR_CODE_INTERNAL_ERROR");
                                break;
                            case AdRequest.ERROR_CODE_INVALID_REQUEST: //Invalid request
                                BucketGlobals.logVerbose(logTag, "requestGoogleBannerAd onAdFailedToLoad: ERROR_CODE_INVALID_REQUEST");
                                break;
                            case AdRequest.ERROR_CODE_NETWORK_ERROR: //network error
                                BucketGlobals.logVerbose(logTag, "requestGoogleBannerAd onAdFailedToLoad: ERROR_CODE_NETWORK_ERROR");
                                break;
                            case AdRequest.ERROR_CODE_NO_FILL: //no fill
                                BucketGlobals.logVerbose(logTag, "requestGoogleBannerAd onAdFailedToLoad: ERROR_CODE_NO_FILL");
                                break;
                            default:
                                break;
                        }

                        bannerAdView = null;
                        notifyAdResult(BucketGlobals.AdNetwork.GOOGLE_BANNER, false);
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    BucketGlobals.logVerbose(logTag, "Google Banner ad left application");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    BucketGlobals.logVerbose(logTag, "Google Banner ad opened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    BucketGlobals.logVerbose(logTag, "Google Banner ad left application");
                    if(!handled) {
                        handled = true;

                        if (popupResult != null && popupResult.config != null) { //handle weirdness
                            popupResult.config.adId = "10"; //no ad id is provided w/ google banner - any non-null val will do
                            BucketGlobals.logVerbose(logTag, "Adview: " + String.valueOf(adView));

                            BucketGlobals.logVerbose(logTag, "BannerAdView: " + String.valueOf(adView));
                            // The view is stored before notifyAdResult so that its success branch
                            // finds a non-null bannerAdView to attach.
                            bannerAdView = adView;
                            notifyAdResult(BucketGlobals.AdNetwork.GOOGLE_BANNER, true);
                        }
                        else {
                            notifyAdResult(BucketGlobals.AdNetwork.GOOGLE_BANNER, false);
                        }
                    }
                }
            });
            // A default request with no targeting; the outcome arrives later in one of the
            // listener methods above.
            adView.loadAd(new AdRequest.Builder().build());
        }
        catch(Exception ex) {
            notifyAdResult(BucketGlobals.AdNetwork.GOOGLE_BANNER, false);
        }

    }

    // ****************************************** GOOGLE NATIVE EXPRESS AD REQUEST ********************************************************

    private void requestGoogleNativeExpressAd(final PopupConfig config) {

        try {
            // Same flow as the banner loader, but the loaded view is kept in nativeExpressAdView.
            final NativeExpressAdView nativeView = new NativeExpressAdView(lockScreen);
            nativeView.setAdSize(AdSize.MEDIUM_RECTANGLE);
            nativeView.setAdUnitId(config.adUnitId);
            nativeView.setAdListener(new com.google.android.gms.ads.AdListener() {

                private boolean handled = false;

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    BucketGlobals.logVerbose(logTag, "Google Native ad closed");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                    if(!handled) {
                        handled = true;
                        // As in the banner loader, every error code leads to the same failure
                        // report; only the log line differs.
                        switch (errorCode) {
                            case AdRequest.ERROR_CODE_INTERNAL_ERROR: //An internal error occurred.
                                BucketGlobals.logVerbose(logTag, "requestGoogleBannerAd onAdFailedToLoad: ERROR_CODE_INTERNAL_ERROR");
                                break;
                            case AdRequest.ERROR_CODE_INVALID_REQUEST: //Invalid request
                                BucketGlobals.logVerbose(logTag, "requestGoogleBannerAd onAdFailedToLoad: ERROR_CODE_INVALID_REQUEST");
                                break;
                            case AdRequest.ERROR_CODE_NETWORK_ERROR: //network error
                                BucketGlobals.logVerbose(logTag, "requestGoogleBannerAd onAdFailedToLoad: ERROR_CODE_NETWORK_ERROR");
                                break;
                            case AdRequest.ERROR_CODE_NO_FILL: //no fill
                                BucketGlobals.logVerbose(logTag, "requestGoogleBannerAd onAdFailedToLoad: ERROR_CODE_NO_FILL");
                                break;
                            default:
                                break;
                        }
                        nativeExpressAdView = null;
                        notifyAdResult(BucketGlobals.AdNetwork.GOOGLE_NATIVE_EXPRESS, false);
                    }
                }

                @Override
                public void onAdLeftApplication() {
                    super.onAdLeftApplication();
                    BucketGlobals.logVerbose(logTag, "Google Native ad left application");
                }

                @Override
                public void onAdOpened() {
                    super.onAdOpened();
                    BucketGlobals.logVerbose(logTag, "Google Native Express ad opened");
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if(!handled) {
                        handled = true;
                        if (popupResult != null && popupResult.config != null) { //handle weirdness
                            popupResult.config.adId = "10"; //no ad id is provided w/ google ads - any non-null val will do
                            // Stored before notifying for the same reason as bannerAdView.
                            nativeExpressAdView = nativeView;
                            notifyAdResult(BucketGlobals.AdNetwork.GOOGLE_NATIVE_EXPRESS, true);
                        }
                        else {
                            notifyAdResult(BucketGlobals.AdNetwork.GOOGLE_NATIVE_EXPRESS, false);
                        }
                    }
                }
            });
            nativeView.loadAd(new AdRequest.Builder().build());
        }
        catch(Exception ex) {
            notifyAdResult(BucketGlobals.AdNetwork.GOOGLE_NATIVE_EXPRESS, false);
        }

    }



    /**
     * Reports the chosen ad to the server with adServerId, the ad id and the URL-encoded image
     * link on a background BucketWebDataTask, and does nothing without a connection. Its answer
     * reaches onValue with type PopupRegCheck.
     */
    private void callPopupRegCheck(String adid, int adServerId, String link) {
        BucketGlobals.logVerbose(logTag, "callPopupRegCheck()");

        ConnectivityChecker checker = new ConnectivityChecker(context);
        if (checker.isConnected()) {

            //fix for any url parse errors: trim link to 2000 chars max
            String encoded = BucketGlobals.urlEncode(link);
            // The cut applies to the encoded text: a 2500-character encoded link keeps its first
            // 2000 characters, and one of 150 stays as it is.
            encoded = encoded.substring(0,Math.min(encoded.length(), 2000));

            java.net.URL requestUrl = null;
            try {
                // productid is fixed at 1, and adid is appended without encoding, unlike the link
                // and the hashed identifier.
                String urlstr = "https://" + settings.getServerDomainAddress() + ":" + settings.getServerPort()
                        + "/BucketServer/PopupRegCheck"
                        + "?mobile=" + settings.getMobile()
                        + "&hash=" + BucketGlobals.urlEncode(settings.getUniqueIdentifier())
                        + "&productid=" + String.valueOf(1)
                        + "&adserverid=" + adServerId
                        + "&adid=" + adid
                        + "&link=" + encoded;

                requestUrl = new URL(urlstr);
            }
            catch (MalformedURLException urlex) {
                BucketGlobals.logError(urlex);
            }

            BucketWebDataTask task = new BucketWebDataTask(context);
            task.setListener(this);
            task.execute(requestUrl);

            BucketGlobals.logVerbose(logTag, "callPopupRegCheck() - adServerId=" + adServerId + ", adid=" + adid
                + ", imageLink=" + encoded);
        } else {
            BucketGlobals.logVerbose(logTag, "callPopupRegCheck() - no internet connection");
        }
    }

    /**
     * Sends the list request only when four gates pass: a connection, requestPreferences allowing
     * a check, image wallpaper on or a time slot different from the stored one, and no setup
     * screen showing. A failed gate ends the round silently through resetRequestState, so the
     * callback is never called for it.
     */
    private void requestPopupAdServerList() {
        BucketGlobals.logVerbose(logTag, "requestPopupAdServerList()");
        ConnectivityChecker connectivity = new ConnectivityChecker(context);
        if (connectivity.isConnected()) {

            BucketGlobals.logVerbose(logTag, "requestPopupAdServerList() - connected to internet");

            //Check cache to see if we should send...
            if (requestPreferences.shouldCheckPopupAd()) {
                if (settings.isImageWallpaper() || //...if image wallpaper is enabled or...
                        getTimeSlot() != settings.getAdCurrentHour()) { //...on expired timeslot
                     if (!requestGuard.isSetupScreenShowing()) { //lastly, don't request popup info during setup


                         BucketGlobals.logVerbose(logTag, "requestPopupAdServerList() - REQUEST ad server list");


                         URL requestUrl = null;
                         try {
                             // The query carries the device identifier, a URL-encoded JSON of
                             // device details, whether the Facebook app is installed, the wifi
                             // state, the SDK level and a fixed app version of 17.
                             String urlstr = "https://" + settings.getServerDomainAddress() + ":" + settings.getServerPort()
                                     + "/BucketServer/RequestPopupAd"
                                     + "?mobile=" + settings.getMobile()
                                     + "&hash=" + BucketGlobals.urlEncode(settings.getUniqueIdentifier())
                                     + "&jsondata=" + BucketGlobals.urlEncode(buildUserExtraDetails())
                                     + "&fb_installed=" + isFacebookInstalled() + "&wifi=" + connectivity.isWifi()
                                     + "&android_sdk_version=" + Build.VERSION.SDK_INT + "&app_version=17";


                             requestUrl = new URL(urlstr);
                         }
                         catch (MalformedURLException urlex) {
                             BucketGlobals.logError(urlex);
                         }

                         BucketWebDataTask task = new BucketWebDataTask(context);
                         task.setListener(this);
                         task.execute(requestUrl);
                         // The answer arrives in onValue; returning here keeps the round open
                         // until then.
                         return;
                    }
                }
            }
        }

        //cache is up to date or no internet connection: reset request state
        BucketGlobals.logVerbose(logTag, "requestPopupAdServerList() - reset request state");

        // Reached when any gate above failed.
        resetRequestState();
    }

    /**
     * Returns a half-hour slot from 0 to 47. Example: 14:45 in Auckland gives 14 * 2 + 1 = 29, and
     * 14:10 gives 28. Premium mode returns the stored slot, so the slot check in
     * requestPopupAdServerList never counts as expired there.
     */
    private int getTimeSlot() {
        int currentHour = 0;
        if (BucketGlobals.premiumEnabled) { //premium mode: use the stored slot
            currentHour = settings.getAdCurrentHour();
        }
        else { //free mode: compute the slot from New Zealand time
            Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
            // Changing the zone keeps the same instant, so the get calls below return Auckland
            // wall-clock fields.
            cal.setTimeZone(TimeZone.getTimeZone("Pacific/Auckland"));
            currentHour = cal.get(Calendar.HOUR_OF_DAY) * 2; //2 slots per hour
            if (cal.get(Calendar.MINUTE) >= 30) {
                currentHour++; //the last half hour we will move to next timeslot
            }
        }

        return currentHour;
    }


    /**
     * Receives the answers of both server calls, told apart by their "type" field. A
     * "RequestPopupAd" answer continues the round. A "PopupRegCheck" answer is only logged, so the
     * round stays open while the image download runs. An empty answer, an unknown type or a parse
     * error ends the round while the server list is awaited (popupResult is still null then);
     * once an ad is loading, the image download ends it.
     */
    @Override
    public void onValue(String value) {
        BucketGlobals.logVerbose(logTag, "result: " + value);

        JSONObject obj = null;
        try {
            if (!BucketGlobals.isEmpty(value)) {
                obj = new JSONObject(value);

                // getString throws when type is missing; the exception is logged and control falls
                // through to the reset check below.
                String type = obj.getString("type");
                if (type.equals("RequestPopupAd")) {
                    BucketGlobals.logVerbose(logTag, "RequestPopupAd result: " + value);
                    parseAdServers(obj);
                    return;
                }
                else if (type.equals("PopupRegCheck")) {
                    BucketGlobals.logVerbose(logTag, "PopupRegCheck result: " + value);
                    return;
                }

            }
        }
        catch (Exception ex) {
            BucketGlobals.logError(ex);
        }

        // While an ad is loading, popupResult is non-null, so a late or broken registration answer
        // cannot end the round that the image download still owns.
        if (popupResult == null) {
            resetRequestState();
        }
    }

    /**
     * Builds adServers from the "ad_server" array in server order and starts the fallback chain at
     * index 0. Every field read is required: a missing key or a wrong type throws, and the catch
     * ends the round without calling the callback, as does an answer without "ad_server". An empty
     * array ends the round the same silent way, through the end-of-list branch of tryRequestAd.
     */
    private void parseAdServers(JSONObject response) {
        try {
            if (response.has("ad_server")) {

                adServers = new LinkedList();

                JSONArray array = response.getJSONArray("ad_server");
                for(int i=0;i<array.length();i++){
                    JSONObject ad_server = (JSONObject) array.get(i);
                    PopupConfig adServer = new PopupConfig(ad_server.getInt("id"), ad_server.getString("name"),
                            ad_server.getString("publisher_id"), ad_server.getString("site_id"), ad_server.getString("adserver_ad_id"),
                            ad_server.getString("adserver_url"),
                            ad_server.getInt("popup_type_id"));

                    JSONObject ad = ad_server.getJSONObject("ad");
                    // The ad's timeout becomes the popup display time in seconds.
                    adServer.displayDurationSec = ad.getInt("timeout");

                    // These fields are filled only when image_url is not empty.
                    if (!"".equals(ad.getString("image_url"))) {
                        adServer.imageUrl = ad.getString("image_url");
                        adServer.clickUrl = ad.getString("click_link");
                        adServer.adId = ad.getString("id");
                        adServer.imageUrlHash = ad.getString("image_url_hash");
                        adServer.mediaData = ad.getString("mediaData");
                        adServer.impressionUrl = ad.getString("impression_link");
                    }

                    // The beacons array is required because getJSONArray throws when it is absent;
                    // an empty array adds no URLs.
                    if (ad.getJSONArray("beacons") != null && ad.getJSONArray("beacons").length() > 0) {
                        for (int j=0; j<ad.getJSONArray("beacons").length(); j++) {
                            JSONObject beacon_obj = (JSONObject) ad.getJSONArray("beacons").get(j);
                            // Beacon URLs are appended to beaconUrls in server order.
                            adServer.beaconUrls.add(beacon_obj.getString("beacon"));
                        }
                    }

                    adServers.add(adServer);
                }

                BucketGlobals.logVerbose(logTag, "processPopupAdResponse() - requestPopupAd index 0");
                // The return value is ignored here; an empty list has already ended the round
                // through tryRequestAd's own reset.
                tryRequestAd(0);
                return;
            }
        }
        catch (Exception ex) {
            BucketGlobals.logVerbose(logTag, "Unable to interpret result from server (is it in lockout period?");
            BucketGlobals.writeBucketLog("Unable to interpret result from server (is it in lockout period?");
            BucketGlobals.writeLogLine(context, "cannot interpret");
        }

        resetRequestState();
    }


    /**
     * Starts a background download of the cover image, whose outcome reaches notifyAdResult for
     * adType once the task finishes. A malformed URL leaves imageUrl null, and the task then
     * reports failure.
     */
    private void downloadImage(String adImageUrl, BucketGlobals.AdNetwork adType) {
            java.net.URL imageUrl = null;
            try {
                imageUrl = new URL(adImageUrl);
            }
            catch (MalformedURLException urlex) {
                BucketGlobals.logError(urlex);
            }
            ImageDownloadTask task = new ImageDownloadTask(adType);
            task.execute(imageUrl);
    }


    /**
     * Downloads one ad image off the main thread and passes the outcome as the text "true" or
     * "false" from doInBackground to onPostExecute, which AsyncTask runs on the main thread.
     */
    private class ImageDownloadTask extends AsyncTask<URL, Integer, String> {

        private BucketGlobals.AdNetwork adType = null;

        public ImageDownloadTask(BucketGlobals.AdNetwork adType) {
            super();
            this.adType = adType;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(URL... imagesUrls) {
            return this.downloadInBackground(imagesUrls);
        }

        @Override
        protected void onPostExecute(String result) {
            this.onDownloadFinished(result);
        }

        protected String downloadInBackground(URL... imageUrls) {
            String result = "true";
            ImageFileHelper imageFileHelper = new ImageFileHelper(context);

            boolean finished = false;
            try {
                BucketGlobals.logVerbose(logTag, "BackgroundDownloadPopup: " + imageUrls[0].toString());
                // ImageFileHelper stores the image under the network's ad and image keys; a false
                // return or any exception sets the result to "false".
                finished = imageFileHelper.downloadImage(adType.getAdKey(), adType.getImageKey(), imageUrls[0].toString());
            } catch (Exception e) {
                BucketGlobals.logVerbose(logTag, "Failed to download image: " + e.getLocalizedMessage());
                BucketGlobals.logError(e);
                result = "false";
            }


            if (!finished) {
                result = "false";
            }

            BucketGlobals.logVerbose(logTag, "Image download successful: " + result);
            return result;
        }

        protected void onDownloadFinished(String result) {
            // This is the point at which a Facebook attempt either succeeds or moves on to the
            // next entry.
            if (result.equals("true")) {
                notifyAdResult(adType, true); //notify image download complete - this is where we actually finished the request
            }
            else {
                notifyAdResult(adType, false);
            }
        }
    }

    /**
     * Ends the round so the next requestPopupAds call starts a new one. The callback is not
     * called, and adServers and adServerIndex are left as they are.
     */
    public void resetRequestState() {
        requestInProgress = false;
        popupResult = null;
    }


    /**
     * Returns the text "true" or "false" for the query string; getApplicationInfo throws
     * NameNotFoundException when the package is not installed.
     */
    private String isFacebookInstalled() {
        String result = "false";
        PackageManager manager = context.getPackageManager();
        try {
            manager.getApplicationInfo("com.facebook.katana", 0);
            result = "true";
        }
        catch (PackageManager.NameNotFoundException ex) {
            //we'll just leave result false
        }

        return result;
    }

    /**
     * Builds a UserExtraDetails JSON string with carrier, phone number, advertising id,
     * capitalized device model and version 17. A failure reading the carrier leaves it empty, and
     * a JSON error is logged, returning the fields added so far.
     */
    private String buildUserExtraDetails() {
        String phoneNumber = "";
        String carrierName = "";
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(
                    Context.TELEPHONY_SERVICE);
            carrierName = manager.getNetworkOperatorName();
        }
        catch (Exception ex) {}

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "UserExtraDetails");
            obj.put("carrier", carrierName);
            obj.put("phone_number", phoneNumber);
            obj.put("advertising_id", settings.getAdvertisingId());
            obj.put("device", getDeviceModel());
            obj.put("version", 17);
        }
        catch (Exception ex) {
            BucketGlobals.logError(ex);
        }

        return obj.toString();
    }

    private String getDeviceModel() {
        String model = android.os.Build.MODEL;
        return capitalizeFirst(model);
    }

    private String capitalizeFirst(String s) {
        // Example: "pixel 3" becomes "Pixel 3", "Nexus" is returned unchanged, and null or empty
        // input gives "".
        if(s == null || s.length() == 0)return "";
        char first = s.charAt(0);
        if(Character.isUpperCase(first))
            return s;
        else
            return Character.toUpperCase(first) + s.substring(1);
    }


    /**
     * Only logs; no listeners or ad views are released here.
     */
    public void onDestroy() {
        BucketGlobals.logVerbose(logTag, "onDestroy()");
    }

}
