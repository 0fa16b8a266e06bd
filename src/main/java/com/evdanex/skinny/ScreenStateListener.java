/*
 * Declares two callbacks, one for a screen being shown and one for it being hidden.
 */
package com.evdanex.skinny;

public interface ScreenStateListener {
    public void onScreenShown();
    public void onScreenHidden();
}
