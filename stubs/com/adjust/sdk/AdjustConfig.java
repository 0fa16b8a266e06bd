// Stand-in for the Adjust SDK's AdjustConfig (not served by any registry here): the constructor
// and environment constant the app's Application uses.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_PRODUCTION = "production";

    /**
     * Ignores its arguments, which Adjust keeps.
     */
    public AdjustConfig(Context context, String appToken, String environment) {
    }
}
