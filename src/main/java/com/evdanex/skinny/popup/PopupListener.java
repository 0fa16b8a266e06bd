/*
 * Callback through which a ready CachedPopup is handed to its consumer.
 */
package com.evdanex.skinny.popup;

public interface PopupListener {

    void onPopupAvailable(CachedPopup popup);

}
