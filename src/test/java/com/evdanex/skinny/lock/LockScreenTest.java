/*
 * Drives the lock screen activity through Robolectric with a test server logged in as a fresh
 * user, and checks what a user sees and what gets reported. Each test stores its settings first,
 * then opens the screen through LockUser. It then steps the main looper, either by idling or by
 * advancing fake time, so the posted clock ticks, the drag hint and page changes run before it
 * asserts. Server-side effects happen on other threads, so they are polled with TestServer.waitFor
 * and read from the user's counters.
 */
package com.evdanex.skinny.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.TextView;

import com.evdanex.skinny.AdScreenFragment;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.CustomViewPager;
import com.evdanex.skinny.LockscreenSettings;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.SwipeStats;
import com.evdanex.skinny.TestServer;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.content.HeraldSettings;
import com.evdanex.skinny.content.MetPreferences;
import com.evdanex.skinny.content.MetRootFragment;
import com.evdanex.skinny.content.WallpaperRootFragment;
import com.evdanex.skinny.core.ContentDownloadHelper;
import com.evdanex.skinny.core.DateFormatHelper;
import com.evdanex.skinny.tracking.LeadGenSettings;

import bucketserver.BucketServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Casts the view to TextView, so an id that names some other kind of view fails with a
     * ClassCastException rather than returning text.
     */
    private String text(BucketLockScreen lock, int id) {
        return ((TextView) lock.findViewById(id)).getText().toString();
    }

    /**
     * Reads the unlock counter from the registration preferences file and falls back to 0 when it
     * was never written, so a fresh user reads 0 and one unlock reads 1.
     */
    private int experienceCount() {
        return app.getSharedPreferences("BucketRegistrationFile", 0).getInt("experienceCount", 0);
    }

    @Test
    public void showsClockPagesDotsBackAndFirstRunHint() throws Exception {
        TestServer.loggedInUser(app, "0211000010");
        new LockscreenSettings(app).saveOrder("5,3,2");
        new HeraldSettings(app).writeFlag(true); // news disabled
        BucketLockScreen lock = LockUser.openLockScreen();
        CustomViewPager pager = lock.findViewById(R.id.lockscreen_view_pager);

        // Setup page first (first run), then the enabled pages in the stored order.
        assertEquals(3, pager.getAdapter().getCount());
        // The dot string marks the current page with b and the others with a, so " b a a " means
        // page 0 of 3 is showing.
        assertTrue(lock.getCurrentFragment() instanceof AdScreenFragment);
        assertEquals(" b a a ", text(lock, R.id.screen_dots));

        // The clock and date tick every 500 ms; the hint drags the pager a second after opening.
        ((TextView) lock.findViewById(R.id.clock)).setText("");
        ((TextView) lock.findViewById(R.id.date)).setText("");
        // 1100 ms of looper time covers two 500 ms ticks and the one-second hint delay, with 100
        // ms to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(DateFormatHelper.currentTime(), text(lock, R.id.clock));
        assertEquals(DateFormatHelper.currentDate(), text(lock, R.id.date));
        // A fake drag still in progress with a positive scroll offset shows that the hint moved
        // the pager.
        assertTrue(pager.isFakeDragging() && pager.getScrollX() > 0);

        // Idling after the jump lets the page-change callbacks run, which move the dot to the
        // third position.
        pager.setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lock.getCurrentFragment() instanceof MetRootFragment);
        assertEquals(" a a b ", text(lock, R.id.screen_dots));
        // From the last page, Back steps one page left and keeps the activity open instead of
        // closing it.
        lock.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(lock.getCurrentFragment() instanceof WallpaperRootFragment);
        assertFalse(lock.isFinishing());

        // Once the user has changed page, no hint.
        CustomViewPager next = LockUser.openLockScreen().findViewById(R.id.lockscreen_view_pager);
        // The same 1100 ms wait as above, on a freshly built activity, so whatever suppresses the
        // hint must outlive the first instance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertFalse(next.isFakeDragging());
        assertEquals(0, next.getScrollX());
    }

    @Test
    public void unlockReportsOneSwipeFetchesScheduleAndCloses() throws Exception {
        BucketServer.User user = TestServer.loggedInUser(app, "0211000011");
        BucketLockScreen lock = LockUser.openLockScreen();

        // The down event misses the circle, so the move to 0.9 that follows is ignored and nothing
        // unlocks.
        LockUser.dragCircle(lock, 0.1f, 0.9f); // touched left of the circle: no drag
        // A drag from 0.55 to 0.7 of the width moves the circle but stops short of the unlock
        // point.
        LockUser.dragCircle(lock, 0.55f, 0.7f);
        assertFalse(lock.isFinishing());
        // Continuing through 0.8 and 0.9 to 0.95 passes the unlock point, and the activity
        // finishes.
        LockUser.dragCircle(lock, 0.55f, 0.7f, 0.8f, 0.9f, 0.95f);
        assertTrue(lock.isFinishing());
        assertEquals(1, experienceCount());
        // The reports arrive on background threads, so the test polls until the schedule request
        // lands and then checks that each counter rose exactly once.
        TestServer.waitFor(() -> LockUser.count(user, "schedules") > 0);
        assertEquals(1, LockUser.count(user, "impressions"));
        assertEquals(1, LockUser.count(user, "schedules"));

        // Offline the swipe is kept for the next report and no schedule is asked for.
        TestServer.setNetwork(app, -1);
        BucketLockScreen offline = LockUser.openLockScreen();
        // One move from 0.55 to 0.9 already unlocks, so 0.9 is past the point that 0.7 did not
        // reach.
        LockUser.dragCircle(offline, 0.55f, 0.9f);
        assertTrue(offline.isFinishing());
        assertEquals(1, new SwipeStats(app).getImpressions());
        // The pause gives any stray background schedule request time to reach the server, so the
        // count staying at 1 means none was sent.
        Thread.sleep(300);
        assertEquals(1, LockUser.count(user, "schedules"));
    }

    @Test
    public void tapOpensCurrentPageUrlAndReportsClick() throws Exception {
        BucketServer.User user = TestServer.loggedInUser(app, "0211000012");
        new LockscreenSettings(app).saveOrder("2");
        new MetPreferences(app).writeValue("4");

        // The setup page shows no URL: a tap leaves the lock screen up.
        BucketLockScreen setup = LockUser.openLockScreen();
        // On the setup page the tap starts nothing and the activity stays open.
        LockUser.tap(setup.findViewById(R.id.clickArea));
        assertFalse(setup.isFinishing());

        // With the setup page hidden, the stored order makes the weather page the first one.
        new RegistrationPrefs(app).setSetupScreenShowing(false);
        BucketLockScreen weather = LockUser.openLockScreen();
        weather.findViewById(R.id.tapForMoreImage).performClick();
        // The weather page's URL: the default, or the town's once its feed is in.
        String url = shadowOf(weather).getNextStartedActivity().getDataString();
        // Both URLs are accepted because the town's feed may or may not have arrived by the time
        // of the tap.
        assertTrue(url, url.matches("http://www.metservice.com/|https://www.content-service.example/weather/wlg"));
        assertTrue(weather.isFinishing());
        TestServer.waitFor(() -> LockUser.count(user, "clicks") > 0);
        assertEquals(1, LockUser.count(user, "clicks"));

        // The ad page's click area opens the ad's URL (from the schedule).
        new ContentDownloadHelper(app, null).fetchSchedule();
        TestServer.waitFor(() -> new UserPrefs(app).getAdId() != 0);
        BucketLockScreen ad = LockUser.openLockScreen();
        LockUser.tap(ad.findViewById(R.id.clickArea));
        assertEquals("http://www.advertiser.example/coffee", shadowOf(ad).getNextStartedActivity().getDataString());
        assertTrue(ad.isFinishing());
        TestServer.waitFor(() -> LockUser.count(user, "clicks") > 1);
        // The second click makes the server's count 2, since the weather tap above already counted
        // one.
        assertEquals(2, LockUser.count(user, "clicks"));

        // A lead-gen game ad opens its tracking link, and no failure toast shows.
        TestServer.waitFor(() -> new UserPrefs(app).getAdId() != 0);
        // Saving lead-gen settings under the current ad id turns that ad into a game ad with its
        // own start URL.
        LeadGenSettings game = new LeadGenSettings(app);
        game.setAdId(new UserPrefs(app).getAdId());
        game.setAdType(game.gameAdType);
        game.setStartUrl("http://www.game.example/play?user=[postr:userid]");
        game.save();
        BucketLockScreen gameAd = LockUser.openLockScreen();
        LockUser.tap(gameAd.findViewById(R.id.clickArea));
        // The [postr:userid] placeholder is replaced with "user" followed by the number, so
        // 0211000012 gives user0211000012.
        assertEquals("http://www.game.example/play?user=user0211000012", shadowOf(gameAd).getNextStartedActivity().getDataString());
        assertNull(ShadowToast.getLatestToast());
    }
}
