/*
 * Collects swipe, impression and content-view counts and reports them to the backend as HTTPS GET
 * requests whose query string carries a URL-encoded JSON summary, also sending Adjust events and
 * optional tracking-pixel fetches. One process-wide instance holds contentList (entries added
 * through addContentEntry since the last report), feedPosition and videoPosition; the reporting
 * methods read these into buildSwipeJson and clear them once a request is queued. The counters
 * live in SwipeStats, which those methods reset right after queuing. Requests run on
 * BucketWebDataTask with this object as listener, and onValue may then start AdIdTask to store the
 * Google advertising id.
 */
package com.evdanex.skinny.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketWebDataTask;
import com.evdanex.skinny.ConnectivityChecker;
import com.evdanex.skinny.StatusPrefs;
import com.evdanex.skinny.SwipeStats;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.ValueCallback;
import com.evdanex.skinny.debug.TestSettings;
import com.evdanex.skinny.model.ContentLive;
import com.evdanex.skinny.popup.CachedPopup;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Helper to keep track of swipe stats and report them to the server
 */
public class SwipeEventHelper implements ValueCallback {
    /**
     * Created by the first getInstance call, and the Context from that call is the one kept; later
     * Context arguments are ignored.
     */
    static private SwipeEventHelper instance = null;
    final private String tag = "SwipeEventHelper";
    SwipeStats impressionStore;
    StatusPrefs adSettings;
    UserPrefs serverConfig;
    ConnectivityChecker networkStatus;
    /**
     * Holds at most one entry per combination of type id, feed type id and feed id; repeated
     * entries are merged by addContentEntry.
     */
    ArrayList<ContentLive> contentList;
    /**
     * Index into contentList used by recordFeedView; set from outside through setFeedPosition.
     */
    int feedPosition;
    private Context context;
    /**
     * -1 means no video position; it is added to URLs only when above -1 and goes back to -1 after
     * a swipe is reported.
     */
    private int videoPosition = -1;

    private SwipeEventHelper(Context context) {
        this.context = context;
        impressionStore = new SwipeStats(this.context);
        adSettings = new StatusPrefs(this.context);
        serverConfig = new UserPrefs(this.context);
        networkStatus = new ConnectivityChecker(this.context);
        contentList = new ArrayList<>();
        feedPosition = 0;
    }

    static public SwipeEventHelper getInstance(Context context) {
        if (SwipeEventHelper.instance == null) {
            SwipeEventHelper.instance = new SwipeEventHelper(context);
        }

        return SwipeEventHelper.instance;
    }

    public void countScreenOnImpression() {
        this.impressionStore.recordScreenOnImpression();

        BucketGlobals.logVerbose("SwipeEventHelper", "Count screen on impression");
    }

    /**
     * Sets the clicks of the entry at feedPosition to exactly 1 rather than incrementing them; a
     * position beyond the list is ignored.
     */
    public void recordFeedView () {
        BucketGlobals.logVerbose("SwipeEventHelper", "Current feedpos: " + String.valueOf(feedPosition));
        if (contentList.size() > feedPosition) {
            ContentLive localLive = contentList.get(feedPosition);
            localLive.setClicks(1);
            contentList.set(feedPosition, localLive);
        }
    }

    /**
     * Sends only when connected and the store has any activity, with clicks fixed at 0 and the
     * screen-on count taken from the parameter rather than the store. contentList is cleared in
     * every case, even when nothing was sent.
     */
    public void sendScreenOnImpressions(int screenOnImpressions) {
        Boolean isConnected = networkStatus.isConnected();

        BucketGlobals.logVerbose("SwipeEventHelper", "sendScreenOnImpressions: " + String.valueOf(impressionStore.getScreenOnImpressions()));

        if(isConnected) {
            if(impressionStore.hasAnyActivity()) {
                StringBuilder fromURL = new StringBuilder("https://").append(this.serverConfig.getServerDomainAddress());
                fromURL.append(":").append(this.serverConfig.getServerPort()).append("/BucketServer/OemUserSwipe?mobile=")
                        .append(this.serverConfig.getMobile());
                fromURL.append("&productid=1").append("&hash=")
                        .append(this.serverConfig.getUniqueIdentifier()).append("&wifi=").append(networkStatus.isWifi());

                URL url = null;
                try {
                    fromURL.append("&jsondata=").append(BucketGlobals.urlEncode(buildSwipeJson(0, impressionStore.getImpressions(), screenOnImpressions)));
                    url = new URL(fromURL.toString());
                } catch (MalformedURLException e) {
                    BucketGlobals.logError(e);
                }

                BucketWebDataTask localWebTask = new BucketWebDataTask(context);
                localWebTask.setListener(this);
                localWebTask.execute(url);

                BucketGlobals.logVerbose("SwipeEventHelper", "send off screen impressions");

                // Counters are reset as soon as the request is queued, without waiting for the
                // response in onValue.
                impressionStore.resetAll();

                BucketGlobals.logVerbose("SwipeEventHelper", "after reset:");
                BucketGlobals.logVerbose("SwipeEventHelper", impressionStore.toString());
                fetchAdOptPixel(this.serverConfig.getAdOptUrl());
            }
        }
        contentList.clear();
    }

