/*
 * Reacts when this app is replaced, either through its own package-replaced broadcast or a
 * package-replaced broadcast whose data string contains the app's package name. It runs one-way
 * settings migrations and then starts BucketService. The migrations depend on the app version
 * stored in UserPrefs: below 12 the old LockscreenSettings config is migrated, and below 14 an
 * update notification text is queued. Afterwards the stored version is set to 17, so later updates
 * skip both steps.
 */
package com.evdanex.skinny;

import static com.evdanex.skinny.BucketGlobals.logVerbose;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.evdanex.skinny.tracking.NotificationStore;

public class PackageUpdateReceiver extends BroadcastReceiver {
    String tag = "UpdateReceiver";
    public Context context;
    LockscreenSettings setupManager;
    NotificationStore notifier;
    UserPrefs prefs;

    @Override
    public void onReceive(Context context, Intent intent) {
        logVerbose(tag, "Update received");
        this.context = context;
        if (intent != null) {
            final String action = intent.getAction();
            logVerbose(tag, "Action: " + action);
            if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action) ||
                    (Intent.ACTION_PACKAGE_REPLACED.equals(action) && intent.getDataString() != null && intent.getDataString().contains("com.evdanex.skinny"))) {
                logVerbose(tag, "update action: " + action);
                logVerbose(tag, "Receive update.");
                runMigrations();
                Intent i = new Intent(this.context, BucketService.class);
                ComponentName componentName = this.context.startService(i);
                if (componentName != null) {
                    logVerbose(tag, "startService returned: " + componentName.toString());
                }
            }
        }
    }

    public void runMigrations() {
        setupManager = new LockscreenSettings(this.context);
        notifier = new NotificationStore(this.context);
        prefs = new UserPrefs(this.context);
        // The thresholds add up: a stored version of 10 runs both blocks, 13 runs only the
        // notification step, and 17 runs neither.
        if (prefs.getKnownAppVersion() < 12) {
            setupManager.migrateOldConfig();

            setupManager.removeRwcType();

            setupManager.migrateToWallpaperType();

            if (prefs.isThisAccountForFutureDataCollect()) {
                prefs.setMinutesCollectingValue(75);
            }

        }
        if (prefs.getKnownAppVersion() < 14) {
            notifier.setNotificationText(context.getString(R.string.update_notification_text));
        }
        prefs.setKnownAppVersion(17);
    }

}
