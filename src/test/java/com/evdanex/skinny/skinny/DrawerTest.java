/*
 * Checks that every screen's side drawer lists five entries and that each entry starts the
 * expected activity, or, for the invite entry, opens a name dialog instead. The DRAWERS table
 * drives the loop: its first column is the screen to build, and column position + 1 is the target
 * of the entry at that position. The invite dialog and screen left from the last table row are
 * then used to confirm an invite. That must start a share chooser carrying the personalised text
 * and be counted once on the server.
 */
package com.evdanex.skinny.skinny;

import static com.evdanex.skinny.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import bucketserver.BucketServer.User;

import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {

    /** Each screen and what its drawer entries open, in order; null is the invite dialog. */
    private static final Class<?>[][] DRAWERS = {
            {WalletActivity.class, LockScreenConfigActivity.class, ProfileInterestsActivity.class,
                    ProfilePersonalDetailsActivity.class, null, FaqActivity.class},
            {ProfileInterestsActivity.class, WalletActivity.class, LockScreenConfigActivity.class,
                    ProfilePersonalDetailsActivity.class, null, FaqActivity.class},
            {ProfilePersonalDetailsActivity.class, WalletActivity.class, LockScreenConfigActivity.class,
                    ProfileInterestsActivity.class, null, FaqActivity.class},
            {FaqActivity.class, WalletActivity.class, LockScreenConfigActivity.class, ProfileInterestsActivity.class,
                    ProfilePersonalDetailsActivity.class, null},
            {LockScreenConfigActivity.class, WalletActivity.class, ProfileInterestsActivity.class,
                    ProfilePersonalDetailsActivity.class, null, FaqActivity.class}};

    @Test
    @SuppressWarnings("unchecked")
    public void everyEntryOpensItsScreenAndInviteSharesWithTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The returned user is the server's record; its shares counter is read at the end.
        User user = ProfileUsers.registered(context, "0211000010", 0);
        // The given name set here is the sender's name expected in the invite text.
        new RegistrationPrefs(context).setGivenName("Ana");
        AlertDialog invite = null;
        Activity screen = null;
        for (Class<?>[] drawer : DRAWERS) {
            // The unchecked cast is what the method's suppression covers; setup runs the activity
            // through create, start and resume.
            screen = Robolectric.buildActivity((Class<Activity>) drawer[0]).setup().get();
            ListView list = screen.findViewById(R.id.left_drawer);
            assertEquals(5, list.getCount());
            for (int position = 0; position < 5; position++) {
                // Clearing the recorded dialogs means a dialog seen after the click can only come
                // from this click.
                ShadowAlertDialog.reset();
                list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
                // getNextStartedActivity takes the intent off the queue, so each check sees only
                // what this click started; for the invite entry the queue must be empty.
                Intent next = shadowOf(screen).getNextStartedActivity();
                if (drawer[position + 1] == null) {
                    assertNull(next);
                    invite = ShadowAlertDialog.getLatestAlertDialog();
                    assertEquals("Enter name of recipient", shadowOf(invite).getTitle());
                } else {
                    // The message, e.g. "FaqActivity 4", names the screen and position when a
                    // target differs.
                    assertEquals(drawer[0].getSimpleName() + " " + position,
                            drawer[position + 1].getName(), next.getComponent().getClassName());
                }
            }
        }

        // The last invite dialog: OK reports the share and offers the personalised text.
        ((EditText) invite.findViewById(R.id.etValue)).setText("Ben");
        invite.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs work the OK handler posted, so the chooser has been started
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(context.getString(R.string.skinny_invite_text_personalize_with_name, "Ben", "Ana"),
                share.getStringExtra(Intent.EXTRA_TEXT));
        // Five invite dialogs were opened but only this one was confirmed, so exactly one share
        // must reach the server; the wait covers a report that arrives after the click.
        waitFor(() -> user.shares == 1);
    }
}
