/*
 * Checks which screen MainActivity opens on start, driven by values written to UserPrefs and
 * RegistrationPrefs before the activity is built. Each test writes its preferences first, because
 * MainActivity makes its choice during setup. The test then reads the started activity from the
 * shadow.
 */
package com.evdanex.skinny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.evdanex.skinny.skinny.EnterMobileActivity;
import com.evdanex.skinny.skinny.EnterVerificationActivity;
import com.evdanex.skinny.skinny.MainActivity;
import com.evdanex.skinny.skinny.SkinnyDemoActivity;
import com.evdanex.skinny.skinny.WalletActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void firstRunShowsWelcomeAndStartsService() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertFalse(activity.isFinishing());
        assertTrue(activity.findViewById(R.id.btContinue).isShown());
        // getNextStartedService takes the recorded start off the shadow's list, so each started
        // service can be checked only once.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(BucketService.class.getName(), service.getComponent().getClassName());
        // No activity is started before the click, so on a fresh run MainActivity stays on the
        // welcome screen.
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.btContinue).performClick();
        assertEquals(EnterMobileActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loggedInUserGoesToWallet() {
        Context context = RuntimeEnvironment.getApplication();
        // Robolectric gives each test a fresh application and preference store, so this value does
        // not reach the first-run test.
        new UserPrefs(context).setLoggedIn(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WalletActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void pendingVerificationWinsOverDemoAndDemoOverLogin() {
        Context context = RuntimeEnvironment.getApplication();
        UserPrefs settings = new UserPrefs(context);
        // All three conditions are set together, so that the activity that opens shows which
        // condition MainActivity checks first.
        settings.setLoggedIn(true);
        settings.setMobile("64215550099");
        new RegistrationPrefs(context).setDemoCurrentlyActive(true);
        settings.setAtVerificationScreen(true);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnterVerificationActivity.class.getName(), next.getComponent().getClassName());
        // The stored mobile number must come through unchanged as the intent extra.
        assertEquals("64215550099", next.getStringExtra("mobile_number"));

        // Only the verification flag is cleared. Demo and login both remain set, and the next
        // start shows that demo wins over login.
        settings.setAtVerificationScreen(false);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(SkinnyDemoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
