/*
 * Opens the content link stored in UserPrefs as soon as it is constructed, unless the keyguard
 * restricts input. A facebook type clicks the view of the popup cached by PopupManager, and any
 * other type launches a browser view intent. Both stored values are then cleared, so the same link
 * opens only once.
 */
package com.evdanex.skinny.core;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.popup.CachedPopup;
import com.evdanex.skinny.popup.PopupManager;

public class ContentLauncherHelper {
    
    // Debug tag, for logging
    final String tag = "ContentLauncherHelper";
    
    private Context context;

    public ContentLauncherHelper(Context context) {
        this.context = context;
        
        launchPreferredTarget();
    }

    /**
     * Nothing happens, and nothing is cleared, while the lock screen restricts input, or when
     * there is no URL and the type is not facebook. In those cases the link stays pending for a
     * later construction.
     */
    private void launchPreferredTarget() {
        KeyguardManager myKM = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);

        boolean inKeyguardRestrictedInputMode = myKM.inKeyguardRestrictedInputMode();
        
        UserPrefs settings = new UserPrefs(context);
        
        if (!inKeyguardRestrictedInputMode && (!settings.getContentUrl().equals("") || "facebook".equals(settings.getContentUrlType()))) {
            
            if ("facebook".equals(settings.getContentUrlType())) {
                // Trigger event on cached facebook popup view

                CachedPopup popup = PopupManager.getInstance(context).getCachedPopup();

                if (popup != null) {
                    View faceBookView = popup.getView();

                    if (faceBookView != null) {
                        faceBookView.setClickable(true);
                        faceBookView.performClick();
                    } else {
                        BucketGlobals.logVerbose(tag, "No facebook view available!");
                    }
                }
            } else {
                String url = settings.getContentUrl();

                try {
                    if (!url.startsWith("http")) {
                        url = "http://" + url;
                    }

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK is required when starting an activity from a non-activity context.
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    browserIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

                    context.startActivity(browserIntent);
                } catch (Exception ex) {
                    BucketGlobals.logVerbose(tag, "Could not open url: " + url);
                }
            }

            // Cleared even when the click or launch failed, so a failed link is not retried.
            settings.setContentUrl("");
            settings.setContentUrlType("");
        }
    }
}
