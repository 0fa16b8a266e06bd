/*
 * Single-method callback that hands one string value to its receiver.
 */
package com.evdanex.skinny;

public interface ValueCallback {
    void onValue(String value);
}
