package com.evdanex.skinny.core;

import com.evdanex.skinny.popup.CachedPopup;

/**
 * Receives a popup once it is ready
 */

public interface PopupCallback {
    /**
     * Called once with the single popup that is ready.
     */
    void onPopupReady(CachedPopup popup);
}
