package com.evdanex.skinny.lock;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evdanex.skinny.TestServer;
import com.evdanex.skinny.UserSettings2;
import com.evdanex.skinny.core.SwipeEventHelper;
import com.evdanex.skinny.popup.PopupManager;
import com.evdanex.skinny.popup.PopupRequestHelper;

import bucketserver.BucketServer;

import java.util.function.BooleanSupplier;

/** Setup shared by the lock-screen tests: a logged-in user known to the server replacement. */
final class LockUser {

    private LockUser() {
    }

    /** Registers the mobile number on the server directly (setup only) and logs the app in with it. */
    static BucketServer.User login(Context context, String mobile, String categories) throws Exception {
        // The app's singletons keep the first Context they get; each Robolectric test has a new one.
        for (Class<?> c : new Class<?>[] {SwipeEventHelper.class, PopupManager.class, PopupRequestHelper.class}) {
            java.lang.reflect.Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        BucketServer server = TestServer.start(context);
        BucketServer.User user = new BucketServer.User();
        user.mobile = mobile;
        user.session = "session" + mobile;
        user.registered = true;
        user.userId = "user" + mobile;
        user.categories = categories;
        server.users.put(mobile, user);
        UserSettings2 settings = new UserSettings2(context);
        settings.setMobile(mobile);
        settings.setUniqueIdentifier(user.session);
        settings.setUserId(user.userId);
        settings.setLoggedIn(true);
        return user;
    }

    /** Runs the main looper until the condition holds (background requests post their results there). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The active network: a ConnectivityManager.TYPE_*, or -1 for none. */
    static void network(Context context, int type) {
        android.net.ConnectivityManager cm = (android.net.ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : org.robolectric.shadows.ShadowNetworkInfo.newInstance(
                android.net.NetworkInfo.DetailedState.CONNECTED, type, 0, true, android.net.NetworkInfo.State.CONNECTED));
    }

    static int count(BucketServer.User user, String counter) {
        return user.counts.getOrDefault(counter, 0);
    }
}
