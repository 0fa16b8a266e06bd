/*
 * Runnable that, once posted to its Handler, calls notifyListeners on the controller and reposts
 * itself every 500 ms. After stop(), the next run does nothing and does not repost, which ends the
 * loop for good.
 */
package com.evdanex.skinny.lockscreen.tasks;

import android.os.Handler;
import android.os.SystemClock;

import com.evdanex.skinny.core.LockScreenController;

public class PeriodicTask implements Runnable {
    private boolean active = true;

    private Handler handler;

    private LockScreenController target;

    public PeriodicTask(Handler handler, LockScreenController target) {
        this.handler = handler;
        this.target = target;

    }

    public void stop() {
        this.active = false;
    }

    @Override
    public void run() {
        if (active) {
            target.notifyListeners();
            handler.postAtTime(this, SystemClock.uptimeMillis() + 500);
        }
    }
}
