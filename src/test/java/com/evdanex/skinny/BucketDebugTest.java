/*
 * Drives the BucketDebug screen by clicking its buttons and reading back what they store through
 * UserPrefs, TestSettings, preference files and the files directory. Pings go through pingResult,
 * which types an address, presses the HTTPS check and waits for the reply text. Tests that need a
 * reply call TestServer.start first, and the one that doesn't shows the unanswered case.
 */
package com.evdanex.skinny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.TextView;

import com.evdanex.skinny.debug.TestSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class BucketDebugTest {

    private BucketDebug activity;
    private UserPrefs settings;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(BucketDebug.class).setup().get();
        settings = new UserPrefs(activity);
    }

    private void click(int id) {
        // performClick returns false when the view has no click listener, so a button with no
        // handler fails here instead of passing silently.
        assertTrue(activity.findViewById(id).performClick());
    }

    private String pingResult(String server) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.serverIpAddress)).setText(server);
        click(R.id.buttonCheckHttps);
        TextView result = activity.findViewById(R.id.textResult);
        // The wait ends once the text leaves the "--" placeholder. For repeated pings in one test,
        // this relies on the click putting "--" back; otherwise the previous reply would be
        // returned at once.
        TestServer.waitFor(() -> !result.getText().toString().equals("--"));
        return result.getText().toString();
    }

    @Test
    public void serverFieldIsSavedAndPinged() throws Exception {
        TestServer.start(activity);
        // The stored port is set to 1 first, so the "443" asserted below can only come from the
        // typed address.
        settings.setServerPort("1");

        assertEquals("ok", pingResult("localhost:443"));
        assertEquals("localhost", settings.getServerDomainAddress());
        assertEquals("443", settings.getServerPort());
    }

    @Test
    public void pingWithoutServerShowsQuestionMarksAndOtherRepliesShowCrosses() throws Exception {
        // A host without a port keeps the stored port.
        settings.setServerPort("9");
        // No server was started in this test, so "??" is what an unanswered ping shows.
        assertEquals("??", pingResult("localhost"));
        assertEquals("9", settings.getServerPort());

        // onValue is handed a reply directly, with no request behind it; a reply the screen does
        // not recognise shows "xx".
        activity.onValue("<html>not the bucket server</html>\n");
        assertEquals("xx", ((TextView) activity.findViewById(R.id.textResult)).getText().toString());
    }

    @Test
    public void portLeftOutOrNotANumberIsPingedWithoutCrashing() throws Exception {
        TestServer.start(activity);
        settings.setServerPort("9");
        // An empty port after the colon is the https default, where the server replacement is.
        assertEquals("ok", pingResult("localhost:"));
        // A lone colon leaves an empty host, and a port such as "44x" is not a number. Both end as
        // "??" rather than an exception.
        assertEquals("??", pingResult(":"));
        assertEquals("??", pingResult("localhost:44x"));
    }

    @Test
    public void presetsWriteTheServerSetting() {
        // Only the stored setting is checked: nothing is sent to these addresses.
        click(R.id.buttonSetLocalServer);
        // The local preset also writes the combined host and port into the address field. The
        // other two presets are checked only through the stored settings.
        assertEquals("10.0.2.2:8443", ((EditText) activity.findViewById(R.id.serverIpAddress)).getText().toString());
        assertEquals("10.0.2.2", settings.getServerDomainAddress());
        assertEquals("8443", settings.getServerPort());
        click(R.id.buttonSetTestServer);
        assertEquals("203.0.113.10", settings.getServerDomainAddress());
        assertEquals("443", settings.getServerPort());
        click(R.id.buttonSetProductionServer);
        assertEquals("prod.server.example", settings.getServerDomainAddress());
        assertEquals("443", settings.getServerPort());
    }

    @Test
    public void clockColourForceUpdateAndAutoTest() {
        click(R.id.buttonWhite);
        // Colours are stored as six hex digits with no leading "#".
        assertEquals("FFFFFF", settings.getAdTimeColour());
        click(R.id.buttonBlack);
        assertEquals("000000", settings.getAdTimeColour());

        // The hour and URL are given non-default values first, so the reset to 0 and "" by Force
        // update can be seen.
        settings.setAdCurrentHour(14);
        settings.setAdHomePageUrl("http://www.example.com/ad");
        click(R.id.buttonForceUpdate);
        assertEquals(0, settings.getAdCurrentHour());
        assertEquals("", settings.getAdHomePageUrl());

        SharedPreferences testFile = activity.getSharedPreferences("TestFile", Context.MODE_PRIVATE);
        testFile.edit().putInt("autoTestClickCount", 5).putInt("autoTestErrorCount", 2).commit();
        click(R.id.buttonAutoTest);
        TestSettings tests = new TestSettings(activity);
        assertTrue(tests.isTestModeEnabled());
        // The -1 default tells a counter written as 0 apart from one never stored. The two seeded
        // counters must be reset, and the two never-seeded ones must have been written as 0.
        assertEquals(0, testFile.getInt("autoTestClickCount", -1));
        assertEquals(0, testFile.getInt("autoTestErrorCount", -1));
        assertEquals(0, testFile.getInt("autoTestIterationCount", -1));
        assertEquals(0, testFile.getInt("autoTestImpressionCount", -1));

        click(R.id.buttonAutoTestContentScreens);
        assertTrue(tests.isTestModeEnabledContentScreens());
        click(R.id.buttonAutoTestContentScreens);
        assertFalse(tests.isTestModeEnabledContentScreens());
    }

    @Test
    public void clearContentScreensClearSettingsAndSignOff() throws Exception {
        activity.getSharedPreferences("HeraldFile", Context.MODE_PRIVATE).edit().putInt("day", 3).commit();
        File feed = new File(activity.getDir("heraldFeed", Context.MODE_PRIVATE), "sub/feed.object");
        // Both calls must succeed: mkdirs returns false if the folder already exists, and
        // createNewFile does the same for the file. This proves the file is new before the clear.
        assertTrue(feed.getParentFile().mkdirs() && feed.createNewFile());
        settings.setMobile("0211117001");

        click(R.id.buttonClearCS);
        assertFalse(feed.exists());
        // Clearing content screens deletes the files but keeps their folders, empties HeraldFile
        // and leaves the stored mobile alone.
        assertTrue(feed.getParentFile().isDirectory());
        assertTrue(activity.getSharedPreferences("HeraldFile", Context.MODE_PRIVATE).getAll().isEmpty());
        assertEquals("0211117001", settings.getMobile());

        settings.setLoggedIn(true);
        click(R.id.buttonSignOff);
        assertFalse(settings.isLoggedIn());

        assertTrue(activity.getFileStreamPath("a.jpg").createNewFile());
        click(R.id.buttonClearSettings);
        // Unlike the content clear, Clear settings wipes the stored mobile and the files in the
        // app's files directory, then relabels its own button "Done".
        assertEquals("", settings.getMobile());
        assertFalse(activity.getFileStreamPath("a.jpg").exists());
        assertEquals("Done", ((TextView) activity.findViewById(R.id.buttonClearSettings)).getText().toString());
    }
}
