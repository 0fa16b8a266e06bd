// Stand-in for the Adjust SDK (not served by any registry here): the static calls the app makes,
// with no tracking behind them; onCreate only records that the SDK was set up.
package com.adjust.sdk;

public class Adjust {

    private static boolean enabled;

    public static void onCreate(AdjustConfig adjustConfig) {
        enabled = adjustConfig != null;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void onResume() {
    }

    public static void onPause() {
    }

    public static void trackEvent(AdjustEvent event) {
    }
}
