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

    /** Touches the unlock circle at the first fraction of the swipe area's width and drags it through the others. */
    static void dragCircle(android.app.Activity lock, float down, float... xs) {
        android.view.View circle = lock.findViewById(com.evdanex.skinny.R.id.circle);
        int width = lock.findViewById(com.evdanex.skinny.R.id.swipe_layout).getWidth();
        circle.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, width * down, 10, 0));
        for (float x : xs) {
            circle.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, width * x, 10, 0));
        }
    }

    /** A single tap on the view, as its touch listener's gesture detector sees it. */
    static void tap(android.view.View view) {
        long now = android.os.SystemClock.uptimeMillis();
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
    }

    static int count(BucketServer.User user, String counter) {
        return user.counts.getOrDefault(counter, 0);
    }
}
