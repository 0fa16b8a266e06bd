/*
 * Exercises the lock screen settings list: its rows, drag-to-reorder and the per-row dialog that
 * changes or disables a screen. Each test starts from the same stored state, written before the
 * activity is built: three screens in the order 5,3,2 and a value for each. Helpers read a row
 * back as "number title: subtitle", feed raw touch events to the list, open a row's dialog
 * fragment and press its buttons. They idle the main looper so posted work finishes before the
 * next assertion.
 */
package com.evdanex.skinny.skinny;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evdanex.skinny.R;
import com.evdanex.skinny.WallpaperPrefs;
import com.evdanex.skinny.content.HeraldSettings;
import com.evdanex.skinny.content.MetPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LockScreenConfigActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private LockScreenConfigActivity screen;

    @Before
    public void storedScreens() {
        // The order and values are written before the activity is built, since the list shows what
        // is stored at setup.
        context.getSharedPreferences("GeneralLockscreenFile", 0).edit().putString("lockScreenOrder", "5,3,2").apply();
        new WallpaperPrefs(context).writeValue("1");
        new HeraldSettings(context).writeValue("1,4");
        new MetPreferences(context).writeValue("2");
        screen = Robolectric.buildActivity(LockScreenConfigActivity.class).setup().get();
    }

    private String row(int position) {
        View row = screen.screenList.getChildAt(position);
        return ((TextView) row.findViewById(R.id.txtNumber)).getText() + " "
                + ((TextView) row.findViewById(R.id.config_list_title_1)).getText() + ": "
                + ((TextView) row.findViewById(R.id.config_list_subtitle_1)).getText();
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are the same moment; the last argument is the meta state.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        screen.screenList.dispatchTouchEvent(event);
        // Recycling returns the event to the MotionEvent pool once the list has handled it.
        event.recycle();
    }

    private AlertDialog openRow(int position) {
        ListView list = screen.screenList;
        list.performItemClick(list.getChildAt(position), position, position);
        // Showing the dialog fragment is a pending transaction; running it now means getDialog
        // returns the built dialog rather than null.
        screen.getFragmentManager().executePendingTransactions();
        return (AlertDialog) screen.configDialog.getDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Button handlers may post their updates, so the looper is drained before prefs or rows
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheScreensAndDragsThemIntoANewOrder() {
        assertEquals("1 Wallpapers: Quotes", row(0));
        assertEquals("2 NZ Herald News: National, Sport", row(1));
        assertEquals("3 MetService: Hamilton", row(2));

        // Take the first row by its handle and let go over the last row.
        View handle = screen.screenList.getChildAt(0).findViewById(R.id.config_list_image_1);
        Rect hit = new Rect();
        handle.getDrawingRect(hit);
        // The handle's drawing rect is in its own coordinates; offsetting it into the list's
        // coordinates gives a point the list's touch handling will hit.
        screen.screenList.offsetDescendantRectToMyCoords(handle, hit);
        View last = screen.screenList.getChildAt(2);
        touch(MotionEvent.ACTION_DOWN, hit.centerX(), hit.centerY());
        // The move lands halfway between the handle and the top of the last row, so the drag
        // passes over the middle row before release.
        touch(MotionEvent.ACTION_MOVE, hit.centerX(), (hit.centerY() + last.getTop()) / 2);
        touch(MotionEvent.ACTION_UP, hit.centerX(), (last.getTop() + last.getBottom()) / 2);
        shadowOf(Looper.getMainLooper()).idle();

        // Dropping the first row below the last moves its id from the front to the end: 5,3,2
        // becomes 3,2,5, and the numbers are reassigned 1 to 3 in the new order.
        assertEquals("3,2,5", context.getSharedPreferences("GeneralLockscreenFile", 0).getString("lockScreenOrder", ""));
        assertEquals("1 NZ Herald News: National, Sport", row(0));
        assertEquals("3 Wallpapers: Quotes", row(2));
    }

    @Test
    public void theRowsDialogSavesTheChoiceAndDisables() {
        AlertDialog dialog = openRow(2);
        ListView cities = dialog.findViewById(R.id.city_selection_list);
        // City position 0 stores the met value "1", which the row's subtitle then shows as
        // Auckland.
        cities.performItemClick(null, 0, 0);
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("1", new MetPreferences(context).readValue());
        assertEquals("3 MetService: Auckland", row(2));

        // The negative button is Disable: the herald row reads Disabled but keeps its number.
        press(openRow(1), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new HeraldSettings(context).isDisabled());
        assertEquals("2 NZ Herald News: Disabled", row(1));
        press(openRow(2), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(new MetPreferences(context).isDisabled());

        // With one screen left, the dialog offers no Disable.
        dialog = openRow(0);
        // With herald and met both disabled only the wallpaper screen is left, so the Disable
        // button is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertFalse(new WallpaperPrefs(context).isDisabled());
    }

    @Test
    public void disablingTheLastScreenIsRefused() {
        // Wallpaper shown in front of the others counts once.
        context.getSharedPreferences("GeneralLockscreenFile", 0).edit().putBoolean("wallpaperInFront", true).apply();
        new HeraldSettings(context).writeFlag(true);
        AlertDialog dialog = openRow(0);
        // The met screen goes while the dialog is open: one screen is left when Disable is pressed.
        new MetPreferences(context).writeFlag(true);
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        // Running pending transactions adds the info dialog fragment that the refusal shows, so
        // isAdded can be checked.
        screen.getFragmentManager().executePendingTransactions();
        assertFalse(new WallpaperPrefs(context).isDisabled());
        // The count is taken when Disable is pressed, not when the dialog opened, so the wallpaper
        // screen stays enabled.
        assertTrue(screen.infoDialog.isAdded());
    }
}
