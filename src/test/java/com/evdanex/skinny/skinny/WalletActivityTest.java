/*
 * Tests the wallet screen, which loads the user's reward type and days left from the server, shows
 * the days through an animated chart and lets the user switch between collecting data and minutes.
 * Server state is set on the registered user before start and phone state through a shared
 * UserPrefs, and results are read from both. The helper waitForDays advances the main looper and
 * draws the chart on every poll before comparing the days text.
 */
package com.evdanex.skinny.skinny;

import static com.evdanex.skinny.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.TextView;

import bucketserver.BucketServer.User;

import com.evdanex.skinny.R;
import com.evdanex.skinny.UserPrefs;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WalletActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final UserPrefs prefs = new UserPrefs(context);

    private WalletActivity start() {
        return Robolectric.buildActivity(WalletActivity.class).setup().get();
    }

    /** Lets the chart's animation run out and draws it, as the screen would, until it shows the days. */
    private void waitForDays(WalletActivity wallet, String days) throws Exception {
        waitFor(() -> {
            // Five seconds of looper time per poll lets the chart's animation run to its end.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            // The small bitmap is only a target for the draw.
            wallet.daysLeftChart.draw(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));
            return days.equals(wallet.daysLeftText.getText().toString());
        });
    }

    @Test
    public void showsServerDaysAndSendsTheChoice() throws Exception {
        // Registered 18 days ago, this user is expected to have 12 days left.
        User user = ProfileUsers.registered(context, "0211000001", 18);
        user.collectData = false;
        user.collectMinutes = 200;

        WalletActivity wallet = start();
        // The server says minutes while the phone still says data: the phone sends the server's type.
        waitFor(() -> !prefs.isThisAccountForFutureDataCollect());
        // Days left are also cached on the phone, which the failure test relies on.
        assertEquals(12, prefs.getDaysLeft());
        waitForDays(wallet, "12");
        assertEquals(context.getString(R.string.selected_collect_200_mins), wallet.minsInfoText.getText().toString());

        // Leaving 200 minutes asks first; Cancel keeps minutes.
        wallet.dataButtonLayout.performClick();
        // The confirmation is a plain Dialog with its own layout, so it is found through
        // ShadowDialog.
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.minutes_changed_notification_title),
                ((TextView) ask.findViewById(R.id.txt_dialog_title)).getText().toString());
        ask.findViewById(R.id.bt_dialog_cancel).performClick();
        assertFalse(ask.isShowing());
        // Cancel sends nothing: the server still collects minutes.
        assertFalse(user.collectData);

        wallet.dataButtonLayout.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        waitFor(() -> prefs.isThisAccountForFutureDataCollect());
        assertTrue(user.collectData);
        // Switching to data stores 75 as the minutes value, so the later switch back to minutes
        // shows the 75-minute choice.
        assertEquals(75, prefs.getMinutesCollectingValue());
        assertEquals(context.getString(R.string.selected_collect_mb), wallet.minsInfoText.getText().toString());

        // From 75 minutes the switch goes at once.
        wallet.minsButtonLayout.performClick();
        waitFor(() -> !prefs.isThisAccountForFutureDataCollect());
        assertFalse(user.collectData);
        assertEquals(context.getString(R.string.selected_collect_75_mins), wallet.minsInfoText.getText().toString());
        wallet.dataButtonLayout.performClick();
        waitFor(() -> prefs.isThisAccountForFutureDataCollect());
        assertTrue(user.collectData);
    }

    @Test
    public void opensUnderAThemeWithoutActionBar() throws Exception {
        ProfileUsers.registered(context, "0211000004", 18);
        ActivityController<WalletActivity> controller = Robolectric.buildActivity(WalletActivity.class);
        // The theme is set before setup so the activity is created under it; reaching 12 days is
        // the whole check.
        controller.get().setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        waitForDays(controller.setup().get(), "12");
    }

    @Test
    public void updateNoticeShowsOnceWhenStored() throws Exception {
        ProfileUsers.registered(context, "0211000002", 0);
        // A first start after an update from an old version stores the notice. The old settings
        // are migrated even with every lock screen blocked.
        for (String file : new String[] {"HeraldFile", "MetFile", "LockscreenFile"}) {
            // All three old files are marked blocked before the first start.
            context.getSharedPreferences(file, 0).edit().putBoolean("blocked", true).apply();
        }
        WalletActivity wallet = start();
        Dialog notice = ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals(context.getString(R.string.update_notification_text),
                ((TextView) notice.findViewById(R.id.txt_dialog_text)).getText().toString());
        notice.findViewById(R.id.bt_dialog_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notice.isShowing());
        wallet.finish();

        // Clearing the recorded dialogs means any dialog seen next comes from the second start;
        // none appears, so the notice was stored as shown.
        ShadowDialog.reset();
        start();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void failedRequestsFallBackToCachedDays() throws Exception {
        ProfileUsers.registered(context, "0211000003", 0);
        // The cached value, not the server's, must appear when the request fails.
        prefs.setDaysLeft(9);
        // A session the server does not know: result false.
        prefs.setUniqueIdentifier("stale");
        WalletActivity wallet = start();
        waitForDays(wallet, "9");

        // No server at all: the task hands back null.
        prefs.setDaysLeft(4);
        // With the port changed no server answers, and the newly cached 4 must then appear.
        prefs.setServerPort("1");
        wallet = start();
        waitForDays(wallet, "4");
    }
}
