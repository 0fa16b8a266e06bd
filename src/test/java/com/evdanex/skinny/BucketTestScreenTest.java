/*
 * Checks the BucketTest screen: its Get ad button fetches an ad by id from the server TestServer
 * provides for a logged-in user, and its switches write test and debug settings. setUp stores the
 * user before the activity is built. Results are read back through LeadGenSettings, AdHistory,
 * TestSettings, UserPrefs and the files directory. tearDown clears the static BucketGlobals flags
 * that the debug switch sets.
 */
package com.evdanex.skinny;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.evdanex.skinny.debug.TestSettings;
import com.evdanex.skinny.tracking.LeadGenSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BucketTestScreenTest {

    private BucketTest activity;
    private UserPrefs settings;

    @Before
    public void setUp() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Runs before the activity is built, so the screen starts with this user already stored.
        TestServer.loggedInUser(context, "0211117101");
        settings = new UserPrefs(context);
        activity = Robolectric.buildActivity(BucketTest.class).setup().get();
    }

    @After
    public void tearDown() {
        // Static fields outlive the activity; without this reset, a later test would start with
        // debug and trace on.
        BucketGlobals.debugEnabled = false;
        BucketGlobals.traceEnabled = false;
    }

    private String getAd(String adId, String until) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.editAdId)).setText(adId);
        assertTrue(activity.findViewById(R.id.buttonGetAd).performClick());
        TextView status = activity.findViewById(R.id.textDownloadStatus);
        // The expected final status is the stop condition, so a run that ends on a different
        // message keeps waiting rather than returning it.
        TestServer.waitFor(() -> status.getText().toString().equals(until));
        return status.getText().toString();
    }

    @Test
    public void getAdStoresLeadGenDownloadsTheFileAndRecordsIt() throws Exception {
        assertEquals("Download complete", getAd("41", "Download complete"));

        LeadGenSettings leadGen = new LeadGenSettings(activity);
        leadGen.load();
        assertEquals(41, leadGen.getAdId());
        assertEquals(2, leadGen.getAdType());
        assertEquals("http://www.example.com/debug-start", leadGen.getStartUrl());
        // The offer id is in the same LeadGenSettings preference file but is read raw, with 0
        // meaning absent.
        assertEquals(7, activity.getSharedPreferences("LeadGenSettings", Context.MODE_PRIVATE).getInt("offerId", 0));

        // The downloaded file must match the stub byte for byte. The stub path is relative to the
        // test's working directory.
        assertArrayEquals(Files.readAllBytes(new File("stubs/bucketserver/data/files/debug-ad-41.png").toPath()),
                Files.readAllBytes(activity.getFileStreamPath("debug-ad-41.png").toPath()));
        AdHistory history = new AdHistory(activity);
        history.load();
        assertTrue(history.containsFile("debug-ad-41.png"));
        assertEquals("http://www.example.com/debug-offer",
                activity.getSharedPreferences("BucketAdHistoryFile", Context.MODE_PRIVATE).getString("url0", ""));
    }

    @Test
    public void unknownAdAndUnknownUserAreRefused() throws Exception {
        assertEquals("No Ad with this ID", getAd("999", "No Ad with this ID"));
        // The unique identifier is what the server takes as the session, so replacing it gets the
        // same ad 41 request refused, and nothing is downloaded.
        settings.setUniqueIdentifier("stale-session");
        assertEquals("Access denied", getAd("41", "Access denied"));
        assertFalse(activity.getFileStreamPath("debug-ad-41.png").exists());
    }

    @Test
    public void switchesWriteTestAndDebugSettings() {
        settings.setAdCurrentHour(9);
        settings.setImageIsWallpaper(false);
        Switch testMode = activity.findViewById(R.id.switchTestMode);
        testMode.performClick();
        assertTrue(settings.isTestModeEnabled());
        // Turning test mode on keeps the seeded hour. Turning it off resets the hour to 0 and sets
        // the wallpaper flag, which was seeded false.
        assertEquals(9, settings.getAdCurrentHour());
        testMode.performClick();
        assertFalse(settings.isTestModeEnabled());
        assertEquals(0, settings.getAdCurrentHour());
        assertTrue(settings.isImageWallpaper());

        ((Switch) activity.findViewById(R.id.switchDebugMode)).performClick();
        assertTrue(new TestSettings(activity).isDebugModeEnabled());
        assertTrue(BucketGlobals.debugEnabled);
        assertTrue(BucketGlobals.traceEnabled);
    }
}
