/*
 * Abstract preference helper whose subclasses read and write one string value and write one
 * boolean flag.
 */
package com.evdanex.skinny;

import android.content.Context;

public abstract class PreferenceAccessor extends SharedPrefsBase{

    public PreferenceAccessor(Context context) {
        super(context);
    }


    public abstract String readValue();

    public abstract void writeValue(String v);

    public abstract void writeFlag(boolean flag);

}