    /**
     * Reports an ad swipe, with the recorded content, to the server
     * and tracks it as an Adjust event.
     */
    public void registerAdSwipe() {
        if (this.networkStatus.isConnected()) {
            // previousIndex reports one fewer than the stored screen-on count, floored at 0: a
            // stored 3 is sent as 2 and 0 stays 0.
            int screenOnImpressions =  previousIndex(impressionStore.getScreenOnImpressions());
            StringBuilder fromURL = new StringBuilder("https://").append(this.serverConfig.getServerDomainAddress())
                    .append(":" + this.serverConfig.getServerPort()).append("/BucketServer/OemUserSwipe?mobile=")
                    .append(this.serverConfig.getMobile()).append("&productid=1").append("&hash=")
                    .append(this.serverConfig.getUniqueIdentifier()).append("&wifi=").append(String.valueOf(this.networkStatus.isWifi()));

            // An ad swipe is reported as one click and zero impressions.
            fromURL.append("&jsondata=").append(BucketGlobals.urlEncode(buildSwipeJson(1, 0, screenOnImpressions)));

            // The ad id is added only while an ad is showing and a video ad is available; the
            // video position is added only if one was set. registerUserSwipe instead requires a
            // set position for both.
            if (this.adSettings.isCurrentlyShowingAnAd() && this.serverConfig.isVideoAdAvailable()) {
                fromURL.append("&adid=").append(String.valueOf(this.serverConfig.getAdId()));

                if (this.videoPosition > -1) {
                    fromURL.append("&videoPosition=").append(String.valueOf(this.videoPosition));
                }
            }

            URL url = null;
            try {
                url = new URL(fromURL.toString());
            } catch (MalformedURLException e) {
                BucketGlobals.logError(e);
            }

            BucketWebDataTask localWebTask = new BucketWebDataTask(this.context);
            localWebTask.setListener(this);

            localWebTask.execute(url);

            BucketGlobals.logVerbose("SwipeEventHelper", "send off to register ad swipe");

            // Only the screen-on counter is reset here; other impression counts carry over into
            // the next report.
            this.impressionStore.resetScreenOnImpressions();
            this.videoPosition = -1;
            contentList.clear();
        }
        //Adjust impression event
        Adjust.trackEvent(new AdjustEvent("YOUR_ADJUST_IMPRESSION_EVENT_TOKEN"));
    }

    /**
     * Passes the popup's ad id and ad server id through unchanged; the server id is converted with
     * String.valueOf.
     */
    public void registerPopup(boolean swiped, CachedPopup popup) {
        registerPopupClickOrImpression(swiped, popup.config.adId, String.valueOf(popup.config.adServerId));
    }

