/*
 * Static helpers that the lock-screen tests share: opening the activity, injecting touch sequences
 * into its views, and reading server counters. Nothing is kept between calls.
 */
package com.evdanex.skinny.lock;

import bucketserver.BucketServer;

/** Opening, gestures and report counts shared by the lock-screen tests. */
final class LockUser {

    private LockUser() {
    }

    /** Opens the lock screen and lets its start-up run. */
    static com.evdanex.skinny.BucketLockScreen openLockScreen() {
        // setup() runs create, start and resume; idling afterwards runs what those posted to the
        // main looper.
        com.evdanex.skinny.BucketLockScreen lock = org.robolectric.Robolectric.buildActivity(com.evdanex.skinny.BucketLockScreen.class).setup().get();
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        return lock;
    }

    /** Touches the unlock circle at the first fraction of the swipe area's width and drags it through the others. */
    static void dragCircle(android.app.Activity lock, float down, float... xs) {
        android.view.View circle = lock.findViewById(com.evdanex.skinny.R.id.circle);
        int width = lock.findViewById(com.evdanex.skinny.R.id.swipe_layout).getWidth();
        // Positions are fractions of the swipe area's width; with a width of 1000, down=0.55
        // touches x=550. No ACTION_UP is sent, so any unlock must happen during the moves.
        circle.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, width * down, 10, 0));
        for (float x : xs) {
            circle.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 10, android.view.MotionEvent.ACTION_MOVE, width * x, 10, 0));
        }
    }

    /** A single tap on the view, as its touch listener's gesture detector sees it. */
    static void tap(android.view.View view) {
        long now = android.os.SystemClock.uptimeMillis();
        // The down and up come 50 ms apart at the same point, so they form a tap and not a long
        // press.
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, android.view.MotionEvent.ACTION_DOWN, 50, 50, 0));
        view.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now + 50, android.view.MotionEvent.ACTION_UP, 50, 50, 0));
    }

    /**
     * A counter the server never touched reads 0, so waits like count > 0 can start before the
     * first report.
     */
    static int count(BucketServer.User user, String counter) {
        return user.counts.getOrDefault(counter, 0);
    }
}
