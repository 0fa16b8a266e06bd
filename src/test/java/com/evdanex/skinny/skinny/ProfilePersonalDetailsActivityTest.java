/*
 * Tests the personal details screen, which loads the user's profile from the server into locked
 * fields and lets each row open a dialog fragment to edit it. On update it checks the fields and
 * saves them both on the server and in the local registration prefs. Helpers tap a row and run the
 * pending fragment transaction so the dialog exists, then press OK and idle the looper so the
 * result reaches the screen. One test rebuilds the activity to check that an open dialog keeps
 * what was typed; others check blank fields and a failed load.
 */
package com.evdanex.skinny.skinny;

import static com.evdanex.skinny.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import bucketserver.BucketServer.User;

import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.UserPrefs;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilePersonalDetailsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /** Taps the row, then fills the dialog it opens and presses OK. */
    private AlertDialog open(ProfilePersonalDetailsActivity screen, View row, DialogFragment fragment) {
        // Only taps and returns the dialog; the caller fills it and calls ok.
        row.performClick();
        // The dialog fragment is shown by a pending transaction; without running it, getDialog
        // would still be null.
        screen.getFragmentManager().executePendingTransactions();
        return (AlertDialog) fragment.getDialog();
    }

    private void ok(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The OK handler may post its update of the screen, so the looper is drained before fields
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Month runs 1 to 12 here; callers turn Calendar's zero-based month into that by adding one.
     */
    private void setDate(AlertDialog dialog, int day, int month, int year) {
        ((NumberPicker) dialog.findViewById(R.id.npDay)).setValue(day);
        ((NumberPicker) dialog.findViewById(R.id.npMonth)).setValue(month);
        ((NumberPicker) dialog.findViewById(R.id.npYear)).setValue(year);
        ok(dialog);
    }

    @Test
    public void loadsEditsAndSavesTheProfile() throws Exception {
        User user = ProfileUsers.registered(context, "0211000030", 0);
        ProfilePersonalDetailsActivity screen =
                Robolectric.buildActivity(ProfilePersonalDetailsActivity.class).setup().get();
        // The update button shows only once the profile has loaded, so every read below waits for
        // it.
        waitFor(() -> screen.updateButton.getVisibility() == View.VISIBLE);
        assertEquals("Ana", screen.givenNameField.getText().toString());
        assertEquals("Waikato", screen.cityField.getText().toString());
        // The server's birth 1990-04-05 shows as day/month/year.
        assertEquals("05/04/1990", screen.dobField.getText().toString());
        assertEquals("ana@mail.example", screen.emailField.getText().toString());
        // Fields are enabled only after a successful load.
        assertTrue(screen.givenNameField.isEnabled());

        AlertDialog name = open(screen, screen.givenNameRow, screen.nameDialog);
        ((EditText) name.findViewById(R.id.etValue)).setText("Bea");
        ok(name);
        AlertDialog region = open(screen, screen.cityLabel, screen.regionDialog);
        // The server's region 3 opens the picker at 2, one lower; picking 8 below is saved as
        // region 9 and shown as Wellington.
        assertEquals(2, ((NumberPicker) region.findViewById(R.id.npRegion)).getValue());
        ((NumberPicker) region.findViewById(R.id.npRegion)).setValue(8);
        ok(region);
        // Fourteen as of yesterday is old enough, whatever the date the dialog opened on.
        Calendar fourteen = Calendar.getInstance();
        fourteen.add(Calendar.YEAR, -14);
        // One day back from fourteen years ago keeps the date just past the fourteenth birthday on
        // any day the test runs.
        fourteen.add(Calendar.DAY_OF_MONTH, -1);
        AlertDialog date = open(screen, screen.dobField, screen.birthDateDialog);
        setDate(date, fourteen.get(Calendar.DAY_OF_MONTH), fourteen.get(Calendar.MONTH) + 1, fourteen.get(Calendar.YEAR));
        // The expected text uses the same day/month/year pattern the field shows.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(fourteen.getTime()), screen.dobField.getText().toString());
        // A second edit replaces the first, leaving 1985 as the date that is saved.
        setDate(open(screen, screen.dobField, screen.birthDateDialog), 5, 4, 1985);
        AlertDialog email = open(screen, screen.emailRow, screen.emailDialog);
        ((EditText) email.findViewById(R.id.etValue)).setText("bea@mail.example");
        ok(email);
        // Male gives gender m; the professional button gives student n.
        screen.maleButton.performClick();
        screen.professionalButton.performClick();
        assertEquals("Wellington", screen.cityField.getText().toString());
        assertEquals("05/04/1985", screen.dobField.getText().toString());

        // The success toast is the sign that the server accepted the edited values.
        screen.updateButton.performClick();
        waitFor(() -> "Profile updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Bea", user.details.get("given_name"));
        assertEquals("bea@mail.example", user.details.get("email"));
        assertEquals("9", user.details.get("region"));
        // The saved birth is year-month-day while the field shows day/month/year.
        assertEquals("1985-04-05", user.details.get("birth"));
        assertEquals("m", user.details.get("gender"));
        assertEquals("n", user.details.get("student"));
        // The same values are kept on the phone, with the region as the number 9.
        RegistrationPrefs registration = new RegistrationPrefs(context);
        assertEquals("Bea", registration.getGivenName());
        assertEquals("bea@mail.example", registration.getEmailAddress());
        assertEquals(9, registration.getCity());
        assertEquals("1985-04-05", registration.getDob());
        assertEquals("m", registration.getGender());
        assertFalse(new UserPrefs(context).isStudent());
    }

    @Test
    public void anEmailTypedBeforeTheScreenTurnsIsKept() throws Exception {
        ProfileUsers.registered(context, "0211000033", 0);
        ActivityController<ProfilePersonalDetailsActivity> controller =
                Robolectric.buildActivity(ProfilePersonalDetailsActivity.class).setup();
        ProfilePersonalDetailsActivity screen = controller.get();
        waitFor(() -> screen.updateButton.getVisibility() == View.VISIBLE);
        ((EditText) open(screen, screen.emailRow, screen.emailDialog).findViewById(R.id.etValue)).setText("new@mail.example");

        // recreate destroys and rebuilds the activity as a configuration change would; the open
        // dialog fragment comes back under the tag "email" in the new activity.
        ProfilePersonalDetailsActivity turned = controller.recreate().get();
        waitFor(() -> turned.updateButton.getVisibility() == View.VISIBLE);
        DialogFragment email = (DialogFragment) turned.getFragmentManager().findFragmentByTag("email");
        AlertDialog dialog = (AlertDialog) email.getDialog();
        assertEquals("Enter email address", shadowOf(dialog).getTitle().toString());
        // The typed text survives the rebuild, and OK writes it into the new activity's field, not
        // the destroyed one's.
        assertEquals("new@mail.example", ((EditText) dialog.findViewById(R.id.etValue)).getText().toString());
        ok(dialog);
        assertEquals("new@mail.example", turned.emailField.getText().toString());
    }

    @Test
    public void emptyNameOrEmailIsRefused() throws Exception {
        User user = ProfileUsers.registered(context, "0211000031", 0);
        ProfilePersonalDetailsActivity screen =
                Robolectric.buildActivity(ProfilePersonalDetailsActivity.class).setup().get();
        waitFor(() -> screen.updateButton.getVisibility() == View.VISIBLE);
        // Fields are edited directly rather than through the dialogs, to check the update button's
        // own validation.
        screen.givenNameField.setText("");
        screen.updateButton.performClick();
        assertEquals("Name cannot be blank", ShadowToast.getTextOfLatestToast());
        screen.givenNameField.setText("Cy");
        screen.emailField.setText("");
        screen.updateButton.performClick();
        assertEquals("Email address cannot be blank", ShadowToast.getTextOfLatestToast());
        // After draining the looper the server still has Ana, so neither refused update sent
        // anything.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ana", user.details.get("given_name"));
    }

    @Test
    public void aRefusedLoadKeepsTheFormLocked() throws Exception {
        ProfileUsers.registered(context, "0211000032", 0);
        // The server does not know this identifier, so the profile load is refused.
        new UserPrefs(context).setUniqueIdentifier("stale");
        ProfilePersonalDetailsActivity screen =
                Robolectric.buildActivity(ProfilePersonalDetailsActivity.class).setup().get();
        // The wait is on any toast, since the locked form gives no other sign that the load has
        // ended.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Unable to load your profile, please check your internet connection and try again.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(screen.givenNameField.isEnabled());
        assertFalse(screen.updateButton.getVisibility() == View.VISIBLE);
    }
}
