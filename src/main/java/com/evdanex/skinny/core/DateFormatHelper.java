/*
 * Converts date text between fixed US-English patterns and renders the current time and date. Each
 * call builds its own SimpleDateFormat, so no formatter is shared between calls or threads.
 */
package com.evdanex.skinny.core;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatHelper {

    public String reformatDate(String originalDateString) {
        SimpleDateFormat originalDateFormat = new SimpleDateFormat("h:mma EEEE dd MMM yyyy", Locale.US);
        SimpleDateFormat newDateFormat      = new SimpleDateFormat("h:mma dd MMM yyyy", Locale.US);

        // Replacing the whole symbol set gives lowercase am/pm markers, but month abbreviations in
        // the output now come from the default locale, while parsing uses US names.
        DateFormatSymbols symbols = new DateFormatSymbols(Locale.getDefault());
        symbols.setAmPmStrings(new String[]{
                "am",
                "pm"});
        newDateFormat.setDateFormatSymbols(symbols);

        // If parsing fails, the stack trace is printed and the input string is returned unchanged.
        String result = originalDateString;

        try {
            Date date = originalDateFormat.parse(originalDateString);
            result = newDateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static String currentTime() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("h:mma", Locale.US);
        // Lowercasing turns an output such as "3:05PM" into "3:05pm".
        return formatter.format(date).toLowerCase();
    }

    public static String currentDate() {
        Date date = new Date();
        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMMM d", Locale.US);
        return formatter.format(date);
    }

}
