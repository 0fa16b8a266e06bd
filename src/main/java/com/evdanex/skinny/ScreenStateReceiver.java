/*
 * Handles screen broadcasts. On screen off it starts BucketService with screen_state "off". For a
 * logged-in user it then asks PopupManager for a popup, first updating the showing state when the
 * screen went off.
 */
package com.evdanex.skinny;

import static com.evdanex.skinny.BucketGlobals.logVerbose;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.evdanex.skinny.popup.PopupManager;

public class ScreenStateReceiver extends BroadcastReceiver {
    private final String tag = "ScreenReceiver";
    /**
     * Kept across calls on this receiver instance. Any action other than screen on or off leaves
     * the last value, which is then acted on again.
     */
    private boolean screenOff;

    @Override
    public void onReceive(Context context, Intent intent) {
        logVerbose(tag, "ScreenReceiver");
        PopupManager manager = PopupManager.getInstance(context);

        if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            screenOff = true;
        } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
            screenOff = false;
        }

        if (screenOff) {
            logVerbose(tag, "screen off");
            Intent i = new Intent(context, BucketService.class);
            i.putExtra("screen_state", "off");
            ComponentName componentName = context.startService(i);
            if (componentName != null) {
                logVerbose(tag, "startService returned: " + componentName.toString());
            }
        }

        UserPrefs prefs = new UserPrefs(context);
        if (prefs.isLoggedIn()) {
            if (screenOff) {
                manager.updateShowingState();
            }
            manager.requestPopup();
        }
    }
}
