package com.evdanex.skinny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.google.android.a.g.r;
import com.google.android.a.h.j;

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

    private static final String FILES = "https://localhost/BucketServer/PremiumAdServlet?file=";

    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.start(RuntimeEnvironment.getApplication());
    }

    private j<Properties> fetcher(String url, r dataSource) {
        return new j<>(url, dataSource, (u, in) -> {
            Properties manifest = new Properties();
            manifest.load(in);
            return manifest;
        }, new Handler(Looper.getMainLooper()), new j.a_2() {
            public void a() { events.add("started"); }
            public void b() { events.add("loaded"); }
            public void a(IOException e) { events.add("error"); }
        });
    }

    private void awaitEvents(int count) throws InterruptedException {
        TestServer.waitFor(() -> events.size() >= count);
        assertEquals(count, events.size());
    }

    @Test
    public void fetchesAndParsesTheManifestAndRetriesAfterAnError() throws Exception {
        final int[] opens = {0};
        j<Properties> fetcher = fetcher(FILES + "debug-manifest.txt", new r() {
            @Override
            public InputStream a(String url) throws IOException {
                if (opens[0]++ == 0) {
                    throw new IOException("connection dropped");
                }
                return super.a(url);
            }
        });
        fetcher.d();
        fetcher.f();
        awaitEvents(2);
        assertNull(fetcher.a());
        fetcher.c(); // a single error is not thrown

        fetcher.f();
        awaitEvents(4);
        assertEquals(Arrays.asList("started", "error", "started", "loaded"), events);
        assertEquals("3", fetcher.a().getProperty("version"));
        fetcher.e();
    }

    @Test
    public void repeatedErrorsAreThrownAndRetriesWaitOutTheBackOff() throws Exception {
        j<Properties> fetcher = fetcher(FILES + "debug-missing-manifest.txt", new r());
        fetcher.d();
        fetcher.f();
        awaitEvents(2);
        fetcher.f();
        awaitEvents(4);
        try {
            fetcher.c();
            fail("two errors in a row are thrown");
        } catch (j.b_2 expected) {
        }

        fetcher.f(); // within the 1 s back-off after the second error: no load
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, events.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        fetcher.f();
        awaitEvents(6);
        fetcher.e();
    }
}
