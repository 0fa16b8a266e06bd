// Stand-in for the Facebook SDK's FacebookSdk (not served by any registry here): initialising
// it does nothing.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    public static void sdkInitialize(Context applicationContext) {
    }
}
