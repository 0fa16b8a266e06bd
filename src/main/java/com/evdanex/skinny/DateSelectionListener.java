/*
 * Callback that receives the birth date chosen in BirthDateDialog as a day/month/year string.
 */
package com.evdanex.skinny;

public interface DateSelectionListener {

    public void onDateSelected(String selectedDate);

}
