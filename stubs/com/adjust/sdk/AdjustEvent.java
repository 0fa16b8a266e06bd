// Stand-in for the Adjust SDK's AdjustEvent (not served by any registry here): an event token
// with callback parameters, which nothing sends anywhere.
package com.adjust.sdk;

public class AdjustEvent {

    public AdjustEvent(String eventToken) {
    }

    /**
     * Keeps neither key nor value, unlike Adjust.
     */
    public void addCallbackParameter(String key, String value) {
    }
}