    public void registerPopupClickOrImpression(boolean swiped, String adId, String adServerId) {
        // Reports only when connected and ads are disabled. The Adjust event at the end is sent in
        // every case, including offline and ads-enabled.
        if (this.networkStatus.isConnected() && !BucketGlobals.adsEnabled) {
            BucketGlobals.logVerbose("SwipeEventHelper", "registerPopup Impression/Click");
            int impressionCount = 0;
            int clickCount = 1;

            // swiped reports one impression and no click; otherwise one click and no impression.
            if(swiped) {
                impressionCount = 1;
                clickCount = 0;
            }

            String jsondata = "";
            //send the recorded content along, if there is any
            if(!contentList.isEmpty()) {
                // The impression is recorded before the counts are read, so the JSON already
                // includes this one. With an empty contentList the jsondata parameter is sent
                // empty and the impression is not recorded.
                impressionStore.recordImpression();

                int screenOnImpressions = previousIndex(impressionStore.getScreenOnImpressions());

                String tmpJson = buildSwipeJson(0, impressionStore.getImpressions(), screenOnImpressions);

                jsondata = BucketGlobals.urlEncode(tmpJson);
            }

            // adId and adServerId are appended without URL encoding, so callers must pass
            // URL-safe values.
            StringBuilder fromURL = new StringBuilder("https://").append(this.serverConfig.getServerDomainAddress())
                    .append(":").append(this.serverConfig.getServerPort()).append("/BucketServer/UserSwipePopup?mobile=")
                    .append(this.serverConfig.getMobile()).append("&hash=").append(this.serverConfig.getUniqueIdentifier())
                    .append("&productid=1")
                    .append("&adid=").append(adId).append("&adserverid=").append(adServerId).append("&impressions=")
                    .append(String.valueOf(impressionCount)).append("&clicks=").append(String.valueOf(clickCount))
                    .append("&wifi=" + String.valueOf(networkStatus.isWifi()) + "&jsondata=" + jsondata);

            URL url = null;
            try {
                url = new URL(fromURL.toString());
            } catch (MalformedURLException e) {
                BucketGlobals.logError(e);
            }

            BucketWebDataTask localWebTask = new BucketWebDataTask(this.context);
            localWebTask.setListener(this);

            localWebTask.execute(url);

            BucketGlobals.logVerbose("SwipeEventHelper", "send off to register popup impression/click");

            // Resets all counters even when no JSON was attached.
            this.impressionStore.resetAll();
            contentList.clear();
        } else {
            if (BucketGlobals.adsEnabled) {
                BucketGlobals.logVerbose("SwipeEventHelper", "Clicks/Impressions disabled for popups");
            }
        }

        if(swiped) {
            Adjust.trackEvent(new AdjustEvent("YOUR_ADJUST_SWIPE_EVENT_TOKEN"));
        } else {
            Adjust.trackEvent(new AdjustEvent("YOUR_ADJUST_IMPRESSION_EVENT_TOKEN"));
        }
    }

    /**
     * Reports a video ad swipe to the server.
     */
    public void registerUserVideoSwipe() {
        // Sends no JSON and leaves the counters and contentList untouched; only videoPosition is
        // cleared. Unlike the other requests, the hash is URL-encoded here.
        if (this.networkStatus.isConnected()) {
            BucketGlobals.logVerbose("SwipeEventHelper", "registerUserVideoSwipe:");

            StringBuilder fromURL = new StringBuilder("https://").append(this.serverConfig.getServerDomainAddress())
                    .append(":" + this.serverConfig.getServerPort()).append("/BucketServer/UserVideoSwipe?mobile=")
                    .append(this.serverConfig.getMobile())
                    .append("&hash=").append(BucketGlobals.urlEncode(this.serverConfig.getUniqueIdentifier()))
                    .append("&wifi=").append(String.valueOf(this.networkStatus.isWifi()))
                    .append("&adId=").append(this.serverConfig.getAdId());

            URL url = null;

            try {
                url = new URL(fromURL.toString());
            } catch (MalformedURLException e) {
                BucketGlobals.logError(e);
            }

            BucketWebDataTask localWebTask = new BucketWebDataTask(this.context);
            localWebTask.setListener(this);

            localWebTask.execute(url);

            BucketGlobals.logVerbose("SwipeEventHelper", "send off to register user video swipe url");

            this.videoPosition = -1;
        }
    }

