/*
 * Each activity that extends this one calls a shared BucketGlobals check on every resume, passing
 * itself twice.
 */
package com.evdanex.skinny.skinny;

import android.app.Activity;

public class BaseActivity extends Activity {

    @Override
    protected void onResume() {
        super.onResume();
        com.evdanex.skinny.BucketGlobals.openMainIfInstalled(this, this);
    }
}
