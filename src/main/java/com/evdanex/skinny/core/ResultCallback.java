/*
 * Callback interface that delivers a time string and a date string.
 */
package com.evdanex.skinny.core;

public interface ResultCallback {
    void onResult(String time, String date);
}