    /**
     * Records a user swipe and reports it, with the
     * recorded content, to the backend system
     */
    public void registerUserSwipe() {
        if (this.networkStatus.isConnected()) {
            // The impression is recorded in both branches, so a swipe made offline is still
            // counted and goes out with the next connected report.
            impressionStore.recordImpression();

            BucketGlobals.logVerbose("SwipeEventHelper", "registerUserSwipe:");

            int screenOnImpressions =  previousIndex(impressionStore.getScreenOnImpressions());
            StringBuilder fromURL = new StringBuilder("https://").append(this.serverConfig.getServerDomainAddress());
            fromURL.append(":").append(this.serverConfig.getServerPort()).append("/BucketServer/OemUserSwipe?mobile=")
                    .append(this.serverConfig.getMobile());
            fromURL.append("&productid=1").append("&hash=")
                    .append(this.serverConfig.getUniqueIdentifier()).append("&wifi=").append(String.valueOf(this.networkStatus.isWifi()));

            fromURL.append("&jsondata=").append(BucketGlobals.urlEncode(buildSwipeJson(0,impressionStore.getImpressions(), screenOnImpressions)));

            // Both the ad id and the video position are sent only when a position was set while a
            // video ad is showing.
            if (this.adSettings.isCurrentlyShowingAnAd() && this.serverConfig.isVideoAdAvailable()) {
                if (this.videoPosition > -1) {
                    fromURL.append("&adid=").append(String.valueOf(this.serverConfig.getAdId()));
                    fromURL.append("&videoPosition=").append(String.valueOf(this.videoPosition));
                }
            }

            URL url = null;

            try {
                url = new URL(fromURL.toString());
            } catch (MalformedURLException e) {
                BucketGlobals.logError(e);
            }

            BucketWebDataTask localWebTask = new BucketWebDataTask(context);
            localWebTask.setListener(this);

            localWebTask.execute(url);

            BucketGlobals.logVerbose("SwipeEventHelper", "send off to register user swipe url");

            impressionStore.resetAll();
            videoPosition = -1;
            // Every connected user swipe also triggers a fetch of the configured tracking pixel.
            fetchAdOptPixel(this.serverConfig.getAdOptUrl());
            contentList.clear();
        } else {
            impressionStore.recordImpression();
        }

        //Adjust swipe event
        Adjust.trackEvent(new AdjustEvent("YOUR_ADJUST_SWIPE_EVENT_TOKEN"));

    }

    /**
     * Reads contentList at the time of the call, so it must run before the caller clears the list.
     * The result looks like
     * {"type":"UserClickSwipeAndContent","clicks":1,"impressions":0,"screen_on_impressions":2,"entries":[...]}.
     */
    private String buildSwipeJson(int clickCount, int impressions, int screenOnImpressions) {
        JSONObject swipeEvent = new JSONObject();

        try {
            //indicate what type of clicks I'm reporting
            swipeEvent.put("type", "UserClickSwipeAndContent");
            //number of clicks
            swipeEvent.put("clicks", clickCount);
            //number of impressions
            swipeEvent.put("impressions", impressions);
            //number of screen on impressions
            swipeEvent.put("screen_on_impressions", screenOnImpressions);
            //array to hold events entity
            JSONArray swipeEntries = new JSONArray();

            // one entry per content item recorded since the last report
            for (int i = 0; i < contentList.size(); i++) {
                //sub object holding one content entry
                JSONObject typeFeed = new JSONObject();
                //content type, 2=metservice, 3=herald, 4=wallpaper
                typeFeed.put("type_id", contentList.get(i).getTypeId());
                //the content feed it came from
                typeFeed.put("feed_type_id", contentList.get(i).getFeedTypeId());
                //the identity of the related content entity
                typeFeed.put("feed_id", contentList.get(i).getFeedId());
                //number of views
                typeFeed.put("views", contentList.get(i).getViews());
                //number of clicks
                typeFeed.put("clicks", contentList.get(i).getClicks());
                //add to array
                swipeEntries.put(typeFeed);
            }
            //complete array
            swipeEvent.put("entries", swipeEntries);
        } catch (Exception e) {
            // On a JSON error the stack trace is printed and whatever fields were already set are
            // returned.
            e.printStackTrace();
        }

        return swipeEvent.toString();
    }

    public void fetchAdOptPixel(String originalAdURL) {
        URL imageURL = null;

        // Skips an empty URL or the literal text "null", compared after trimming and lowercasing;
        // a null argument throws NullPointerException from toLowerCase.
        if (!originalAdURL.toLowerCase().trim().equals("null") && originalAdURL.trim().length() > 0) {
            // Each insertTimestamp call draws a new random number, so the logged URL differs from
            // the one fetched below.
            BucketGlobals.logVerbose("SwipeEventHelper", "getAdOptUrl(): " + insertTimestamp(originalAdURL) + " length: " + String.valueOf(insertTimestamp(originalAdURL).length()));

            try {
                String moddedURL = insertTimestamp(originalAdURL);
                imageURL = new URL(moddedURL);

                BucketGlobals.writeTrackingLog(moddedURL);
            } catch (MalformedURLException e) {
                BucketGlobals.logError(e);
            }

            new TrackingPixelTask().execute(imageURL);
        }
    }

