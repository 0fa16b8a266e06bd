/*
 * Keeps display status in the private SharedPreferences file BucketStatusFile, apart from the
 * registration data: the current display and wallpaper filenames, the clock colour and whether an
 * ad is on screen. Each accessor reloads the file, and setters save with apply.
 */
package com.evdanex.skinny;

import android.content.Context;

/**
 * Bucket status data in shared preferences.
 */
public class StatusPrefs extends SharedPrefsBase {
    public StatusPrefs(Context context) {
        super(context);
    }

    public void setDisplayFilename(String displayFilename) {
        prefs = context.getSharedPreferences("BucketStatusFile", Context.MODE_PRIVATE);
        prefs.edit().putString("curDisplayFilename", displayFilename).apply();
    }

    public void setWallpaperDisplayFilename(String wallpaperFilename) {
        prefs = context.getSharedPreferences("BucketStatusFile", Context.MODE_PRIVATE);
        prefs.edit().putString("curWallpaperDisplayFilename", wallpaperFilename).apply();
    }

    public String getCurrentTimeColour() {
        prefs = context.getSharedPreferences("BucketStatusFile", Context.MODE_PRIVATE);
        // Defaults to the six-digit hex string FFFFFF, with no leading #.
        return prefs.getString("currentTimeColour", "FFFFFF");
    }

    public void setCurrentTimeColour(String colour) {
        prefs = context.getSharedPreferences("BucketStatusFile", Context.MODE_PRIVATE);
        prefs.edit().putString("currentTimeColour", colour).apply();
    }

    public boolean isCurrentlyShowingAnAd() {
        prefs = context.getSharedPreferences("BucketStatusFile", Context.MODE_PRIVATE);
        // False until something stores true.
        return prefs.getBoolean("currentlyShowingAnAd", false);
    }

    public void setCurrentlyShowingAnAd(boolean currentlyShowingAnAd) {
        prefs = context.getSharedPreferences("BucketStatusFile", Context.MODE_PRIVATE);
        prefs.edit().putBoolean("currentlyShowingAnAd", currentlyShowingAnAd).apply();
    }
}
