/*
 * On any broadcast it receives, builds a ContentLauncherHelper with the context and discards it,
 * so the work happens inside that construction.
 */
package com.evdanex.skinny;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.evdanex.skinny.core.ContentLauncherHelper;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        new ContentLauncherHelper(context);
    }
}
