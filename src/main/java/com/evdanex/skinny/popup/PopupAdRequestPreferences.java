package com.evdanex.skinny.popup;

import android.content.Context;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.SharedPrefsBase;

/**
 * This is a small class to keep track of when a request was made to the server to get a new ad for the lock screen.
 **/
public class PopupAdRequestPreferences extends SharedPrefsBase {

    final String logTag = PopupAdRequestPreferences.class.getName();

    public PopupAdRequestPreferences(Context context) {
        super(context);
    }

    /**
     * Get the time in seconds of the minimal time that has to pass before the
     * app can check for a new ad.
     *
     * @return The time in seconds between two checks for a new ad.
     */
    public int getMinCheckIntervalSec() {
        // Default 0 means no wait beyond the one-second granularity of the check in
        // shouldCheckPopupAd.
        prefs = context.getSharedPreferences("PopupAdRequestFile", Context.MODE_PRIVATE);
        return prefs.getInt("popupAdMinCheckTimeSec", 0);
    }

    /**
     * Saves the time in seconds between two checks for a new ad.
     *
     * @param savedInt the time in seconds between two checks for a new ad.
     */
    public void setMinCheckIntervalSec(int savedInt) {
        prefs = context.getSharedPreferences("PopupAdRequestFile", Context.MODE_PRIVATE);
        prefs.edit().putInt("popupAdMinCheckTimeSec", savedInt).apply();
    }

    /**
     * Returns the last time a request for a new ad was done to the server.
     *
     * @return the last time a request for a new ad was done to the server.
     */
    public long getLastCheckTime() {
        prefs = context.getSharedPreferences("PopupAdRequestFile", Context.MODE_PRIVATE);
        // Default 0 makes the first check after install always pass.
        return prefs.getLong("lastPopupAdCheckTime", 0);
    }

    /**
     * Saves the time a request for a new ad was done to the server.
     *
     * @param savedLong Saves the time a request for a new ad was done to the server.
     */
    public void setLastCheckTime(long savedLong) {
        prefs = context.getSharedPreferences("PopupAdRequestFile", Context.MODE_PRIVATE);
        prefs.edit().putLong("lastPopupAdCheckTime", savedLong).apply();
    }

    /**
     * Checks if it is okay to make a new request to the server for a popup ad.
     * If so, the current time is saved as the last check time.
     *
     * @return True of it is okay to make a new request to the server, false otherwise.
     */
    public boolean shouldCheckPopupAd() {
        boolean check = false;
        long now = System.currentTimeMillis();
        long last = getLastCheckTime();
        int min = getMinCheckIntervalSec();

        // Compares whole seconds and must be strictly greater. With min 60, a gap of 60.9 s gives
        // 60 and fails, while 61 s passes. A clock set back makes the difference negative, so no
        // check happens until it catches up.
        if (((now - last) / 1000) > min) {
            check = true;
            // The time is saved only on success, so refused calls do not push the next allowed
            // check further out.
            setLastCheckTime(now);
        } else {
            long secondsSinceLastCheck = (now - last) / 1000;
            BucketGlobals.logVerbose(logTag, String.valueOf(secondsSinceLastCheck) + " secs since last popup ad check (" + String.valueOf(min) + " sec check interval)");
        }

        return check;
    }
}
