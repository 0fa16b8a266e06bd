/*
 * Exercises the background service and its broadcast receivers under Robolectric. The tests flip
 * shadow system state such as screen interactivity, call state, keyguard mode and network, then
 * deliver broadcasts or call startCommand directly. They then check which service or activity
 * intents were queued, what was stored in preferences, and which counters reached the test server.
 * Started intents are consumed one at a time from the application shadow, so each assertion reads
 * the next one in order.
 */
package com.evdanex.skinny.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.BucketService;
import com.evdanex.skinny.PackageUpdateReceiver;
import com.evdanex.skinny.R;
import com.evdanex.skinny.SwipeStats;
import com.evdanex.skinny.TestServer;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.tracking.NotificationStore;

import bucketserver.BucketServer;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Sets what PowerManager.isInteractive reports, which the service reads as screen on or off.
     */
    private void screenOn(boolean on) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    /**
     * getNextStartedActivity removes the intent from the queue, so any other activity started in
     * between is dropped and counts as no lock screen.
     */
    private Intent nextLockScreen() {
        Intent next = shadowOf(app).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(BucketLockScreen.class.getName()) ? next : null;
    }

    @Test
    public void screenOffStartsServiceWhichOpensLockScreen() throws Exception {
        TestServer.loggedInUser(app, "0211000001");
        ServiceController<BucketService> service = Robolectric.buildService(BucketService.class).create();
        screenOn(false);

        // ScreenStateReceiver, registered by the service, starts it again with screen_state=off.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The broadcast reaches the receiver only when the main looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        Intent off = shadowOf(app).getNextStartedService();
        assertEquals("off", off.getStringExtra("screen_state"));
        // This snapshot of live threads lets the final check watch only the threads that this
        // start created.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Started with screen_state=off, the service opens no lock screen and only arranges the
        // delayed restart.
        service.withIntent(off).startCommand(0, 1);
        assertNull(nextLockScreen());

        // A second later EventReceiver starts it without extras, and the lock screen opens.
        TestServer.waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Intent again = shadowOf(app).getNextStartedService();
        assertNull(again.getExtras());
        service.withIntent(again).startCommand(0, 2);
        Intent lock = nextLockScreen();
        // assertEquals on the whole flag set fails if any other flag is added.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, lock.getFlags());
        // The delay's scheduler thread ends once its one task has run.
        TestServer.waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
    }

    @Test
    public void noLockScreenWhileScreenOnInCallOrLoggedOut() throws Exception {
        TestServer.loggedInUser(app, "0211000002");
        ServiceController<BucketService> service = Robolectric.buildService(BucketService.class).create();
        // The screen is still interactive, so starting the service opens nothing.
        service.startCommand(0, 1);
        assertNull(nextLockScreen());

        screenOn(false);
        // The screen is now off, but an off-hook call still holds the lock screen back.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        service.startCommand(0, 2);
        assertNull(nextLockScreen());

        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With the call over, being logged out is enough to keep the lock screen closed.
        new UserPrefs(app).setLoggedIn(false);
        service.startCommand(0, 3);
        assertNull(nextLockScreen());
    }

    @Test
    public void packageUpdateRunsMigrationsAndStartsService() throws Exception {
        // A replace broadcast for another package starts nothing and leaves the stored version at
        // 0.
        new PackageUpdateReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, new UserPrefs(app).getKnownAppVersion());

        // setPackage sends the broadcast only to this app, so its own receiver runs on the next
        // idle.
        app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(BucketService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // The migration moved the stored version from 0 to the value asserted here and queued the
        // update notification text.
        assertEquals(17, new UserPrefs(app).getKnownAppVersion());
        assertEquals(app.getString(R.string.update_notification_text), new NotificationStore(app).getNotificationText());
    }

    @Test
    public void userPresentOpensStoredContentUrlOnceUnlocked() throws Exception {
        Robolectric.buildService(BucketService.class).create();
        UserPrefs settings = new UserPrefs(app);
        // The stored URL has no scheme, so the service must add one before opening it.
        settings.setContentUrl("www.content-host.example/story");
        KeyguardManager keyguard = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);

        // In restricted input mode the keyguard is still up, so user-present opens nothing yet.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        shadowOf(keyguard).setinRestrictedInputMode(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://www.content-host.example/story", view.getDataString());
        assertEquals("", settings.getContentUrl());
    }

    @Test
    public void screenOnImpressionsCountedAndSentWhenServiceStarts() throws Exception {
        BucketServer.User user = TestServer.loggedInUser(app, "0211000003");
        SwipeStats stats = new SwipeStats(app);
        // Creating and resuming the lock screen counts one screen-on impression locally.
        ActivityController<BucketLockScreen> lock = Robolectric.buildActivity(BucketLockScreen.class).setup();
        assertEquals(1, stats.getScreenOnImpressions());
        lock.pause().stop().destroy();

        // Offline the count waits for the next start.
        TestServer.setNetwork(app, -1);
        // The service start happens offline, so nothing is sent and the count stays at 1.
        ServiceController<BucketService> service = Robolectric.buildService(BucketService.class).create().startCommand(0, 1);
        assertEquals(1, stats.getScreenOnImpressions());

        TestServer.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        // Back online, the next start sends the count and resets the local value to 0.
        service.startCommand(0, 2);
        assertEquals(0, stats.getScreenOnImpressions());
        TestServer.waitFor(() -> LockUser.count(user, "screen_on_impressions") > 0);
        assertEquals(1, LockUser.count(user, "screen_on_impressions"));
    }
}
