package com.evdanex.skinny.popup;

import android.content.Context;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.core.PopupCallback;

/**
 * This class keeps the cached popup ad, requests a new one when no valid ad is cached, informs the registered
 * listener when an ad is available and updates the popup ad's state of showing on the screen.
 */
public class PopupManager implements PopupCallback {

    private final String logTag = PopupManager.class.getName();

    private CachedPopup cachedPopup;
    private static PopupManager instance = null;

    private PopupRequestHelper popupRequester;

    private PopupListener listener = null;

    private PopupManager(Context application) {
        popupRequester = PopupRequestHelper.getInstance(application);
    }

    /**
     * Return an instance of this object.
     *
     * @return an instance of this object.
     */
    public static PopupManager getInstance(Context application) {
        // Only the first call's context is used. Later calls return the same instance whatever
        // context they pass.
        if (null == instance) {
            instance = new PopupManager(application);
        }
        return instance;
    }

    @Override
    public void onPopupReady(CachedPopup popup) {
        BucketGlobals.logVerbose(logTag, "callback: from PopupRequestCallbackReceiver - " + popup);

        // A null popup also replaces the cache, but the listener is told only about non-null ones.
        // Validity is not checked here.
        cachedPopup = popup;

        if (null != listener) {

            if (null != cachedPopup) {
                BucketGlobals.logVerbose(logTag, "Callback with popup");
                listener.onPopupAvailable(cachedPopup);
            }
        }
    }

    /**
     * Requests a new popup ad when there is no valid popup ad in the cache.
     */
    public void requestPopup() {

        BucketGlobals.logVerbose(logTag, "requestPopup");

        // Clears an expired or dismissed ad first, so getCachedPopup returns null until
        // onPopupReady delivers a new one. A valid cached ad means no request.
        if (null == cachedPopup || !cachedPopup.isValid()) {
            cachedPopup = null;
            BucketGlobals.logVerbose(logTag, "Request popup, no valid cached item found.");
            popupRequester.requestPopupAds(PopupManager.this);
        }
    }

    public CachedPopup getCachedPopup() {
        return cachedPopup;
    }

    /**
     * register a listener for when the popup ad needs to show or hide
     *
     * @param listener the listener informed when a popup ad is available
     */
    public void registerListener(
            PopupListener listener) {

        BucketGlobals.logVerbose(logTag, "registerPopupReceiver: PopupCacheVisualizeReceiver - " + listener);

        // Replaces any earlier listener, so only one is informed at a time.
        this.listener = listener;

        // check if we have an ad in cache
        if (null != cachedPopup && cachedPopup.isValid()) {
            BucketGlobals.logVerbose(logTag, "registerPopupReceiver: valid ad in cache, inform receiver");
            this.listener.onPopupAvailable(cachedPopup);
        }
    }

    public void unregisterListener() {
        listener = null;
    }

    /**
     * Marks the cached ad as dismissed if it was showing.
     */
    public void updateShowingState() {
        BucketGlobals.logVerbose(logTag, "updateShowingState() on object: " + cachedPopup);

        // Has an effect only while the popup's showing flag is set. After that the popup stays
        // invalid for good.
        if (null != cachedPopup) {
            cachedPopup.markShown();
        }
    }
}
