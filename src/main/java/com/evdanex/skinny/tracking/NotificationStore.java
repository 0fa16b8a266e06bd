/*
 * Keeps the notification text and URL plus a stored version number in the private NotificationFile
 * SharedPreferences, comparing that version against the fixed value 17. Every method re-fetches
 * the preferences into the inherited prefs field before use.
 */
package com.evdanex.skinny.tracking;

import android.content.Context;

import com.evdanex.skinny.SharedPrefsBase;

// stores the notification text and its version code
public class NotificationStore extends SharedPrefsBase {
    private final String TAG = NotificationStore.class.getName();

    public NotificationStore(Context context) {
        super(context);
    }

    /**
     * Clears every key, text and URL included, then records version 17, so isUpdateNeeded returns
     * false afterward; apply updates the in-memory values at once, so the later read sees them.
     */
    public void reset() {
        prefs = context.getSharedPreferences("NotificationFile", Context.MODE_PRIVATE);
        prefs.edit().clear()
                .apply();
        setSavedVersion(17);
    }

    /**
     * A never-set version reads as 0, so a fresh install needs an update; any stored value of 16
     * or lower also does.
     */
    public boolean isUpdateNeeded() {
        return 17 > getSavedVersion();
    }

    private void setSavedVersion(int versionCode) {
        prefs = context.getSharedPreferences("NotificationFile", Context.MODE_PRIVATE);
        prefs.edit().putInt("versionCode", versionCode)
                .apply();
    }

    private int getSavedVersion() {
        prefs = context.getSharedPreferences("NotificationFile", Context.MODE_PRIVATE);

        return prefs.getInt("versionCode", 0);
    }

    public void setNotificationText(String text) {
        prefs = context.getSharedPreferences("NotificationFile", Context.MODE_PRIVATE);

        prefs.edit().putString("notificationText", text)
                .apply();
    }

    public String getNotificationText() {
        prefs = context.getSharedPreferences("NotificationFile", Context.MODE_PRIVATE);

        return prefs.getString("notificationText", "");
    }

    /**
     * Returns an empty string when no URL is stored.
     */
    public String getNotificationUrl() {
        prefs = context.getSharedPreferences("NotificationFile", Context.MODE_PRIVATE);

        return prefs.getString("notificationURL", "");
    }
}
