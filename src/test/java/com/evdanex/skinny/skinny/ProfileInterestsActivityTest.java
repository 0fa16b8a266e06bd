/*
 * Tests the interests screen, which loads the user's category ids from the server, shows them as
 * 28 checkboxes and sends the checked set back on update. The server record from ProfileUsers is
 * edited before the activity starts, so the load returns a chosen set. The update button turns on
 * only after a successful load, so tests wait on it before reading the list. Validation messages
 * and results are read from the latest toast.
 */
package com.evdanex.skinny.skinny;

import static com.evdanex.skinny.TestServer.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ListView;

import bucketserver.BucketServer.User;

import com.evdanex.skinny.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfileInterestsActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private boolean checkedOnScreen(ListView list, int position) {
        // A fresh row is built from the adapter, so the check reflects the adapter's state for
        // that position rather than any laid-out view.
        return ((CheckBox) list.getAdapter().getView(position, null, list).findViewById(R.id.cbCheck)).isChecked();
    }

    @Test
    public void loadsTheServersChoiceAndSendsTheNewSet() throws Exception {
        User user = ProfileUsers.registered(context, "0211000020", 0);
        user.categories = "29,3,1,19,2,5";
        ProfileInterestsActivity screen = Robolectric.buildActivity(ProfileInterestsActivity.class).setup().get();
        // Update turns on only once the load has finished.
        waitFor(() -> screen.updateButton.isEnabled());

        ListView list = screen.interestList;
        assertEquals(28, list.getCount());
        assertTrue(checkedOnScreen(list, 4)); // Fashion & Clothing, id 2
        assertFalse(checkedOnScreen(list, 5)); // Restaurants, id 4
        assertTrue(checkedOnScreen(list, 6)); // Electronics, id 5
        assertFalse(checkedOnScreen(list, 27)); // Special Offers, id 28

        // Two beyond the four fixed ones are too few.
        screen.updateButton.performClick();
        assertEquals("Must select at least 3 additional categories", ShadowToast.getTextOfLatestToast());

        // Tapping Restaurants adds id 4, the third additional choice, which passes the minimum.
        list.getAdapter().getView(5, null, list).performClick();
        screen.updateButton.performClick();
        waitFor(() -> "Interests updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        // The new id sits between 2 and 5, in list order, rather than being appended at the end.
        assertEquals("29,3,1,19,2,4,5", user.categories);
    }

    @Test
    public void opensUnderAThemeWithoutActionBar() throws Exception {
        ProfileUsers.registered(context, "0211000023", 0);
        ActivityController<ProfileInterestsActivity> controller = Robolectric.buildActivity(ProfileInterestsActivity.class);
        // The theme is set before setup so the activity is created under it; reaching an enabled
        // update button is the whole check.
        controller.get().setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
        ProfileInterestsActivity screen = controller.setup().get();
        waitFor(() -> screen.updateButton.isEnabled());
    }

    @Test
    public void allInterestsTravelAsFifty() throws Exception {
        User user = ProfileUsers.registered(context, "0211000021", 0);
        user.categories = "50";
        ProfileInterestsActivity screen = Robolectric.buildActivity(ProfileInterestsActivity.class).setup().get();
        waitFor(() -> screen.updateButton.isEnabled());
        // The stored 50 checks the last row, and the unchanged set is sent back as 50 again.
        assertTrue(checkedOnScreen(screen.interestList, 27));

        screen.updateButton.performClick();
        waitFor(() -> "Interests updated successfully".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("50", user.categories);
    }

    @Test
    public void aStaleSessionLeavesUpdateOff() throws Exception {
        ProfileUsers.registered(context, "0211000022", 0);
        // An identifier the server does not know makes the load fail.
        new com.evdanex.skinny.UserPrefs(context).setUniqueIdentifier("stale");
        ProfileInterestsActivity screen = Robolectric.buildActivity(ProfileInterestsActivity.class).setup().get();
        // The wait is on the progress dialog closing, since the button never turns on here.
        waitFor(() -> !screen.progressDialog.isShowing());
        assertFalse(screen.updateButton.isEnabled());
    }
}
