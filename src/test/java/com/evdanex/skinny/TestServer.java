/*
 * Shared fixture for tests that talk to the local BucketServer. start creates the server only on
 * the first call in the JVM, from the stub data directory, and on every call points the given
 * Context's UserPrefs at it. loggedInUser builds on start, while waitFor and setNetwork drive
 * Robolectric's main looper and connectivity shadow. The server is static and never stopped here,
 * so users added by one test stay in its map for later ones; callers therefore pass distinct
 * mobile numbers.
 */
package com.evdanex.skinny;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.evdanex.skinny.core.SwipeEventHelper;
import com.evdanex.skinny.popup.PopupManager;
import com.evdanex.skinny.popup.PopupRequestHelper;

import bucketserver.BucketServer;

import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

/**
 * Starts the server replacement once for all tests: https on port 443 and http on port 80 of the
 * address that src/test/resources/hosts gives the app's host names, and points the app's server
 * setting at it. Also holds the setup and waiting that tests talking to it share.
 */
public final class TestServer {

    /**
     * Null until the first start call; then created under the class lock and kept for the life of
     * the JVM.
     */
    private static BucketServer server;

    private TestServer() {
    }

    public static synchronized BucketServer start(Context context) throws Exception {
        // Only the first call binds the ports; later calls reuse the running server, since the
        // same ports cannot be bound twice.
        if (server == null) {
            server = new BucketServer(new File("stubs/bucketserver/data"));
            InetAddress address = InetAddress.getByName("server.example");
            server.start(address, 443);
            server.startHttp(address, 80);
        }
        // Rewritten on every call because each test gets fresh preferences; it points the app at
        // localhost on port 443.
        UserPrefs settings = new UserPrefs(context);
        settings.setServerDomainAddress("localhost");
        settings.setServerPort("443");
        return server;
    }

    /**
     * A registered user made directly in the server's users map (setup only), logged in on the app
     * with the app's singletons reset (they keep the first Context they get; each test has a new one).
     */
    public static BucketServer.User loggedInUser(Context context, String mobile) throws Exception {
        // Clears each helper's static field named instance by reflection. getDeclaredField throws
        // NoSuchFieldException if a class has no such field.
        for (Class<?> type : new Class<?>[] {SwipeEventHelper.class, PopupManager.class, PopupRequestHelper.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        BucketServer.User user = new BucketServer.User();
        user.mobile = mobile;
        // Session and user id are derived from the mobile, e.g. 0211000020 gives session0211000020
        // and user0211000020, so each number yields a distinct user.
        user.session = "session" + mobile;
        user.userId = "user" + mobile;
        user.registered = true;
        // put replaces any user already stored under this mobile, so two calls with one number
        // leave only the later user.
        start(context).users.put(mobile, user);
        // The app's stored identity is set to match the server record, with the session string
        // saved as the unique identifier.
        UserPrefs settings = new UserPrefs(context);
        settings.setMobile(mobile);
        settings.setUniqueIdentifier(user.session);
        settings.setUserId(user.userId);
        settings.setLoggedIn(true);
        return user;
    }

    /**
     * Runs the main looper (where background requests post their results) until the condition
     * holds, at most 10 s, then once more; fails with "timed out" if it still does not hold.
     */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of a 50 ms sleep make up the 10 s limit. Each round first runs what is queued
        // on the main looper, so results posted from background threads get delivered.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // This last idle delivers anything posted during the final sleep before the condition is
        // checked one more time.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Sets the active network: a ConnectivityManager.TYPE_*, or -1 for none. */
    public static void setNetwork(Context context, int type) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type clears the active network; any other type becomes a connected, available
        // NetworkInfo with subtype 0.
        shadowOf(connectivity).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }
}
