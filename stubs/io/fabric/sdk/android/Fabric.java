// Stand-in for Fabric (not served by any registry here): it only keeps the kits it was started
// with, which report nothing.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static List<Kit> started = Arrays.asList();

    public static void with(Context context, Kit... kits) {
        started = Arrays.asList(kits);
    }

    /**
     * Returns null before with(), while Fabric's getKit throws IllegalStateException then.
     */
    public static <T extends Kit> T getKit(Class<T> type) {
        for (Kit kit : started) {
            if (type.isInstance(kit)) {
                return type.cast(kit);
            }
        }
        return null;
    }
}
