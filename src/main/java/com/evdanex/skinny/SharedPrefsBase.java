/*
 * Base for preference helpers: it holds the Context, and subclasses assign the prefs field
 * themselves.
 */
package com.evdanex.skinny;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SharedPrefsBase {
        protected Context context;
        protected SharedPreferences prefs;

    public SharedPrefsBase(Context context) {
        this.context = context;
    }
}
