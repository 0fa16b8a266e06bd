/*
 * Covers the full-screen ad popup that shows over the lock screen. A screen-on broadcast, or a
 * direct requestPopup, makes the PopupManager singleton fetch a list from the test server and
 * cache one CachedPopup. A lock screen that is open then shows it as a fragment tagged
 * FullScreenPopup. The tests then swipe it, tap it, press Back or unlock through it, and check the
 * per-network counters the server records in user.details. Because loading happens on real
 * background threads, the waits run in wall-clock time instead of advancing the fake looper clock.
 */
package com.evdanex.skinny.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.BucketService;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.TestServer;
import com.evdanex.skinny.UserPrefs;
import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.NativeExpressAdView;

import bucketserver.BucketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PopupTest {

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Each test's user is past the setup screen.
        new RegistrationPrefs(context).setSetupScreenShowing(false);
    }

    /**
     * Runs the main looper every 50 ms for the given real time, so results that background threads
     * post are handled as they arrive; idleFor(1100) gives about 22 rounds.
     */
    private static void idleFor(long ms) throws InterruptedException {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    /**
     * Every event has the same down time and y=20, and the event is recycled once dispatched
     * because the test keeps no reference to it.
     */
    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 20, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Looks the popup up through the activity's framework FragmentManager by tag, and returns null
     * when no popup is attached.
     */
    private static LockScreenFragment popupOn(BucketLockScreen lock) {
        return (LockScreenFragment) lock.getFragmentManager().findFragmentByTag("FullScreenPopup");
    }

    /** The lock screen's popup, once it is on screen with clock, date and page dots. */
    private static View shownPopup(BucketLockScreen lock) throws InterruptedException {
        // Attached, with a view, and with root_layout visible: all three must hold before the
        // popup counts as on screen.
        TestServer.waitFor(() -> popupOn(lock) != null && popupOn(lock).getView() != null
                && popupOn(lock).getView().findViewById(R.id.root_layout).getVisibility() == View.VISIBLE);
        View view = popupOn(lock).getView();
        // The clock uses a 12-hour format with a lower-case am/pm suffix, for example 9:05am.
        assertTrue(((TextView) view.findViewById(R.id.clock)).getText().toString().matches("\\d+:\\d\\d[ap]m"));
        assertFalse(((TextView) view.findViewById(R.id.date)).getText().toString().isEmpty());
        // Four dots with the first one marked, so the popup opens on the first of the lock
        // screen's pages.
        assertEquals(" b a a a ", ((TextView) view.findViewById(R.id.screen_dots)).getText().toString());
        return view;
    }

    /**
     * The server stores counts as strings, and comparing from the expected value means a missing
     * key (null) just keeps the wait going.
     */
    private void awaitCount(BucketServer.User user, String key, String count) throws InterruptedException {
        TestServer.waitFor(() -> count.equals(user.details.get(key)));
    }

    @Test
    public void screenOnCachesFirstLoadingNetworkUntilShownThenServerLocksOut() throws Exception {
        BucketServer.User user = TestServer.loggedInUser(context, "0211000601");
        TestServer.setNetwork(context, ConnectivityManager.TYPE_MOBILE);
        Robolectric.buildService(BucketService.class).create();

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        PopupManager manager = PopupManager.getInstance(context);
        // The screen-on broadcast makes the service start a popup request, and the result is
        // cached in the singleton.
        TestServer.waitFor(() -> manager.getCachedPopup() != null);

        // Off Wi-Fi the Google entries ahead of Facebook in the list are passed over.
        CachedPopup popup = manager.getCachedPopup();
        assertEquals(BucketGlobals.AdNetwork.FACEBOOK, popup.adType);
        assertTrue(popup.ad instanceof NativeAd);
        // Display duration is in seconds, as the server's config gives it.
        assertEquals(300, popup.config.displayDurationSec);
        assertTrue(popup.isValid());
        // The server recorded a registration for the chosen ad under the network id and ad id,
        // pointing at the Facebook cover image.
        assertTrue(user.details.get("popup.reg.1." + popup.config.adId).endsWith("facebook-ad-cover.png"));

        // Once shown, a screen off drops it and asks again; within the minimum check interval the
        // server gives no list, so nothing is cached.
        idleFor(1100);
        // Setting the flag stands for the popup having been displayed, so no lock screen is needed
        // for the screen-off to drop it.
        popup.showing = true;
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idleFor(2000);
        assertFalse(popup.isValid());
        assertNull(manager.getCachedPopup());
    }

    @Test
    public void facebookAdCachedWhenRegistrationCheckFails() throws Exception {
        TestServer.loggedInUser(context, "0211000606");
        TestServer.setNetwork(context, ConnectivityManager.TYPE_MOBILE);
        PopupManager manager = PopupManager.getInstance(context);
        // The port changes only after the request has started, so the list request goes through
        // and only the later registration check fails.
        manager.requestPopup();
        // The list request is under way; the registration check that follows reaches no server.
        new UserPrefs(context).setServerPort("1");
        TestServer.waitFor(() -> manager.getCachedPopup() != null);
        // A Facebook ad is cached even though its registration check failed.
        assertTrue(manager.getCachedPopup().ad instanceof NativeAd);
    }

    @Test
    public void noPopupDuringSetupOrWithWrongSession() throws Exception {
        BucketServer.User user = TestServer.loggedInUser(context, "0211000602");
        Robolectric.buildService(BucketService.class).create();
        new RegistrationPrefs(context).setSetupScreenShowing(true);
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idleFor(1500);
        // While the setup screen is showing, no request reaches the server at all.
        assertNull(user.details.get("popup.lastRequest"));

        new RegistrationPrefs(context).setSetupScreenShowing(false);
        // A unique identifier the server does not know makes the request fail, so nothing is
        // cached and no request is recorded.
        new UserPrefs(context).setUniqueIdentifier("stale");
        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        idleFor(2000);
        assertNull(PopupManager.getInstance(context).getCachedPopup());
        assertNull(user.details.get("popup.lastRequest"));
    }

    @Test
    public void wifiNativeExpressShowsOverLockScreenAndSwipesAway() throws Exception {
        BucketServer.User user = TestServer.loggedInUser(context, "0211000603");
        TestServer.setNetwork(context, ConnectivityManager.TYPE_WIFI);
        Robolectric.buildService(BucketService.class).create();
        // The lock screen is already open when the popup arrives, so it has to show on the running
        // activity.
        ActivityController<BucketLockScreen> controller = Robolectric.buildActivity(BucketLockScreen.class).setup();
        BucketLockScreen lock = controller.get();

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shownPopup(lock);
        assertTrue(popupOn(lock) instanceof GoogleNativeExpressPopupFragment);

        // Shown again after a pause, the same ad view moves into the new popup.
        controller.pause().resume();
        View view = shownPopup(lock);
        NativeExpressAdView ad = (NativeExpressAdView) PopupManager.getInstance(context).getCachedPopup().ad;
        // The cached ad view is now inside the new fragment's container, which shows it was moved,
        // not rebuilt.
        assertEquals(view.findViewById(R.id.container), ad.getParent());

        View content = view.findViewById(R.id.rlContentArea);
        // A horizontal swipe from x=20 to x=250 dismisses the popup but leaves the lock screen
        // open.
        touch(content, MotionEvent.ACTION_DOWN, 20);
        touch(content, MotionEvent.ACTION_MOVE, 250);
        touch(content, MotionEvent.ACTION_UP, 250);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(popupOn(lock).isAdded());
        assertFalse(lock.isFinishing());
        // The dismissal counts one impression under network 3 and ad id 10.
        awaitCount(user, "popup.3.10.impressions", "1");
    }

    @Test
    public void facebookPopupTapReportsClickAndOpensAd() throws Exception {
        BucketServer.User user = TestServer.loggedInUser(context, "0211000604");
        TestServer.setNetwork(context, ConnectivityManager.TYPE_MOBILE);
        Robolectric.buildService(BucketService.class).create();
        BucketLockScreen lock = Robolectric.buildActivity(BucketLockScreen.class).setup().get();

        context.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        View view = shownPopup(lock);
        assertTrue(popupOn(lock) instanceof FacebookPopupFragment);
        // The title and subtitle come from the Facebook native ad's fields, and the cover image
        // loads into the ImageView.
        assertEquals("Ad", ((TextView) view.findViewById(R.id.txtContentTitle)).getText().toString());
        assertEquals("A placeholder ad.", ((TextView) view.findViewById(R.id.txtContentSubTitle)).getText().toString());
        assertNotNull(((ImageView) view.findViewById(R.id.facebook_image)).getDrawable());

        View content = view.findViewById(R.id.rlContentArea);
        // Down and up at the same x make a tap, which opens the ad and finishes the lock screen.
        touch(content, MotionEvent.ACTION_DOWN, 100);
        touch(content, MotionEvent.ACTION_UP, 100);
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(lock.isFinishing());
        String adId = PopupManager.getInstance(context).getCachedPopup().config.adId;
        awaitCount(user, "popup.1." + adId + ".clicks", "1");
        // A popup that was tapped reports a click, and its impression count stays at "0".
        assertEquals("0", user.details.get("popup.1." + adId + ".impressions"));
    }

    @Test
    public void bannerPopupBackClosesAndCircleUnlocks() throws Exception {
        BucketServer.User user = TestServer.loggedInUser(context, "0211000605");
        ActivityController<BucketLockScreen> controller = Robolectric.buildActivity(BucketLockScreen.class).setup();
        BucketLockScreen lock = controller.get();

        for (int round = 1; round <= 2; round++) {
            // Each round builds and loads a new banner, then hands it straight to the manager and
            // skips the server list.
            AdView adView = new AdView(lock);
            adView.loadAd(new AdRequest.Builder().build());
            shadowOf(Looper.getMainLooper()).idle();
            // The config's ad id is set to 10 by hand, so both rounds report under popup.2.10.
            PopupConfig config = new PopupConfig(2, "google_banner", "", "unit", "", "", 2);
            config.adId = "10";
            CachedPopup popup = new CachedPopup(config);
            popup.adType = BucketGlobals.AdNetwork.GOOGLE_BANNER;
            popup.ad = adView;
            PopupManager.getInstance(context).onPopupReady(popup);
            View view = shownPopup(lock);
            // A banner sits directly in the content area, not in a separate container.
            assertEquals(view.findViewById(R.id.rlContentArea), adView.getParent());

            if (round == 1) {
                controller.pause().resume();
                // After a pause and resume the same banner moves into the new popup's content
                // area.
                assertEquals(shownPopup(lock).findViewById(R.id.rlContentArea), adView.getParent());
                // Back closes the popup and counts an impression but leaves the lock screen open.
                lock.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
                assertFalse(popupOn(lock).isAdded());
                assertFalse(lock.isFinishing());
                awaitCount(user, "popup.2.10.impressions", "1");
                // Once the popup has closed, Back pages back instead of reporting it again.
                ViewPager pager = lock.findViewById(R.id.lockscreen_view_pager);
                pager.setCurrentItem(1);
                shadowOf(Looper.getMainLooper()).idle();
                lock.onBackPressed();
                // Once the popup is gone, Back goes back to the pager's previous page.
                assertEquals(0, pager.getCurrentItem());
            } else {
                // The circle inside the popup's view unlocks as well: a drag from 150 to 250
                // finishes the activity.
                View circle = view.findViewById(R.id.circle);
                touch(circle, MotionEvent.ACTION_DOWN, 150);
                touch(circle, MotionEvent.ACTION_MOVE, 250);
                assertTrue(lock.isFinishing());
                // The count reaches "2" because both rounds use ad id 10 and the server keeps
                // counting across rounds.
                awaitCount(user, "popup.2.10.impressions", "2");
            }
        }
    }
}
