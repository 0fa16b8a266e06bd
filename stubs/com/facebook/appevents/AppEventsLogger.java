// Stand-in for the Facebook SDK's AppEventsLogger (not served by any registry here): activating
// the app logs nothing.
package com.facebook.appevents;

import android.content.Context;

public class AppEventsLogger {

    public static void activateApp(Context context, String applicationId) {
    }
}
