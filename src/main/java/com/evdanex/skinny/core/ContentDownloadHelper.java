/*
 * Runs one refresh cycle against the ad server. fetchSchedule sends device details, and the reply
 * comes back through onValue. onValue parses the schedule, stores the ad's fields as temporary
 * prefs, and starts background downloads of the ad image and of any changed wallpaper. The
 * temporary values become the live ad prefs only after downloadAdImage has the image on disk. The
 * pending wallpaper name and colour are written only after a wallpaper download succeeds, so image
 * and settings stay matched. onValue also starts a weather refresh, an advertising id lookup and a
 * once-a-day sweep of the herald directory, while the listener hears onStart, onEvent and onFinish
 * along the way.
 */
package com.evdanex.skinny.core;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.evdanex.skinny.AdEventListener;
import com.evdanex.skinny.AdHistory;
import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketWebDataTask;
import com.evdanex.skinny.ConnectivityChecker;
import com.evdanex.skinny.SwipeStats;
import com.evdanex.skinny.UserSettings;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.ValueCallback;
import com.evdanex.skinny.WallpaperPrefs;
import com.evdanex.skinny.debug.TestSettings;
import com.evdanex.skinny.content.HeraldSettings;
import com.evdanex.skinny.content.MetFeed;
import com.evdanex.skinny.content.MetFeedParser;
import com.evdanex.skinny.content.MetFeedStorage;
import com.evdanex.skinny.content.MetPreferences;
import com.evdanex.skinny.content.RegionList;
import com.evdanex.skinny.popup.PopupAdRequestPreferences;
import com.evdanex.skinny.tracking.LeadGenSettings;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the ValueCallback of the web task, so every server reply, whatever its type,
 * arrives in onValue on this object.
 */
public class ContentDownloadHelper implements ValueCallback {
    
    // Debug tag, for logging
    private final String tag = "ContentDownloadHelper";
    
    /**
     * Used for every prefs wrapper, for app-private file storage and for system services.
     */
    private Context context;
    
    UserPrefs settings;
    SwipeStats contentStore;
    WallpaperPrefs wallpaperPrefs;
    PopupAdRequestPreferences popupPrefs;
    HeraldSettings heraldPrefs;
    MetPreferences locationStore;
    /**
     * Filled by MetDataTask from the region list, and only its first entry is used.
     */
    ArrayList<String> towns = new ArrayList<String>();
    /**
     * Reloaded from its store at construction, at each fetchSchedule and before each delete
     * command.
     */
    AdHistory adHistory;

    /**
     * Quote and photography file names and colours from the latest schedule reply, overwritten on
     * each reply whether or not that style is selected.
     */
    String quotesFilename;
    String quotesColour;

    String photographyFilename;
    String photographyColour;

    /**
     * Held until WallpaperDownloadTask succeeds, so the stored wallpaper name and colour only
     * change once the new image has been saved.
     */
    String pendingWallpaper;
    String pendingColour;

    /**
     * May be null, and every use below is guarded by a null check.
     */
    private AdEventListener uiCallback;

    
    public ContentDownloadHelper(Context context, AdEventListener uiCallback) {
        this.context = context;

        settings = new UserPrefs(this.context);
        contentStore = new SwipeStats(this.context);
        wallpaperPrefs = new WallpaperPrefs(this.context);
        popupPrefs = new PopupAdRequestPreferences(this.context);
        heraldPrefs = new HeraldSettings(this.context);
        locationStore = new MetPreferences(this.context);
        adHistory = new AdHistory(this.context);
        adHistory.load();
        
        this.uiCallback = uiCallback;
    }
    
