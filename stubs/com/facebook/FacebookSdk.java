// Stand-in for the Facebook SDK's FacebookSdk (not served by any registry here): initialising
// it only records that it was done.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private static boolean initialized;

    public static void sdkInitialize(Context applicationContext) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
