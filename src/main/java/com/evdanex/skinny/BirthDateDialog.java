/*
 * Lets the user pick a birth date on day, month and year NumberPickers inside an AlertDialog, and
 * passes it to a DateSelectionListener only if it is at least 14 years before today. Callers
 * preset the wheels with setDateFromString or the setters, and call setListener and setContext
 * before showing. onCreateDialog then builds the wheels, recomputes the cutoff and applies any
 * preset. On OK, isOldEnough compares the wheel values with the cutoff, and the dialog either
 * sends a day/month/year string or shows a toast. Wheel positions go into the bundle and come back
 * as presets when the fragment is recreated.
 */
package com.evdanex.skinny;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class BirthDateDialog extends DialogFragment {

    /**
     * Used only for the toast. It comes from setContext, or from the activity when the fragment is
     * restored in onCreate.
     */
    Context context;
    String title = "Select Birth Date";
    /**
     * 0 means no preset, because onCreateDialog applies only values above 0 and otherwise leaves
     * the wheel where it starts.
     */
    int selectedDay = 0;
    int selectedMonth  = 0;
    int selectedYear = 0;
    final int minAge = 14;
    /**
     * Day and month are 1-based. These starting values are overwritten each time onCreateDialog
     * runs, and isOldEnough reads them afterwards.
     */
    int cutoffDay = 1;
    int cutoffMonth = 1;
    int cutoffYear = 1900;

    private DateSelectionListener listener;

    NumberPicker dayPicker;
    NumberPicker monthPicker;
    NumberPicker yearPicker;

    public BirthDateDialog() {

    }

    public void setContext(Context context) {
        this.context = context;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Recreated with its activity (e.g. on rotation): the wheels come back to the date they
        // showed, and the activity, which set itself as listener, is the listener again.
        if (savedInstanceState != null) {
            int[] date = savedInstanceState.getIntArray("date");
            setDay(date[0]);
            setMonth(date[1]);
            setYear(date[2]);
            context = getActivity();
            if (getActivity() instanceof DateSelectionListener) {
                listener = (DateSelectionListener) getActivity();
            }
        }

        setStyle(DialogFragment.STYLE_NORMAL, AlertDialog.THEME_DEVICE_DEFAULT_DARK);

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // set some properties of the dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {

                        // With no listener, OK does nothing, not even the age check.
                        if(listener != null) {
                            if (isOldEnough()) {
                                // Sends the numeric wheel values without zero padding in
                                // day/month/year order, so day 5, month 3 and year Y give "5/3/Y".
                                // The month names on the wheel are for display only.
                                listener.onDateSelected(String.valueOf(dayPicker.getValue()) + "/" + String.valueOf(monthPicker.getValue()) + "/" + String.valueOf(yearPicker.getValue()));
                            } else {
                                showToast(getString(R.string.skinny_register_not_old_enough));
                            }
                        }

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        // Without an attached activity only the buttons are set, and the three picker fields stay
        // null.
        if(getActivity() != null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View myView = inflater.inflate(R.layout.date_fragment, null);

            builder.setView(myView);

            dayPicker = (NumberPicker) myView.findViewById(R.id.npDay);
            monthPicker = (NumberPicker) myView.findViewById(R.id.npMonth);
            yearPicker = (NumberPicker) myView.findViewById(R.id.npYear);

            // configure the number pickers

            dayPicker.setMinValue(1);
            dayPicker.setMaxValue(31);
            dayPicker.setWrapSelectorWheel(false);
            // Blocking descendant focus keeps the picker's inner text field from taking focus, so
            // values are chosen by scrolling rather than typed.
            dayPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            monthPicker.setMinValue(1);
            monthPicker.setMaxValue(12);
            // The wheel shows names, but getValue still returns 1 to 12.
            monthPicker.setDisplayedValues(new String[]{"Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"});
            monthPicker.setWrapSelectorWheel(false);
            monthPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            yearPicker.setMinValue(1914);
            // The cutoff is today 14 years back, recomputed every time the dialog is built, so
            // the preselected date never changes it. If the current year is Y, Y - 14 is also the
            // latest year the wheel offers.
            Calendar cutoff = Calendar.getInstance();
            cutoff.add(Calendar.YEAR, -minAge);
            cutoffYear = cutoff.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, so 1 is added here and subtracted again in
            // isOldEnough.
            cutoffMonth = cutoff.get(Calendar.MONTH) + 1;
            cutoffDay = cutoff.get(Calendar.DAY_OF_MONTH);
            yearPicker.setMaxValue(cutoffYear);
            yearPicker.setWrapSelectorWheel(false);
            yearPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

            // Presets are applied after the ranges are set and wrapping is turned off, so
            // NumberPicker clamps them; for example, a preset year after cutoffYear shows as
            // cutoffYear.
            if(selectedDay > 0) {
                dayPicker.setValue(selectedDay);
            }

            if(selectedMonth > 0) {
                monthPicker.setValue(selectedMonth);
            }

            if(selectedYear > 0) {
                yearPicker.setValue(selectedYear);
            }

        }

        return builder.create();

    }

    /**
     * The cutoff is cutoffYear with cutoffDay and cutoffMonth (1 to 12). A date equal to the cutoff
     * passes because the comparison is <=.
     */
    private boolean isOldEnough() {
        // This constructor sets the time to midnight, and so does the one below, so only the
        // calendar dates are compared.
        GregorianCalendar oldestAllowed = new GregorianCalendar(cutoffYear,cutoffMonth - 1,cutoffDay);

        // GregorianCalendar is lenient by default, so a day past the month's end, such as 31 on
        // the Feb wheel, rolls into the next month before the comparison.
        GregorianCalendar selectedDate = new GregorianCalendar(yearPicker.getValue(),monthPicker.getValue() - 1,dayPicker.getValue());

        return selectedDate.getTimeInMillis() <= oldestAllowed.getTimeInMillis();
    }

    /**
     * Expects the yyyy-MM-dd form. The string is parsed three times and each field is formatted
     * back out, then parseInt drops leading zeros, so a month of "07" becomes 7. All parsing
     * finishes before any field is assigned, so on a ParseException the earlier values stay and
     * the error is only logged.
     */
    public void setDateFromString(String birthDate) {
        SimpleDateFormat day     = new SimpleDateFormat("dd", Locale.US);
        SimpleDateFormat month   = new SimpleDateFormat("MM", Locale.US);
        SimpleDateFormat year    = new SimpleDateFormat("yyyy", Locale.US);
        SimpleDateFormat oldDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String selDay,selMonth,selYear;
        try {
            selDay   = day.format(oldDateFormat.parse(birthDate));
            selMonth = month.format(oldDateFormat.parse(birthDate));
            selYear  = year.format(oldDateFormat.parse(birthDate));
            selectedDay   = Integer.parseInt(selDay);
            selectedMonth = Integer.parseInt(selMonth);
            selectedYear  = Integer.parseInt(selYear);
        } catch (ParseException e) {
            BucketGlobals.logError(e);
        }
    }

    public void setDay(int day) {
        selectedDay = day;
    }

    public void setMonth(int month) {
        selectedMonth = month;
    }

    public void setYear(int year) {
        selectedYear = year;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the wheel positions rather than the selected fields, in the day, month, year order
        // that onCreate reads back by index.
        outState.putIntArray("date", new int[] {dayPicker.getValue(), monthPicker.getValue(), yearPicker.getValue()});
    }

    public void setListener(DateSelectionListener listener) {
        this.listener = listener;
    }

    private void showToast(String msg) {
        Toast.makeText(context,msg,Toast.LENGTH_SHORT).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Dialog dialog = this.getDialog();
        // The builder sets no title, so the title field is applied to the created dialog here.
        dialog.setTitle(title);

        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        return rootView;
    }


}
