// Stand-in for Crashlytics' CrashlyticsCore (not served by any registry here): a Fabric kit made
// by its Builder, which reports nothing.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

public class CrashlyticsCore extends Kit {

    public static class Builder {

        /**
         * Ignores the flag, which in Crashlytics disables reporting.
         */
        public Builder disabled(boolean isDisabled) {
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore();
        }
    }
}
