/*
 * Checks the ad and wallpaper schedule from the stub server and how the lock screen shows the
 * scheduled ad. ContentDownloadHelper.fetchSchedule downloads the ad and the wallpaper, adds the
 * ad to AdHistory, and removes both the file and the history entry of an ad the schedule no longer
 * names. Screens opened through LockUser then show the setup image first until the user has swiped
 * once; after that the ad appears with its own time colour, and only in its slot. Each test logs
 * in its own mobile number through TestServer, because the server's user map lasts across tests.
 */
package com.evdanex.skinny.lock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.evdanex.skinny.AdEventListener;
import com.evdanex.skinny.AdHistory;
import com.evdanex.skinny.AdScreenFragment;
import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.CustomViewPager;
import com.evdanex.skinny.LockscreenSettings;
import com.evdanex.skinny.R;
import com.evdanex.skinny.StatusPrefs;
import com.evdanex.skinny.TestServer;
import com.evdanex.skinny.UserSettings;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.WallpaperPrefs;
import com.evdanex.skinny.core.ContentDownloadHelper;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdScheduleTest {

    /**
     * Robolectric's application for this test; loggedInUser resets the singletons that kept an
     * earlier test's Context.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static byte[] served(String name) throws Exception {
        return Files.readAllBytes(new File("stubs/bucketserver/data/files", name).toPath());
    }

    /**
     * Loads AdHistory from storage on each call, so waitFor sees what the background work has
     * saved.
     */
    private boolean inHistory(String name) {
        AdHistory history = new AdHistory(app);
        history.load();
        return history.containsFile(name);
    }

    @Test
    public void scheduleAdShownFirstAfterSetupWallpaperDownloadedWithdrawnAdDeleted() throws Exception {
        TestServer.loggedInUser(app, "0211000020");
        new LockscreenSettings(app).saveOrder("2");
        WallpaperPrefs wallpaper = new WallpaperPrefs(app);
        wallpaper.writeValue("1");
        wallpaper.setSelectedWallpaperType(1);
        String withdrawn = "lockscreen_ad_withdrawn_sale.png";
        // A file and a history entry for an ad the schedule does not name; the fetch must remove
        // both, as checked below.
        Files.write(app.getFileStreamPath(withdrawn).toPath(), new byte[] {1, 2, 3});
        AdHistory history = new AdHistory(app);
        history.load();
        UserSettings entry = new UserSettings();
        entry.setFileName(withdrawn);
        history.addToHistory(entry);

        UserPrefs settings = new UserPrefs(app);
        // With a null listener, results are checked only through stored files and settings.
        new ContentDownloadHelper(app, null).fetchSchedule();
        String ad = "lockscreen_ad_premium_coffee.png";
        // Waits for both the ad in history and the wallpaper name, since they come from separate
        // downloads.
        TestServer.waitFor(() -> inHistory(ad) && !wallpaper.getWallpaperFilename().isEmpty());
        assertEquals(601, settings.getAdId());
        // The setting read by getAdImageDownloadMd5sum holds the ad's file name.
        assertEquals(ad, settings.getAdImageDownloadMd5sum());
        assertArrayEquals(served(ad), Files.readAllBytes(app.getFileStreamPath(ad).toPath()));
        assertEquals("lockscreen_wallpaper_quote.png", wallpaper.getWallpaperFilename());
        assertArrayEquals(served("lockscreen_wallpaper_quote.png"), Files.readAllBytes(app.getFileStreamPath("quote").toPath()));
        assertFalse(app.getFileStreamPath(withdrawn).exists());
        assertFalse(inHistory(withdrawn));

        // Until the user has swiped once, the first page is the setup image.
        BucketLockScreen first = LockUser.openLockScreen();
        CustomViewPager pager = first.findViewById(R.id.lockscreen_view_pager);
        // The first screen starts on an AdScreenFragment with time colour 000000; moving to page 1
        // and dragging the circle is the swipe after which the scheduled ad is shown.
        assertTrue(first.getCurrentFragment() instanceof AdScreenFragment);
        assertEquals("000000", new StatusPrefs(app).getCurrentTimeColour());
        pager.setCurrentItem(1);
        LockUser.dragCircle(first, 0.55f, 0.9f);
        // A non-zero ad id is the signal the test waits for after the drag.
        TestServer.waitFor(() -> settings.getAdId() != 0);

        BucketLockScreen second = LockUser.openLockScreen();
        assertTrue(second.getCurrentFragment() instanceof AdScreenFragment);
        // The second screen shows the ad itself, with the time colour FFFFFF.
        assertEquals("FFFFFF", new StatusPrefs(app).getCurrentTimeColour());
        Bitmap shown = ((BitmapDrawable) ((ImageView) second.findViewById(R.id.fragment_ad_screen_background)).getDrawable()).getBitmap();
        assertEquals(0xFFC08040, shown.getPixel(1, 1)); // the served ad image's colour

        // An ad of another slot is not shown.
        settings.setAdCurrentHour((settings.getAdCurrentHour() + 1) % 48);
        BucketLockScreen third = LockUser.openLockScreen();
        // A single page shows that no ad page was added for the other slot.
        assertEquals(1, ((CustomViewPager) third.findViewById(R.id.lockscreen_view_pager)).getAdapter().getCount());
    }

    @Test
    public void lockScreenAfterOneNotUnlockedStillShowsSetupPageFirst() throws Exception {
        TestServer.loggedInUser(app, "0211000021");
        // Two screens opened without unlocking must both start on the setup page.
        for (int screen = 1; screen <= 2; screen++) {
            assertTrue(LockUser.openLockScreen().getCurrentFragment() instanceof AdScreenFragment);
        }
    }

    @Test
    public void scheduleWithoutAdFileFinishes() throws Exception {
        TestServer.loggedInUser(app, "0211000022");
        boolean[] finished = {false};
        new ContentDownloadHelper(app, new AdEventListener() {
            public void onStart() { }
            public void onEvent(String message, int code) { }
            public void onFinish() { finished[0] = true; }
        }).onValue("{\"type\":\"GetSchedule\",\"result\":\"true\",\"has_extra_commands\":\"false\"}");
        assertTrue(finished[0]);
    }
}
