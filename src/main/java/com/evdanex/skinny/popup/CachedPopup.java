package com.evdanex.skinny.popup;

import android.view.View;

import com.evdanex.skinny.BucketGlobals;

import java.util.Date;

/**
 * Holds a fetched ad with its config. It is valid from creation for config.displayDurationSec
 * seconds, until dismissed.
 */
public class CachedPopup {

    private final String logTag = CachedPopup.class.getName();

    public Object ad = null;
    public PopupConfig config = null;
    public BucketGlobals.AdNetwork adType = null;

    public boolean showing = false;

    private boolean dismissed = false;

    View view = null;

    long createdTime;

    public CachedPopup(PopupConfig c) {

        config = c;
        Date now = new Date();
        // Validity counts from construction, not from when the ad is shown.
        createdTime = now.getTime();
    }

    /**
     * Check if the ad/popup still is valid to show according to the timeout property
     *
     * @return true if the popup was not dismissed and has not timed out
     */
    public boolean isValid() {
        Date now = new Date();
        long nowTime = now.getTime();

        // With the default 60 seconds, the popup stays valid for 60,000 ms. The product is
        // computed in int, so durations above 2,147,483 seconds overflow. A null config throws
        // here.
        return (!dismissed && ((createdTime + (config.displayDurationSec * 1000)) > nowTime));
    }

    /**
     * Set the view on the popup, in case the popup shows a view, otherwise leave empty
     *
     * @param v the view of the popup
     */
    public void setView(View v) {
        view = v;
    }

    public View getView() {
        return view;
    }

    public void markShown() {
        BucketGlobals.logVerbose(logTag, "updateShowingState() - showing: " + showing);

        // ad was showing and hidden, mark as dismissed
        if (showing) {
            // Nothing resets dismissed, so isValid stays false from here on.
            dismissed = true;
        }
    }
}
