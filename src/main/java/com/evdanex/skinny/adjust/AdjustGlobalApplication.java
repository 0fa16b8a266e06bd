package com.evdanex.skinny.adjust;

import android.app.Application;

import b.a.a.a.c;

import com.a.a.a_2;
import com.a.a.c.i;
import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.facebook.j;

/**
 * Runs once per process before any activity starts, so the libraries set up here are ready for
 * every component.
 */
public class AdjustGlobalApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();

        i mCrashlyticsKit = new i.a_2()
                .a(false)
                .a();
        c.a(this, new a_2.a_3().a(mCrashlyticsKit).a());

        j.a(getApplicationContext());

        // Reports to the production environment of the Adjust SDK.
        AdjustConfig adConfig = new AdjustConfig(this, "YOUR_ADJUST_APP_TOKEN",
                AdjustConfig.ENVIRONMENT_PRODUCTION);
            Adjust.onCreate(adConfig);

    }
}
