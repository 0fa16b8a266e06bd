/*
 * Each test starts TestServer so requests get answers, and the returned BucketServer exposes each
 * number's code, session, id, categories and details. Static helpers chain the screens: typeMobile
 * submits a number, nextStarted pops the activity it launched, enterCode feeds that intent to
 * verification, and fillDetails completes personal details through their dialogs. Next on the
 * interests screen then registers. The tests read and clear UserPrefs and RegistrationPrefs to see
 * what each step leaves stored and to act as a fresh install.
 */
package com.evdanex.skinny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.evdanex.skinny.skinny.EnterMobileActivity;
import com.evdanex.skinny.skinny.EnterVerificationActivity;
import com.evdanex.skinny.skinny.MainActivity;
import com.evdanex.skinny.skinny.SignUpInterestsActivity;
import com.evdanex.skinny.skinny.SignUpPersonalDetailsActivity;
import com.evdanex.skinny.skinny.SkinnyDemoActivity;
import com.evdanex.skinny.skinny.WalletActivity;

import bucketserver.BucketServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign-up from the mobile number to the demo, through the real activities and the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {

    /**
     * Kept so tests can read the code the server issued for a number and what it recorded.
     */
    private BucketServer server;
    private Context context;

    @Before
    public void startServer() throws Exception {
        context = RuntimeEnvironment.getApplication();
        server = TestServer.start(context);
    }

    static Intent nextStarted(Activity activity) throws InterruptedException {
        // peek leaves the intent queued for the wait check; getNext then removes it, so each
        // started activity is returned only once.
        TestServer.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    static void assertOpens(Class<?> expected, Intent intent) {
        // Compares class names only; callers check any extras themselves.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    /** Types the number on the mobile screen and presses Continue. */
    static EnterMobileActivity typeMobile(String typed) {
        // A new activity on each call, so earlier typing or a disabled button does not carry over.
        EnterMobileActivity activity = Robolectric.buildActivity(EnterMobileActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.etMobileNumber)).setText(typed);
        activity.findViewById(R.id.btContinue).performClick();
        return activity;
    }

    /** Opens the verification screen with the intent, types the code, ticks the terms and continues. */
    static EnterVerificationActivity enterCode(Intent intent, String code, boolean terms) {
        EnterVerificationActivity activity = Robolectric.buildActivity(EnterVerificationActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.etVerificationCode)).setText(code);
        ((CheckBox) activity.findViewById(R.id.checkTerms)).setChecked(terms);
        // Calls the continue handler directly with a null view instead of clicking a button.
        activity.continueRegistration(null);
        return activity;
    }

    /** From the mobile number to the personal details screen, as a new user. */
    private Intent verifyNewUser(String mobile) throws InterruptedException {
        Intent verification = nextStarted(typeMobile(mobile));
        // The code comes from the server's record for the number, so the test need not know how it
        // is made. Ticking the terms lets a new user reach personal details.
        Intent details = nextStarted(enterCode(verification, server.getUser(mobile).code, true));
        assertOpens(SignUpPersonalDetailsActivity.class, details);
        return details;
    }

    static AlertDialog openDialog(View row) {
        row.performClick();
        // Idling runs the work the click posted, so the dialog is showing before it is fetched.
        // The cast assumes the click opened an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static void ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idled again so the positive button's handling finishes before the next dialog or
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Fills the personal details (Auckland, 1 Mar 1990, female, student, y/n/y) and presses Next. */
    static Intent fillDetails(SignUpPersonalDetailsActivity activity) throws InterruptedException {
        AlertDialog name = openDialog(activity.findViewById(R.id.rlEditGivenName));
        ((EditText) name.findViewById(R.id.etValue)).setText("Aroha");
        ok(name);
        AlertDialog region = openDialog(activity.findViewById(R.id.etCityValue));
        ((NumberPicker) region.findViewById(R.id.npRegion)).setValue(1);
        // Worked: picker value 1 is stored as city 2 and shown as Auckland, as the personal
        // details test checks.
        ok(region);
        AlertDialog dob = openDialog(activity.findViewById(R.id.txtDOB));
        ((NumberPicker) dob.findViewById(R.id.npDay)).setValue(1);
        ((NumberPicker) dob.findViewById(R.id.npMonth)).setValue(3);
        ((NumberPicker) dob.findViewById(R.id.npYear)).setValue(1990);
        // Day 1, month 3 and year 1990 show on screen as 01/03/1990 and reach the server as
        // 1990-03-01.
        ok(dob);
        AlertDialog email = openDialog(activity.findViewById(R.id.rlEditEmail));
        ((EditText) email.findViewById(R.id.etValue)).setText("aroha@mail.example");
        ok(email);
        // One click per choice: gender, student, then yes, no, yes for alcohol, car and house.
        for (int id : new int[] {R.id.btFemale, R.id.btStudent, R.id.btAlcoholYes, R.id.btCarNo, R.id.btHouseYes}) {
            activity.findViewById(id).performClick();
        }
        activity.findViewById(R.id.btNext).performClick();
        // Returns the started intent so callers can check that Next moved on to interests.
        return nextStarted(activity);
    }

    static View row(ListView list, int position) {
        // Builds a new row view from the adapter, with nothing to reuse, rather than the row on
        // screen. A click on it acts only through that row's listener.
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void invalidNumberOrNoNetworkSendsNothingAndARefusalAllowsRetry() throws Exception {
        EnterMobileActivity activity = typeMobile("12ab");
        // Letters make the number invalid: the warning icon shows, a toast explains, and no
        // request reaches the server.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgMobileWarning).getVisibility());
        assertEquals("Enter valid mobile number.", ShadowToast.getTextOfLatestToast());
        // Checked under the 64-prefixed form the number would have been stored as.
        assertNull(server.getUser("6412ab"));
        assertNull(ShadowDialog.getLatestDialog());

        // No answer from the server: a message, and Continue can be pressed again.
        new UserPrefs(context).setServerPort("1");
        EnterMobileActivity unanswered = typeMobile("0215550100");
        // Continue stays disabled while the request runs, so its being enabled again marks the end
        // of the failed send.
        TestServer.waitFor(() -> unanswered.findViewById(R.id.btContinue).isEnabled());
        assertEquals("Sending verification code failed. Please try again later. We apologise for the inconvenience.",
                ShadowToast.getTextOfLatestToast());
        // The failed send launches no screen.
        assertNull(shadowOf(unanswered).getNextStartedActivity());

        // With no active network, the screen refuses before sending, so afterwards no user exists
        // for the number.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        typeMobile("0215550100");
        assertEquals("Please make sure you are connected to internet.", ShadowToast.getTextOfLatestToast());
        assertNull(server.getUser("64215550100"));
    }

    @Test
    public void validNumberIsNormalisedSentAndSaved() throws Exception {
        // Worked: "+64 21 555-0101" loses its plus sign, spaces and dash to become 64215550101.
        // That value is both passed to the next screen and stored.
        Intent next = nextStarted(typeMobile("+64 21 555-0101"));

        assertOpens(EnterVerificationActivity.class, next);
        assertEquals("64215550101", next.getStringExtra("mobile_number"));
        assertEquals("64215550101", new UserPrefs(context).getMobile());
        // The issued verification code has four characters.
        assertEquals(4, server.getUser("64215550101").code.length());
    }

    @Test
    public void termsPageOnTapAndRefusedCodesStayOnScreen() throws Exception {
        Intent verification = nextStarted(typeMobile("0215550102"));
        // An empty code with the terms unticked shows the code warning and two toasts, the later
        // one about the terms.
        EnterVerificationActivity activity = enterCode(verification, "", false);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imgVerificationCodeWarning).getVisibility());
        assertEquals("Terms of Use need to be accepted before continuing", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());

        AlertDialog terms = openDialog(activity.findViewById(R.id.checkTermsText));
        TextView text = terms.findViewById(R.id.simpleDialogText);
        assertTrue(text.getText().toString().startsWith("Fernway Perks – Terms of Use"));
        assertFalse(text.getText().toString().contains("ACCOUNTS"));
        // A tap is a down and an up at the same point. It expands the terms text to include
        // sections that its first view leaves out.
        long now = SystemClock.uptimeMillis();
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        text.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(text.getText().toString().contains("ACCOUNTS"));
        ok(terms);

        // Picks a code that cannot be the issued one: "0000", unless that is the real code, then
        // "1111".
        String wrong = server.getUser("64215550102").code.equals("0000") ? "1111" : "0000";
        activity = enterCode(verification, wrong, true);
        TestServer.waitFor(() -> "Verification code incorrect, try again".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused code creates no session on the server.
        assertNull(server.getUser("64215550102").session);
    }

    @Test
    public void relaunchedVerificationKeepsTheNumberForANewUser() throws Exception {
        // The verification screen is opened once and then left, so the number stored by Continue
        // is still unverified when MainActivity starts.
        Robolectric.buildActivity(EnterVerificationActivity.class, nextStarted(typeMobile("0215550103"))).setup();
        // The app is closed and started again: the launcher reopens the verification screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent verification = shadowOf(main).getNextStartedActivity();
        assertOpens(EnterVerificationActivity.class, verification);

        BucketServer.User user = server.getUser("64215550103");
        // The intent now comes from MainActivity, yet the code still verifies for the same number.
        assertOpens(SignUpPersonalDetailsActivity.class, nextStarted(enterCode(verification, user.code, true)));
        UserPrefs settings = new UserPrefs(context);
        assertEquals("64215550103", settings.getMobile());
        // The server's session is stored locally as the unique identifier, and the entered code is
        // kept in RegistrationPrefs.
        assertEquals(user.session, settings.getUniqueIdentifier());
        assertEquals(user.code, new RegistrationPrefs(context).getVerificationCode());
    }

    @Test
    public void personalDetailsThroughDialogsThenNext() throws Exception {
        SignUpPersonalDetailsActivity activity = Robolectric.buildActivity(SignUpPersonalDetailsActivity.class).setup().get();
        activity.findViewById(R.id.btNext).performClick();
        // Next with nothing filled in is refused and starts nothing.
        assertEquals("More information needs to be provided", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The birth date dialog opens 14 years back from today; the last day of that year is too young.
        AlertDialog dob = openDialog(activity.findViewById(R.id.rlEditDOB));
        ((NumberPicker) dob.findViewById(R.id.npMonth)).setValue(12);
        ((NumberPicker) dob.findViewById(R.id.npDay)).setValue(31);
        // A refused birth date is not written: the toast appears and the field stays empty.
        ok(dob);
        assertEquals(activity.getString(R.string.skinny_register_not_old_enough), ShadowToast.getTextOfLatestToast());
        assertEquals("", ((TextView) activity.findViewById(R.id.etDOBValue)).getText().toString());

        // fillDetails then succeeds on the same activity, and its values show on screen and in
        // both preference stores.
        assertOpens(SignUpInterestsActivity.class, fillDetails(activity));
        assertEquals("Aroha", ((TextView) activity.findViewById(R.id.etGivenNameValue)).getText().toString());
        assertEquals("Auckland", ((TextView) activity.findViewById(R.id.etCityValue)).getText().toString());
        assertEquals("01/03/1990", ((TextView) activity.findViewById(R.id.etDOBValue)).getText().toString());
        RegistrationPrefs prefs = new RegistrationPrefs(context);
        assertEquals("aroha@mail.example", prefs.getEmailAddress());
        assertEquals(2, prefs.getCity());
        // Female is stored as "f".
        assertEquals("f", prefs.getGender());
        UserPrefs settings = new UserPrefs(context);
        assertTrue(settings.isStudent() && settings.isYesAlcohol() && !settings.isYesCar() && settings.isYesHouse());
    }

    @Test
    public void interestsRefuseTooFewThenRegisterAndRefuseARepeat() throws Exception {
        // Verification comes first so that the later registration has a server user for the
        // number.
        verifyNewUser("64215550104");
        fillDetails(Robolectric.buildActivity(SignUpPersonalDetailsActivity.class).setup().get());
        SignUpInterestsActivity activity = Robolectric.buildActivity(SignUpInterestsActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lvInterestList);
        assertEquals(28, list.getAdapter().getCount());
        row(list, 0).performClick(); // locked: stays on
        for (int position = 4; position < 28; position++) {
            // Toggling rows 4 to 27 leaves fewer than three extra categories selected, so Next is
            // refused and no user id is assigned.
            row(list, position).performClick();
        }
        activity.findViewById(R.id.btNext).performClick();
        assertEquals("Must select at least 3 additional categories", ShadowToast.getTextOfLatestToast());
        assertNull(server.getUser("64215550104").userId);

        row(list, 5).performClick();
        row(list, 7).performClick();
        // These three rows bring the selection to seven. The server receives category ids, not row
        // positions, in the order shown.
        row(list, 27).performClick();
        activity.findViewById(R.id.btNext).performClick();
        Intent demo = nextStarted(activity);
        assertOpens(SkinnyDemoActivity.class, demo);
        BucketServer.User user = server.getUser("64215550104");
        assertEquals("29,3,1,19,4,6,28", user.categories);
        assertEquals("Aroha", user.details.get("given_name"));
        assertEquals("1990-03-01", user.details.get("birth"));
        UserPrefs settings = new UserPrefs(context);
        // The server's user id is saved, the user is logged in and the demo is marked active;
        // MainActivity uses that state to send a relaunch back into the demo.
        assertEquals(user.userId, settings.getUserId());
        assertTrue(settings.isLoggedIn());
        assertTrue(new RegistrationPrefs(context).isDemoCurrentlyActive());
        // Started again during the demo, the app resumes the demo.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertOpens(SkinnyDemoActivity.class, shadowOf(main).getNextStartedActivity());

        SignUpInterestsActivity again = Robolectric.buildActivity(SignUpInterestsActivity.class).setup().get();
        again.findViewById(R.id.btNext).performClick();
        // A second registration for the same number is refused, Next is enabled again and nothing
        // is started.
        TestServer.waitFor(() -> "This number is already registered".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(again.findViewById(R.id.btNext).isEnabled());
        assertNull(shadowOf(again).getNextStartedActivity());

        // A refusal that is not a repeat registration also ends the wait and allows a retry.
        again.findViewById(R.id.btNext).performClick();
        // The reply is passed straight to onValue while the request is pending. A refusal without
        // already_registered closes the waiting dialog and re-enables Next.
        again.onValue("{\"type\":\"OemRegister\",\"result\":\"false\",\"already_registered\":\"false\"}");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(again.findViewById(R.id.btNext).isEnabled());
    }

    @Test
    public void registeredUserVerifyingAgainGetsStoredDetailsAndWallet() throws Exception {
        // Registers the number fully first, giving the details screen the intent from
        // verification.
        fillDetails(Robolectric.buildActivity(SignUpPersonalDetailsActivity.class, verifyNewUser("64215550105")).setup().get());
        SignUpInterestsActivity interests = Robolectric.buildActivity(SignUpInterestsActivity.class).setup().get();
        interests.findViewById(R.id.btNext).performClick();
        nextStarted(interests);
        // A new install on another phone: nothing stored, the number entered again.
        context.getSharedPreferences("BucketUserSettingsFile", Context.MODE_PRIVATE).edit().clear().commit();
        context.getSharedPreferences("BucketRegistrationFile", Context.MODE_PRIVATE).edit().clear().commit();
        TestServer.start(context);

        Intent verification = nextStarted(typeMobile("0215550105"));
        // A number that is already registered skips sign-up: the correct code leads straight to
        // the wallet.
        assertOpens(WalletActivity.class, nextStarted(enterCode(verification, server.getUser("64215550105").code, true)));
        RegistrationPrefs prefs = new RegistrationPrefs(context);
        // Details come back from the server. The birth date returns in the server's 1990-03-01
        // form, not the on-screen 01/03/1990.
        assertEquals("Aroha", prefs.getGivenName());
        assertEquals("aroha@mail.example", prefs.getEmailAddress());
        assertEquals("f", prefs.getGender());
        assertEquals(2, prefs.getCity());
        assertEquals("1990-03-01", prefs.getDob());
        UserPrefs settings = new UserPrefs(context);
        assertTrue(settings.isStudent() && settings.isYesAlcohol() && !settings.isYesCar() && settings.isYesHouse());
        assertTrue(settings.isLoggedIn());
        assertEquals(server.getUser("64215550105").userId, settings.getUserId());
        assertEquals("50", server.getUser("64215550105").categories);
    }

    @Test
    public void demoSlidesFeedbackAndDone() throws Exception {
        // Stored so the feedback email can include it.
        new UserPrefs(context).setMobile("64215550106");
        SkinnyDemoActivity activity = Robolectric.buildActivity(SkinnyDemoActivity.class).setup().get();
        TextView footer = activity.findViewById(R.id.textDemoFooter);
        TextView button = activity.findViewById(R.id.textDemoButton);
        ViewPager pager = activity.findViewById(R.id.pager);
        assertEquals(4, pager.getAdapter().getCount());
        // The footer marks the current page with "b" among four, and the button reads Skip until
        // the last page.
        assertEquals("b a a a", footer.getText().toString());
        assertEquals("Skip", button.getText().toString());

        for (int page = 1; page <= 3; page++) { // swiped one page at a time
            pager.setCurrentItem(page);
            // Idling lets the page-change callback update the footer, the button and the stored
            // screen before the next swipe.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("a a a b", footer.getText().toString());
        assertEquals("Done", button.getText().toString());
        RegistrationPrefs prefs = new RegistrationPrefs(context);
        assertEquals(3, prefs.getCurrentDemoScreen());
        assertTrue(prefs.isDemoCurrentlyActive());

        // Only pages the pager has created are its children. The one whose fourth line shows the
        // support address gets clicked.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView line4 = pager.getChildAt(i).findViewById(R.id.textDemoLine4);
            if (line4.getText().toString().contains("support@")) {
                line4.performClick();
            }
        }
        // Clicking that line starts an ACTION_SEND email to the support address, and its text
        // includes the stored mobile.
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("support@mobile.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("64215550106"));

        // Done on the last page opens the wallet, ends the demo, resets its screen to 0 and
        // finishes the activity.
        button.performClick();
        assertOpens(WalletActivity.class, shadowOf(activity).getNextStartedActivity());
        assertFalse(prefs.isDemoCurrentlyActive());
        assertEquals(0, prefs.getCurrentDemoScreen());
        assertTrue(activity.isFinishing());
    }
}
