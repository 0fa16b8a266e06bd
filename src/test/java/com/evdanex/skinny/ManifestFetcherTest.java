/*
 * Exercises ManifestFetcher against a file served by TestServer, parsed as Properties text. Each
 * listener callback appends to events on the main looper, and awaitEvents waits for an exact
 * count, so every requestRefresh is followed as "started" then "loaded" or "error". One test fails
 * only the first open, to show that an immediate retry succeeds. The other reads a missing file,
 * to show that two errors in a row are thrown and that the next retry waits out the back-off.
 */
package com.evdanex.skinny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.upstream.UriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class ManifestFetcherTest {

    /**
     * Base URL for served files; the file name is appended as the query value.
     */
    private static final String FILES = "https://localhost/BucketServer/PremiumAdServlet?file=";

    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
    }

    private ManifestFetcher<Properties> fetcher(String url, UriDataSource dataSource) {
        // The parser reads the whole stream as key=value lines and ignores the URL argument.
        return new ManifestFetcher<>(url, dataSource, (u, in) -> {
            Properties manifest = new Properties();
            manifest.load(in);
            return manifest;
        }, new Handler(Looper.getMainLooper()), new ManifestFetcher.EventListener() {
            public void onManifestRefreshStarted() { events.add("started"); }
            public void onManifestRefreshed() { events.add("loaded"); }
            public void onManifestError(IOException e) { events.add("error"); }
        });
    }

    private void awaitEvents(int count) throws InterruptedException {
        TestServer.waitFor(() -> events.size() >= count);
        // Waiting for at least count and then asserting exactly count also catches any extra event
        // that has already arrived.
        assertEquals(count, events.size());
    }

    @Test
    public void fetchesAndParsesTheManifestAndRetriesAfterAnError() throws Exception {
        // A one-element array lets the anonymous class change a counter that it could not
        // reassign. Only the first open throws; later ones delegate.
        final int[] opens = {0};
        ManifestFetcher<Properties> fetcher = fetcher(FILES + "debug-manifest.txt", new UriDataSource() {
            @Override
            public InputStream open(String url) throws IOException {
                if (opens[0]++ == 0) {
                    throw new IOException("connection dropped");
                }
                return super.open(url);
            }
        });
        fetcher.enable();
        fetcher.requestRefresh();
        awaitEvents(2);
        // After the failed first load, no manifest is held yet.
        assertNull(fetcher.getManifest());
        fetcher.maybeThrowError(); // a single error is not thrown

        fetcher.requestRefresh();
        awaitEvents(4);
        assertEquals(Arrays.asList("started", "error", "started", "loaded"), events);
        assertEquals("3", fetcher.getManifest().getProperty("version"));
        fetcher.disable();
    }

    @Test
    public void repeatedErrorsAreThrownAndRetriesWaitOutTheBackOff() throws Exception {
        ManifestFetcher<Properties> fetcher = fetcher(FILES + "debug-missing-manifest.txt", new UriDataSource());
        fetcher.enable();
        fetcher.requestRefresh();
        awaitEvents(2);
        fetcher.requestRefresh();
        awaitEvents(4);
        try {
            fetcher.maybeThrowError();
            fail("two errors in a row are thrown");
        } catch (ManifestFetcher.ManifestIOException expected) {
        }

        fetcher.requestRefresh(); // within the 1 s back-off after the second error: no load
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, events.size());
        // Advancing the main looper clock by one second passes the back-off, so this refresh runs
        // and adds another "started" and "error" pair.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fetcher.requestRefresh();
        awaitEvents(6);
        fetcher.disable();
    }
}
