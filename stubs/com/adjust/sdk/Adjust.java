// Stand-in for the Adjust SDK (not served by any registry here): the static calls the app makes,
// with no tracking behind them.
package com.adjust.sdk;

public class Adjust {

    public static void onCreate(AdjustConfig adjustConfig) {
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void trackEvent(AdjustEvent event) {
    }
}