    /**
     * Checks connectivity, then builds the schedule request and hands it to BucketWebDataTask,
     * which reports back through onValue. onStart fires as soon as the task is queued, before any
     * reply arrives. With no connection only onEvent with code 0 is sent, and no request is made.
     */
    public void fetchSchedule() {
        adHistory.load();
        
        ConnectivityChecker checker = new ConnectivityChecker(context);
        
        if (checker.isConnected()) {

            URL url = null;
			try {
	            // jsondata carries the output of buildExtraDetailsJson, URL-encoded so its braces
	            // and quotes survive in the query string. wifi is the checker's boolean printed as
	            // true or false.
	            url = new URL("https://" + settings.getServerDomainAddress() + ":" + settings.getServerPort() +
	                    "/BucketServer/OemGetScheduleExtra?mobile=" + settings.getMobile() +
	                    "&hash=" + settings.getUniqueIdentifier() +
	                    "&productid=1&wifi=" + checker.isWifi() +
	                    "&jsondata=" + BucketGlobals.urlEncode(buildExtraDetailsJson()) +
	                    "&android_sdk_version=" + Build.VERSION.SDK_INT);
	        } catch (MalformedURLException e) {
	        	BucketGlobals.logError(e);
	        }
			
            BucketWebDataTask loadDataTask = new BucketWebDataTask(context);
            // This object is the listener, so the reply lands in onValue.
            loadDataTask.setListener(this);
            loadDataTask.execute(url);
            
            if (uiCallback != null) {
                uiCallback.onStart();
            }
            
        } else {
            if (uiCallback != null) {
                uiCallback.onEvent("No internet connection available.", 0);
            }
        }
    }
    
