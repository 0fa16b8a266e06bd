/*
 * Application subclass that sets up third-party SDKs once per process start. After super.onCreate
 * it starts Crashlytics through Fabric with reporting explicitly enabled, then the Facebook SDK,
 * then Adjust attribution in the production environment, in that order.
 */
package com.evdanex.skinny.adjust;

import android.app.Application;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.facebook.FacebookSdk;

public class AdjustGlobalApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        CrashlyticsCore mCrashlyticsKit = new CrashlyticsCore.Builder()
                .disabled(false)
                .build();
        Fabric.with(this, new Crashlytics.Builder().core(mCrashlyticsKit).build());

        FacebookSdk.sdkInitialize(getApplicationContext());

        AdjustConfig adConfig = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN",
                AdjustConfig.ENVIRONMENT_PRODUCTION);
            Adjust.onCreate(adConfig);

    }
}
