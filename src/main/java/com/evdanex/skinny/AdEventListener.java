/*
 * Listener told when something starts, on each coded message event, and when it finishes.
 */
package com.evdanex.skinny;

public interface AdEventListener {
    void onStart();

    void onEvent(String message, int code);

    void onFinish();
}
