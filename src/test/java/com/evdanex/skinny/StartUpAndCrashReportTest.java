/*
 * Checks app start-up and the debug crash reporter under Robolectric. Once the first activity is
 * built, the application subclass and its analytics and crash libraries must already be
 * initialised. BucketGlobals.installCrashHandler must replace the default uncaught-exception
 * handler only when debugging is on, and only once; the replacement writes a .stacktrace file and
 * hands the throwable on. A third test calls CrashReporter.uncaughtException directly against a
 * loopback HTTP server and parses the posted body as JSON. Tests that change the JVM-wide default
 * handler or the static debug flag restore both in finally blocks, so later tests in the same JVM
 * start clean.
 */
package com.evdanex.skinny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.adjust.sdk.Adjust;
import com.crashlytics.android.Crashlytics;
import com.evdanex.skinny.adjust.AdjustGlobalApplication;
import com.evdanex.skinny.skinny.MainActivity;
import com.facebook.FacebookSdk;

import com.sun.net.httpserver.HttpServer;

import io.fabric.sdk.android.Fabric;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartUpAndCrashReportTest {

    @Test
    public void applicationSetsUpLibrariesBeforeTheFirstActivity() {
        // Creating the first activity is the point by which every library checked below must be
        // initialised; the activity itself is only used to reach its Application.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        assertTrue(activity.getApplication() instanceof AdjustGlobalApplication);
        assertNotNull(Fabric.getKit(Crashlytics.class));
        assertTrue(FacebookSdk.isInitialized());
        assertTrue(Adjust.isEnabled());
    }

    @Test
    public void uncaughtExceptionWritesStackTraceAndPassesOn() throws Exception {
        // Saved so the finally block can put the JVM-wide handler back; leaving the test's lambda
        // installed would swallow uncaught exceptions in later tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        final List<Throwable> passedOn = new ArrayList<>();
        // Plays the handler that the reporter must pass on to, recording each throwable so the
        // test can check there was exactly one hand-off.
        Thread.UncaughtExceptionHandler previous = (t, e) -> passedOn.add(e);
        // "sdcard/" is relative: the device's /sdcard from the app's working directory "/".
        File sdcard = new File("sdcard");
        // mkdir returns false when the directory already exists, so madeDir records whether
        // cleanup may remove the directory itself; otherwise only the files this test matched are
        // deleted.
        boolean madeDir = sdcard.mkdir();
        List<File> written = new ArrayList<>();
        try {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            // debugEnabled is still false here, so installing must leave the default handler
            // untouched, which is checked by identity.
            BucketGlobals.installCrashHandler();
            assertSame("not installed without debugging", previous, Thread.getDefaultUncaughtExceptionHandler());

            BucketGlobals.debugEnabled = true;
            BucketGlobals.installCrashHandler();
            Thread.UncaughtExceptionHandler reporter = Thread.getDefaultUncaughtExceptionHandler();
            assertTrue(reporter instanceof CrashReporter);
            // A second call while the reporter is already the default must not wrap it again, so
            // the default stays the very same instance.
            BucketGlobals.installCrashHandler();
            assertSame("installed once", reporter, Thread.getDefaultUncaughtExceptionHandler());

            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("debug screen crash 7");
            });
            // join returns only after the thread has died, and by then the JVM has already run the
            // default handler for the uncaught exception, so the checks below see its effects.
            crashing.start();
            crashing.join();

            assertTrue(passedOn.size() == 1 && passedOn.get(0).getMessage().equals("debug screen crash 7"));
            // Only .stacktrace files that contain this test's message count, so unrelated files
            // already in the directory are ignored; exactly one file must match.
            for (File file : sdcard.listFiles()) {
                if (file.getName().endsWith(".stacktrace")
                        && new String(Files.readAllBytes(file.toPath())).contains("debug screen crash 7")) {
                    written.add(file);
                }
            }
            // The file must hold the full trace, not just the message: the lambda's frames name
            // this test class.
            assertTrue(written.size() == 1
                    && new String(Files.readAllBytes(written.get(0).toPath())).contains("StartUpAndCrashReportTest"));
        } finally {
            BucketGlobals.debugEnabled = false;
            Thread.setDefaultUncaughtExceptionHandler(original);
            written.forEach(File::delete);
            if (madeDir) {
                sdcard.delete();
            }
        }
    }

    @Test
    public void postedReportIsJsonWithTheFileNameAndStackTrace() throws Exception {
        // A one-element array lets the handler lambda, which runs on the server's own thread, hand
        // the request body back to the test.
        final String[] body = {null};
        // Port 0 lets the OS pick a free port on the loopback address; the handler stores the body
        // and answers 200 with no response body (length -1).
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            body[0] = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> { });
            // Null is passed as the first constructor argument and the call runs on the test
            // thread. body[0] is read only after the server has stopped, so the post must be
            // complete before uncaughtException returns.
            new CrashReporter(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/crash")
                    .uncaughtException(Thread.currentThread(), new IllegalStateException("bad \"value\": 7"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
            server.stop(0);
        }
        // The message contains double quotes, so parsing succeeds only if they were escaped. The
        // report must have exactly two keys, and its stacktrace must start with the exception's
        // toString, a newline and a tab-indented frame.
        JSONObject report = new JSONObject(body[0]);
        assertTrue(report.getString("filename").endsWith(".stacktrace"));
        assertTrue(report.getString("stacktrace").startsWith("java.lang.IllegalStateException: bad \"value\": 7\n\tat "));
        assertEquals(2, report.length());
    }
}