    /**
     * provide a simple callback allowing this class to respond
     * to results from web tasks.
     *
     * @param result JSON string
     */
    @Override
    public void onValue(String result) {
        // Only "UserSwipe" and "UserSwipePopup" responses are logged; unparseable text or a
        // missing "type" key is logged with its length and otherwise ignored.
        if (!BucketGlobals.isEmpty(result)) {
            try {
                JSONObject swipeStatus = new JSONObject(result);
                String type = swipeStatus.getString("type");

                if (type.equals("UserSwipe")) {
                    BucketGlobals.logVerbose("SwipeEventHelper", "callback result: " + result);
                }

                if (type.equals("UserSwipePopup")) {
                    BucketGlobals.logVerbose("SwipeEventHelper", "UserSwipePopup result: " + result);
                }
            } catch (Exception e) {
                BucketGlobals.logVerbose("SwipeEventHelper", "Exception: len(result): "
                        + String.valueOf(result.length()) + ", result: " + result);
                e.printStackTrace();
            }
        }

        //fetch the advertising id if it isn't stored yet
        if (serverConfig.getAdvertisingId().length() == 0 && !isAdBlocked()) {
            new AdIdTask().execute();
        }
    }

    public void setVideoPosition(int position) {
        this.videoPosition = position;
    }