    /**
     * Only a reply of type GetSchedule is acted on; UserSwipe and UserSwipePopup replies are only
     * logged. An empty result skips parsing, but the steps after the parse block still run, so
     * weather refresh, id lookup and cleanup happen even when the server sent nothing.
     */
    @Override
    public void onValue(String result) {
        if (!BucketGlobals.isEmpty(result)) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(result);

                String type = jsonObject.getString("type");

                if (type.equals("UserSwipe")) {
                    BucketGlobals.logVerbose(tag, "callback result: " + result);
                }
                if (type.equals("UserSwipePopup")) {
                    BucketGlobals.logVerbose(tag, "UserSwipePopup result: " + result);
                }
                if (type.equals("GetSchedule")) {
                    BucketGlobals.logVerbose(tag, "callback result: " + result);
                    processScheduleResult(jsonObject);
                }

            } catch (Exception ex) {
                // Any parse failure ends up here, including a reply with no type field, and the
                // follow-up steps below still run.
                BucketGlobals.logVerbose(tag, "Exception: len(result): " + String.valueOf(result.length()) + ", result: " + result);
                ex.printStackTrace();
            }
        }

        // Skipped only while debug test mode is on.
        if (!isDownloadBlocked()) {
            refreshMetData();
        }

        // The lookup starts only while no id is stored, so an empty stored id makes each reply try
        // again. It runs in a task because the Play services call must not run on the main thread.
        if (settings.getAdvertisingId().length() == 0 && !isDownloadBlocked()) {
            new AdvertisingIdTask().execute();
        }

        // Clean up any old files. Stuff accumulates here.
        Calendar c = Calendar.getInstance();
        // Compares day of month against the stored day, so the sweep runs at most once per day
        // number. Example: the last sweep was on day 14 and today is 15, so it sweeps and stores
        // 15, and a second reply on day 15 skips it. The same day number in the next month counts
        // as already done.
        int day = c.get(Calendar.DAY_OF_MONTH);
        
        if (day != heraldPrefs.getDeleteOldFilesDay()) {
            deleteOldFiles(context.getDir("herald", Context.MODE_PRIVATE));
            
            heraldPrefs.setDeleteOldFilesDay(day);
        }
    }
    
    /**
     * Applies extra commands, updates the popup interval, lead-gen and wallpaper state, then
     * stages the ad as temp prefs and starts its image download if a 32-character file name
     * arrived. Every field defaults to empty or zero when it is absent from the reply.
     */
    private void processScheduleResult(JSONObject jsonObject) {
        String file = null;
        String url = "";
        String videoUrl = "";
        String optUrl = "";
        String timeColour = "";
        String adId = "";
        String expiryDate = "";

        BucketGlobals.logVerbose(tag, "processGetAdResult: " + jsonObject.toString());
        
        try {
            // getString throws when has_extra_commands is absent, and this separate try keeps that
            // from skipping the field parsing below.
            String hasExtraCommands = jsonObject.getString("has_extra_commands");
            if (hasExtraCommands.equals("true")) {
                processExtraCommands(jsonObject);
                BucketGlobals.writeLogLine(context, "process extra");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        int myCurrentHour = 0;
        int promoCode = 0;
        int categoryId = 0;
        
        try {
            // current_time_slot and category_id arrive as strings and are parsed to int. A
            // non-numeric value throws and ends the parse block early, keeping whatever was
            // already read.
            if (jsonObject.has("current_time_slot")) {
                myCurrentHour = Integer.parseInt(jsonObject.getString("current_time_slot"));
            }
            
            if (jsonObject.has("file")) {
                file = jsonObject.getString("file");
            }

            if (jsonObject.has("category_id")) {
                categoryId = Integer.parseInt(jsonObject.getString("category_id"));
            }

            if (jsonObject.has("videourl")) {
                videoUrl = jsonObject.getString("videourl");
            }

            if (jsonObject.has("url")) {
                url = jsonObject.getString("url");
            }

            if (jsonObject.has("opturl")) {
                optUrl = jsonObject.getString("opturl");
            }

            if (jsonObject.has("time_colour")) {
                timeColour = jsonObject.getString("time_colour");
            }

            if (jsonObject.has("ad_id")) {
                // Read as an int but kept as a string, where empty means the reply had no ad id.
                adId = String.valueOf(jsonObject.getInt("ad_id"));
            }

            if (jsonObject.has("expiry_date")) {
                expiryDate = jsonObject.getString("expiry_date");
            }

            // When the key is missing, 0 is still written, which replaces any earlier interval.
            int popupCheck = 0;
            if (jsonObject.has("ad_server_entry_min_check_time_secs")) {
                popupCheck = jsonObject.getInt("ad_server_entry_min_check_time_secs");
            }

            if (popupPrefs != null) {
                popupPrefs.setMinCheckIntervalSec(popupCheck);
            }

            if (jsonObject.has("promo_code")) {
                promoCode = jsonObject.getInt("promo_code");
            }
            
            // Relies on ad_id being in the same reply, because parseInt of the empty default
            // throws. All lead_gen fields are read as mandatory.
            if (jsonObject.has("is_lead_gen") && jsonObject.getString("is_lead_gen").equals("true")) {
                JSONObject leadGenObject = jsonObject.getJSONObject("lead_gen");
                LeadGenSettings leadGen = new LeadGenSettings(context);

                leadGen.setAdId(Integer.parseInt(adId));
                leadGen.setOfferId(leadGenObject.getInt("offer_id"));
                leadGen.setAffId(leadGenObject.getInt("aff_id"));
                leadGen.setAdType(leadGenObject.getInt("adtype"));
                leadGen.setStartUrl(leadGenObject.getString("start_url"));
                
                leadGen.save();
            }

            // These four keys are read without has(), so a reply missing any of them throws and
            // skips all wallpaper handling.
            quotesFilename = jsonObject.getString("quotes_filename");
            quotesColour = jsonObject.getString("quotes_colour");

            photographyFilename = jsonObject.getString("photography_filename");
            photographyColour = jsonObject.getString("photography_colour");
            
            // Only the selected style is checked. A new file name starts a download with the name
            // and colour parked as pending. If only the colour differs, the colour is written at
            // once because no image has to arrive first.
            if (isQuotesSelected()) {
                if (!wallpaperPrefs.getWallpaperFilename().equals(quotesFilename)) {
                    // Delayed write, so we match image and colour
                    pendingWallpaper = quotesFilename;
                    pendingColour = quotesColour;

                    // Saved locally under the fixed name quote, so each new quote image replaces
                    // the previous one on disk.
                    startWallpaperDownload(quotesFilename, "quote");

                    BucketGlobals.logVerbose(tag, "Quotes wallpaper changed, fetch new one");

                    // Only the quotes branch clears the changed flag.
                    wallpaperPrefs.setWallpaperChanged(false);
                } else if (!wallpaperPrefs.getWallpaperTimeColour().equals(quotesColour)) {
                    // Need to write this straight away as not downloading a wallpaper
                    wallpaperPrefs.setWallpaperTimeColour(quotesColour);
                    BucketGlobals.logVerbose(tag, "Quotes wallpaper time colour changed - update");
                }
            }

            if (isPhotographySelected()) {
                if (!wallpaperPrefs.getWallpaperFilename().equals(photographyFilename)) {
                    
                    // Delayed write
                    pendingWallpaper = photographyFilename;
                    pendingColour = photographyColour;

                    // Saved under the fixed local name photography.
                    startWallpaperDownload(photographyFilename, "photography");

                    BucketGlobals.logVerbose(tag, "Photography wallpaper changed, fetch new one");
                } else if (!wallpaperPrefs.getWallpaperTimeColour().equals(photographyColour)) {
                    // Need to write this straight away as not downloading a wallpaper
                    wallpaperPrefs.setWallpaperTimeColour(photographyColour);
                    BucketGlobals.logVerbose(tag, "Photography wallpaper time colour changed - update");
                }
            }

        } catch (Exception ex) {
            // Values parsed before the failure are kept
            BucketGlobals.writeBucketLog("Unable to interpret result from server (is it in lockout period?");
            BucketGlobals.writeLogLine(context, "cannot interpret");
        }
        
        // A file name of exactly 32 characters signals that an ad was scheduled. Anything else,
        // including a parse failure before file was read, ends the cycle with onFinish.
        if (file != null && file.length() == 32) {
            UserPrefs settings = new UserPrefs(context);
            // Values go to the temp prefs, not the live ones. downloadAdImage copies them across
            // only after the image is saved, so a failed download leaves the live ad unchanged.
            UserSettings userSettings = new UserSettings();
            
            userSettings.setUrl(url);
            userSettings.setVideoUrl(videoUrl);

            userSettings.setFileName(file);
            userSettings.setTimeColour(timeColour);
            // An empty adId becomes 0, and startAdDownload treats 0 as nothing to fetch.
            userSettings.setAdId(adId.isEmpty() ? 0 : Integer.parseInt(adId));
            userSettings.setExpiryDate(expiryDate);


            settings.setTempAdHomePageUrl(userSettings.getUrl());
            settings.setTempAdVideoUrl(userSettings.getVideoUrl());
            settings.setTempAdImageDownloadMd5sum(userSettings.getFileName());

            settings.setTempAdCurrentHour(myCurrentHour);
            settings.setTempAdTimeColour(userSettings.getTimeColour());
            settings.setTempAdOptUrl(optUrl);
            settings.setTempAdId(userSettings.getAdId());
            settings.setTempAdExpiryDate(userSettings.getExpiryDate());

            // A promo code of 0 counts as absent; any other value replaces the stored user id.
            if (promoCode != 0) {
                settings.setUserId(String.valueOf(promoCode));
            }

            BucketGlobals.logVerbose(tag, "tempAdImageDownloadMd5sum: " + settings.getTempAdImageDownloadMd5sum());
            BucketGlobals.logVerbose(tag, "Add to temp: url: " + url + ", Md5sum: " + file + ", currentHour: " + String.valueOf(myCurrentHour));
            BucketGlobals.writeLogLine(context, "temp " + settings.getTempAdImageDownloadMd5sum());
            BucketGlobals.writeLogLine(context, "file " + file + ", CH " + String.valueOf(myCurrentHour));

            // Category 9 or 99 marks the image as wallpaper. The flag travels through the task's
            // String params: for example, category_id 99 gives true, which is passed as "true" and
            // read back with Boolean.parseBoolean.
            boolean isWallpaper = categoryId == 9 || categoryId == 99;

            startAdDownload(userSettings, String.valueOf(isWallpaper));

            // For a non-wallpaper ad already in history, the history is written out. The download
            // task still runs, but downloadAdImage skips the network fetch when the file is
            // already on disk.
            if (!isWallpaper && adHistory.containsFile(userSettings.getFileName())) {
                // Image is in cache
                adHistory.dumpToFile();

                BucketGlobals.writeBucketLog("File exists in cache");
                BucketGlobals.writeLogLine(context, "file already local");
            }
        } else if (uiCallback != null) {
            uiCallback.onFinish();
        }
    }

    /**
     * Queues the image download only for a non-zero ad id and a 32-character file name. With ad id
     * 0, onFinish fires here; otherwise the task's onPostExecute sends it. The param order is url,
     * file name, wallpaper flag and video url, matching the indices the task reads.
     */
    private void startAdDownload(UserSettings userSettings, String isWallpaper) {
        if (userSettings != null && userSettings.getAdId() != 0) {
            if (32 == userSettings.getFileName().length()) {

                String urlStr = "https://www.ad-server.example:443/BucketServer/PremiumAdServlet?file=" + userSettings.getFileName();
                new AdImageDownloadTask().execute(urlStr, userSettings.getFileName(),
                        isWallpaper, userSettings.getVideoUrl());
            }
        } else {
            if (uiCallback != null) {
                uiCallback.onFinish();
            }
        }
    }

    /**
     * readValue is compared as a string: 1 selects quotes and 2 selects photography. Any other
     * value, including empty, selects neither, so no wallpaper work happens.
     */
    private boolean isQuotesSelected() {
        return wallpaperPrefs.readValue().equals("1");
    }

    private boolean isPhotographySelected() {
        return wallpaperPrefs.readValue().equals("2");
    }

    /**
     * Walks extra_commands in order and passes each command and instruction to handleCommand. A
     * malformed entry throws and stops the loop, so later commands are not run, while earlier ones
     * have already taken effect.
     */
    private void processExtraCommands(JSONObject jsonObject) {
        JSONObject extraCmd = null;
        String command;
        String instruction;
        
        try {
            JSONArray jsonData = jsonObject.getJSONArray("extra_commands");
            
            for (int i=0;i<jsonData.length();i++) {
                extraCmd = jsonData.getJSONObject(i);
                command = extraCmd.getString("command");
                instruction = extraCmd.getString("instruction");
                
                handleCommand(command, instruction);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Only del is acted on; any other command is ignored without logging.
     */
    private void handleCommand(String command, String value) {

        if (command.equals("del")) {
            BucketGlobals.logVerbose(tag, "delete command. file: " + value);
            deleteFile(value);
        }
    }
    
    /**
     * Reloads history first so the removal works on the stored state rather than the copy loaded
     * at construction. removeByFileName returning false, meaning no entry matched, is not logged.
     */
    private void deleteFile(String fileName) {
        adHistory.load();

        try {
            if (adHistory.removeByFileName(fileName)) {
                BucketGlobals.logVerbose(tag, "Removed file: " + fileName);
            }
        } catch (IOException e) {
        	BucketGlobals.logError(e);
        }
    }

    /**
     * Returns without starting a task when the location store is disabled. Whether the cached feed
     * is old enough to refetch is decided inside the task.
     */
    public void refreshMetData() {
        if (locationStore.isDisabled()) {
            return;
        }

        new MetDataTask().execute();
    }
    
    /**
     * Must run off the main thread because getAdvertisingIdInfo blocks; AdvertisingIdTask calls it
     * from doInBackground.
     */
    public void fetchAdvertisingId() {
        // Fetch Google advertising id and store it in user settings
        AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
        } catch (IOException e) {
            // Unrecoverable error connecting to Google Play services (e.g., the old version of the service doesn't support getting AdvertisingId).
        } catch (GooglePlayServicesNotAvailableException e) {
            // Google Play services is not available entirely.
        } catch (GooglePlayServicesRepairableException e) {
            // Encountered a recoverable error connecting to Google Play services.
        }

        // Stays empty if getId throws. An empty id is then stored, so onValue retries the lookup
        // on the next reply because the stored length is still zero.
        String googleAdId = "";

        if (adInfo != null) {
            try {
                googleAdId = adInfo.getId();
            } catch (Exception ex) {
                // nothing
            }
        }

        BucketGlobals.logVerbose(tag, "Google advertising id: " + googleAdId);

        // Nothing is stored when Play services gave no answer.
        if (adInfo != null) {
            settings.setAdvertisingId(googleAdId);
        }
    }

    /**
     * Runs on the task's background thread. If the file is not yet in app storage, it streams the
     * whole response into memory and then writes it under fileName. Either way it then promotes
     * every temp ad pref to its live pref and, for non-wallpaper ads, adds a dated history entry.
     * It returns false only on IOException, in which case the live prefs are untouched.
     */
    public boolean downloadAdImage(URL url, String fileName, boolean isWallpaper) {
        boolean result = false;
        
        try {
            // An existing file with the same name counts as already downloaded, so a repeated
            // schedule skips the network.
            if (!fileExists(context, fileName)) {
                BucketGlobals.logVerbose(tag, "DownloadFromUrl: " + url.toString() + ", " + fileName + ", isWallpaper: " + String.valueOf(isWallpaper));
                BucketGlobals.logVerbose(tag, "DownloadFromUrl: tempAdImageDownloadMd5sum: " + settings.getTempAdId());
                
                long startTime = System.currentTimeMillis();
                URLConnection ucon = url.openConnection();

                InputStream is = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(is);

                ByteArrayOutputStream baf = new ByteArrayOutputStream();
                int current = 0;

                try {
                    // The whole image is read into memory before any file is opened, so a network
                    // failure never creates a file.
                    while ((current = bis.read()) != -1) {
                        baf.write(current);
                    }
                } finally {
                    bis.close();
                }

                // MODE_PRIVATE without append truncates any existing file of that name.
                FileOutputStream fos = context.openFileOutput(fileName, Activity.MODE_PRIVATE);

                try {
                    fos.write(baf.toByteArray());
                    fos.flush();
                } catch (IOException ex) {
                    // A partial file would count as downloaded next time.
                    context.deleteFile(fileName);
                    throw ex;
                } finally {
                    fos.close();
                }
                
                Log.d("DownloadManager", "Downloaded " + fileName + " took " + (System.currentTimeMillis()-startTime) + " ms");
                BucketGlobals.logVerbose(tag, "Successfully download file in " + String.valueOf(System.currentTimeMillis()-startTime) + " ms");
                BucketGlobals.writeLogLine(context, "took " + String.valueOf(System.currentTimeMillis()-startTime) + " ms");
            }
            
            BucketGlobals.logVerbose(tag, "tempAdImageDownloadMd5sum: " + settings.getTempAdImageDownloadMd5sum());
            // The live prefs change only at this point, once the image is on disk.
            settings.setAdHomePageUrl(settings.getTempAdHomePageUrl());
            settings.setAdVideoUrl(settings.getTempAdVideoUrl());
            settings.setAdImageDownloadMd5sum(settings.getTempAdImageDownloadMd5sum());
            settings.setAdCurrentHour(settings.getTempAdCurrentHour());
            settings.setAdTimeColour(settings.getTempAdTimeColour());
            settings.setAdOptUrl(settings.getTempAdOptUrl());
            settings.setAdId(settings.getTempAdId());
            settings.setAdExpiryDate(settings.getTempAdExpiryDate());
            settings.setImageIsWallpaper(isWallpaper);

            UserSettings userSettings = new UserSettings();

            userSettings.setFileName(settings.getTempAdImageDownloadMd5sum());
            userSettings.setUrl(settings.getTempAdHomePageUrl());
            userSettings.setVideoUrl(settings.getTempAdVideoUrl());
            userSettings.setTimeColour(settings.getTempAdTimeColour());
            userSettings.setAdId(settings.getTempAdId());
            userSettings.setExpiryDate(settings.getTempAdExpiryDate());

            Calendar c = Calendar.getInstance();
            // Locale.US keeps the digits ASCII whatever the device locale is, with minute
            // precision in local time.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            String today = sdf.format(c.getTime());

            userSettings.setDate(today);

            // Wallpaper images are never recorded in history.
            if (!isWallpaper) {
                BucketGlobals.logVerbose(tag, "try to add to history");
                BucketGlobals.writeLogLine(context, "add ad");
                adHistory.addToHistory(userSettings);
            }
            
            result = true;
        } catch (IOException ex) {
            BucketGlobals.logVerbose(tag, "Error while downloading ad image: " + ex);
        }

        return result;
    }

    /**
     * getFileStreamPath resolves into the same app files directory that openFileOutput writes to.
     */
    private boolean fileExists(Context context, String fileName) {
        File file = context.getFileStreamPath(fileName);
        if (file == null || !file.exists()) {
            return false;
        }
        return true;
    }

    /**
     * fileName picks the file on the server and storeAs is the local name. The pending prefs are
     * applied later by the task, not here.
     */
    private void startWallpaperDownload(String fileName, String storeAs) {
        String urlStr = "https://www.ad-server.example:443/BucketServer/PremiumAdServlet?file=" + fileName;

        new WallpaperDownloadTask().execute(urlStr, fileName, storeAs);
    }
    
    /**
     * Writes only non-null pending values. They are not cleared afterwards, so they stay set until
     * a later reply replaces them.
     */
    private void applyPendingWallpaper() {
        if (pendingWallpaper != null) {
            wallpaperPrefs.setWallpaperFilename(pendingWallpaper);
        }

        if (pendingColour != null) {
            wallpaperPrefs.setWallpaperTimeColour(pendingColour);
        }
    }

    /**
     * Uses the same in-memory streaming as downloadAdImage, but always fetches and overwrites
     * storeAs, with no existence check and no pref updates. It returns false on any IOException,
     * which includes a malformed URL.
     */
    public boolean downloadWallpaper(String urlStr, String fileName, String storeAs) {
        boolean result = false;
        URL url = null;

        try {
            url = new URL(urlStr);
            BucketGlobals.logVerbose(tag, "DownloadWallpaper: " + fileName);
            URLConnection ucon = url.openConnection();

            InputStream is = ucon.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);

            ByteArrayOutputStream baf = new ByteArrayOutputStream();
            int current = 0;

            try {
                while ((current = bis.read()) != -1) {
                    baf.write(current);
                }
            } finally {
                bis.close();
            }

            FileOutputStream ofs = context.openFileOutput(storeAs, Activity.MODE_PRIVATE);

            try {
                ofs.write(baf.toByteArray());
                ofs.flush();
            } finally {
                ofs.close();
            }
            
            BucketGlobals.logVerbose(tag, "Downloaded " + fileName + " and stored as " + storeAs);
            result = true;
        } catch (IOException e2) {
        	BucketGlobals.logError(e2);
            BucketGlobals.logVerbose(tag, "Could not download file: " + urlStr);
        }
        
        return result;
    }
    
    /**
     * Any failure reading the carrier leaves it empty. phone_number is always sent empty.
     * advertising_id stays empty until AdvertisingIdTask has stored one.
     */
    private String buildExtraDetailsJson() {
    	String carrier = "";
    	try {
    		carrier = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName();
    	} catch (Exception ex) {
    		// ignore
    	}
    	
    	String phoneNumber = "";
    	
        JSONObject jsonExtraDetails = new JSONObject();

        try {
            jsonExtraDetails.put("type", "UserExtraDetails");
            jsonExtraDetails.put("carrier", carrier);
            jsonExtraDetails.put("phone_number", phoneNumber);
            jsonExtraDetails.put("advertising_id", settings.getAdvertisingId());
            jsonExtraDetails.put("device", deviceModel());
            jsonExtraDetails.put("version", 17);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        return jsonExtraDetails.toString();
    }
    
    private String deviceModel() {
        return capitalise(android.os.Build.MODEL);
    }    

    /**
     * Null or empty input gives an empty string. Example: "model x1" becomes "Model x1", and input
     * whose first character is already upper case comes back unchanged.
     */
    private String capitalise(String str) {
        if (str == null || str.length() == 0) {
            return "";
        }
        
        char first = str.charAt(0);
        
        if (Character.isUpperCase(first)) {
            return str;
        } else {
            return Character.toUpperCase(first) + str.substring(1);
        }
    }
    
    /**
     * Deletes every file under dir, at any depth, whose last-modified day of month differs from
     * today's; directories themselves are kept. Example: if today is the 15th, a file modified on
     * the 14th is deleted, and one modified on the 15th of any month is kept. Any exception,
     * including one from listing, stops the sweep without a message.
     */
    private void deleteOldFiles(File dir) {
        try {
            Calendar gc = Calendar.getInstance();
            int todaysDay = gc.get(Calendar.DAY_OF_MONTH);
            BucketGlobals.logVerbose(tag, "Todays day: " + String.valueOf(todaysDay));
            List<File> files = listFilesRecursive(dir);
            
            Date fileDate;
            int fileDay;
    
            for (int i = 0; i < files.size(); i++) {
                fileDate = new Date(files.get(i).lastModified());
    
                // Formats lastModified in the default time zone, the same one Calendar.getInstance
                // uses for today's day.
                SimpleDateFormat sdf = new SimpleDateFormat("dd", Locale.US);
                fileDay = Integer.parseInt(sdf.format(fileDate));
                
                BucketGlobals.logVerbose(tag, "File " + String.valueOf(i) + ": " + files.get(i).toString() + " FileDay: " + String.valueOf(fileDay));
    
                if (todaysDay != fileDay) {
                    BucketGlobals.logVerbose(tag, "Delete " + files.get(i).toString());
    
                    if (!files.get(i).delete()) {
                        BucketGlobals.logVerbose(tag, "Failed to delete " + files.get(i).toString());
                    }
                } else {
                    BucketGlobals.logVerbose(tag, "Don't delete " + files.get(i).toString());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    } 
    
    /**
     * Recurses depth-first and returns only non-directory entries.
     */
    private List<File> listFilesRecursive(File dir) {
        List<File> files = new ArrayList<File>();
    
        for (File current : dir.listFiles()) {
            if (current.isDirectory())
                files.addAll(listFilesRecursive(current));
            else
                files.add(current);
        }
        
        return files;
    } 
    
    /**
     * True only when debug is on and test mode is enabled. It gates the weather refresh and the
     * advertising id lookup.
     */
    private boolean isDownloadBlocked() {
        return BucketGlobals.debugEnabled && new TestSettings(context).isTestModeEnabled();
    }
    
    /**
     * Expects params in the order url, file name, wallpaper flag string and video url. On success
     * with a non-empty video url it marks a video ad as available, and it always sends onFinish
     * afterwards.
     */
    private class AdImageDownloadTask extends AsyncTask<String, Integer, Boolean> {

        /**
         * Written in doInBackground and read in onPostExecute; AsyncTask runs these in that order.
         */
        private boolean isWallpaper = true;
        private String videoUrl = "";
        
        @Override
        protected Boolean doInBackground(String... params) {
            isWallpaper = Boolean.parseBoolean(params[2]);
            videoUrl = params[3];
            
            Boolean result = false;

            try {
                // A malformed URL leaves the result false, so onFinish still fires.
                result = downloadAdImage(new URL(params[0]), params[1], isWallpaper);
            } catch (MalformedURLException e) {
                BucketGlobals.logError(e);
                BucketGlobals.logVerbose(tag, "URL is not valid: " + e.getLocalizedMessage());
            }

            return result;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result && !"".equals(videoUrl)) {
                settings.setVideoAdAvailable(true);
            }
            
            if (uiCallback != null) {
                uiCallback.onFinish();
            }
        }
        
    }
    
    /**
     * On success it applies the pending name and colour only if the selected type is still quote
     * or photography when the download completes. On failure it sends onEvent with code 1. Because
     * a schedule reply can start both an ad download and a wallpaper download, the listener may
     * see onFinish more than once in a cycle.
     */
    private class WallpaperDownloadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            return downloadWallpaper(params[0], params[1], params[2]);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                if (wallpaperPrefs.getSelectedWallpaperType() == BucketGlobals.ArticleStyle.QUOTE.code
                        || wallpaperPrefs.getSelectedWallpaperType() == BucketGlobals.ArticleStyle.PHOTOGRAPHY.code) {
                    applyPendingWallpaper();
                }
            } else {
                if (uiCallback != null) {
                    uiCallback.onEvent("Not able to establish connection. Please try again later.", 1);
                }
            }

            if (uiCallback != null) {
                uiCallback.onFinish();
            }
        }

    }
    
    /**
     * Runs fetchAdvertisingId off the main thread, and its result value is unused.
     */
    private class AdvertisingIdTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            fetchAdvertisingId();
            return null;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(String result) {
            BucketGlobals.logVerbose(tag, "Done fetching google advertising id");
        }

    }
    
    /**
     * Refetches only when isExpired for metFeed/met.object with a 15-day limit returns true and a
     * location is stored. The location is mapped through RegionList to API codes, and the first
     * code picks the town. A parsed feed is saved through MetFeedStorage, while a null feed leaves
     * the stored data unchanged.
     */
    private class MetDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            try {
                    
                int expireDays = 15;
                
                ImageFileHelper checker = new ImageFileHelper(context);
                if (checker.isExpired("metFeed", "met.object", expireDays)) {
                    BucketGlobals.logVerbose(tag, "Fetch met updated");
                    if (locationStore.readValue().length() != 0) {
                        RegionList regions = new RegionList(BucketGlobals.ContentType.TYPE_METSERVICE, context);
                        towns = regions.getApiCodes(locationStore.readValue());
    
                        // get(0) throws when the region has no codes, and the catch below ends the
                        // task quietly.
                        String locationTown = towns.get(0);
    
                        String metUrl = "http://mobile-data.metservice.com/publicData/postrlocationdata?town=" + locationTown;
    
                        MetFeedParser parser = new MetFeedParser(metUrl);
                        MetFeed metFeed = parser.parseFeed();
    
                        if (metFeed != null) {
                            MetFeedStorage feedStorage = new MetFeedStorage(context);
                            feedStorage.setMetFeed(metFeed);
                            feedStorage.save();
                            
                            BucketGlobals.logVerbose(tag, "Saved updated met data");
                        }
                    }
                } else {
                    BucketGlobals.logVerbose(tag, "No need to update met data");
                }
            } catch (Exception ex) {
                return null;
            }

            return null;
        }

        @Override
        protected void onPreExecute() {}

        @Override
        protected void onPostExecute(String result) {
            BucketGlobals.logVerbose(tag, "Done fetching/checking met content");
        }

    }

}
