package com.evdanex.skinny;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Fires when Alarm runs
 */
public class EventReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Triggered by BucketService.scheduleLockScreen. The started service gets no extras and so
        // checks the screen state itself.
        BucketGlobals.logVerbose("EventReceiver", "onReceive");

        // NOTE startService will return a ComponentName if successful, null otherwise
        ComponentName componentName = context.startService(new Intent(context, BucketService.class));
        if (componentName != null)
        {
            BucketGlobals.logVerbose("EventReceiver", "startService returned: " + componentName.toString());
        }
    }
}