    /**
     * Returns null when the request fails with an IOException or the body does not decode as an
     * image; the connection is disconnected in every case.
     */
    private Bitmap fetchBitmap(final String strWebURL) {
        Bitmap bitmap = null;
        HttpURLConnection connection = null;

        try {
            URL url = new URL(strWebURL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            InputStream input = connection.getInputStream();
            bitmap = BitmapFactory.decodeStream(input);
            input.close();
        } catch (IOException ex) {
            BucketGlobals.logError(ex);
            Log.e("getBmpFromUrl error: ", ex.getMessage());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return bitmap;
    }

    public boolean isAdBlocked() {
        // Can only be true in debug builds, where it follows the test-mode setting.
        boolean result = false;

        if (BucketGlobals.debugEnabled) {
            TestSettings testSettings = new TestSettings(context);
            result = testSettings.isTestModeEnabled();
        }

        return result;
    }

    /**
     * Runs loadAdvertisingId on a background thread, because
     * AdvertisingIdClient.getAdvertisingIdInfo blocks and must not run on the main thread; the
     * result is always null and only a log line follows.
     */
    private class AdIdTask extends AsyncTask<Void, Void, String> {
        protected String doInBackground(Void... params) {
            return fetchAdvertisingId(params);
        }

        protected void onPostExecute(String result) {
            onAdIdFetched(result);
        }

        protected String fetchAdvertisingId(Void... params) {
            loadAdvertisingId();
            return null;
        }

        protected void onAdIdFetched(String result) {
            BucketGlobals.logVerbose("SwipeEventHelper", "Done fetching google advertising id");
        }
    }

    /**
     * Fetches the first URL as a bitmap and only logs its size; any exception, such as a null URL
     * left by a malformed address, is swallowed.
     */
    private class TrackingPixelTask extends AsyncTask<URL, Void, String> {
        protected String doInBackground(URL... urls) {
            return fetchPixel(urls);
        }

        protected void onPostExecute(String result) {
            onPixelFetched(result);
        }

        protected void onPreExecute() {

        }

        protected String fetchPixel(URL... urls) {
            try {
                Bitmap bitmap = fetchBitmap(urls[0].toString());

                if (bitmap != null) {
                    BucketGlobals.logVerbose("SwipeEventHelper", "Fetched tracking pixel from: " + urls[0].toString());
                    BucketGlobals.logVerbose("SwipeEventHelper", "Tracking pixel size=" + String.valueOf(bitmap.getWidth()) + "x" + String.valueOf(bitmap.getHeight()));
                    BucketGlobals.writeBucketLog("Fetched tracking pixel from: " + urls[0].toString());
                    BucketGlobals.writeBucketLog("Tracking pixel size=" + String.valueOf(bitmap.getWidth()) + "x" + String.valueOf(bitmap.getHeight()));
                }
            } catch (Exception ex) {

            }

            return null;
        }

        protected void onPixelFetched(String result) {

        }

    }

    /**
     * Reads the Google advertising id and stores it
     * when the id info could be loaded.
     */
    public void loadAdvertisingId() {
        // Stays empty when the id cannot be read; an empty id is still stored if the info loaded
        // but getId threw.
        String adv_id = "";
        AdvertisingIdClient.Info adInfo = null;

        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException | GooglePlayServicesNotAvailableException | GooglePlayServicesRepairableException e) {
        }

        if (adInfo != null) {
            try {
                adv_id = adInfo.getId();
            } catch (Exception e) {

            }
        }

        BucketGlobals.logVerbose("SwipeEventHelper", "Google advertising id: " + adv_id);

        // Nothing is stored when the info could not be loaded, so onValue will request it again
        // after the next response.
        if (adInfo != null) {
            this.serverConfig.setAdvertisingId(adv_id);
        }
    }

    public void setFeedPosition(int position) {
        feedPosition = position;
    }

    /**
     * Create a content live object and add it to the
     * list of content we're looking at for the events
     * so that we can submit it to the server
     */
    public int addContentEntry(BucketGlobals.ContentType type, int feedTypeId, String entryId, int views, int clicks) {
        // Returns -2 for a null or empty entryId, -1 for a content type that typeToId does not
        // map, and otherwise the entry's index in contentList.
        ContentLive localLive = new ContentLive();
        boolean foundEntry = false;
        int result = -1;
        int foundPosition = 0;

        if ((entryId != null && entryId.length() == 0) || entryId == null) {
            result = -2;
        }

        if (result != -2) {
            localLive.setTypeId(typeToId(type));
            localLive.setFeedTypeId(feedTypeId);
            localLive.setFeedId(entryId);
            localLive.setViews(views);
            localLive.setClicks(clicks);
        }

        // When entryId was rejected the object's fields were never set, so the result check is
        // what keeps that case out.
        if (localLive.getTypeId() != -1 && result != -2) {
            int localSize = contentList.size();

            //search to see if there is a match for combination of type, feedtype, and id
            for (int i = 0; i < localSize; i++) {
                // Matching needs all three of type id, feed type id and feed id; feed ids are
                // compared with equals.
                if (contentList.get(i).getTypeId() == localLive.getTypeId() && contentList.get(i).getFeedTypeId() == localLive.getFeedTypeId()
                        && contentList.get(i).getFeedId().equals(localLive.getFeedId())) {
                    foundPosition = i;
                    foundEntry = true;
                    break;
                }
            }

            //add if it's not in the list
            if (!foundEntry) {
                contentList.add(localLive);

                BucketGlobals.logVerbose("SwipeEventHelper", "Add to contentLiveList: " + localLive.toString());

                result = contentList.size() - 1;
            } else { //update views and clicks, if already exists
                if (contentList.size() > foundPosition) {
                    // Merges by summing the counts: an existing entry with views 2 and clicks 0,
                    // added again with views 1 and clicks 1, becomes views 3 and clicks 1 at the
                    // same index, and the new object replaces the old one.
                    int localValue = localLive.getViews();
                    localLive.setViews(localValue + contentList.get(foundPosition).getViews());

                    localValue = localLive.getClicks();
                    localLive.setClicks(localValue + contentList.get(foundPosition).getClicks());

                    contentList.set(foundPosition, localLive);

                    result = foundPosition;

                    BucketGlobals.logVerbose("SwipeEventHelper", "Update contentLiveList: " + localLive.toString());
                }
            }
        }

        return result;
    }

    /**
     * Maps a content type to the id sent to the server
     */
    private int typeToId(BucketGlobals.ContentType type) {
        // Any other ContentType value yields -1, which makes addContentEntry skip the entry; a
        // null type throws in the switch.
        int result = -1;

        switch (type) {
            case TYPE_METSERVICE:
                result = 2;
                break;
            case TYPE_HERALD:
                result = 3;
                break;
            case TYPE_WALLPAPER:
                result = 4;
                break;
        }

        return result;
    }

    private String insertTimestamp(String originalURL) {
        final String stringToReplace = "[timestamp]";
        // Every "[timestamp]" occurrence is replaced with the same random number from 1 to 999999;
        // URLs without the marker are returned unchanged.
        return originalURL.replace(stringToReplace, String.valueOf(randomInt(1, 999999)));
    }

    private int randomInt(int min, int max) {
        // Math.random() is in [0,1), so scaling by (max-min+1) and truncating gives 0 to max-min,
        // and adding min gives min to max inclusive. For 1 and 999999 that covers 999999 values.
        return (int) (Math.random() * ((max - min) + 1)) + min;
    }

    /**
     * Returns index minus one, or 0 for zero or negative input, so screen-on counts never go below
     * 0.
     */
    private int previousIndex(int index) {
        int result = 0;

        if (index > 0) {
            result = index - 1;
        }

        return result;
    }


}
