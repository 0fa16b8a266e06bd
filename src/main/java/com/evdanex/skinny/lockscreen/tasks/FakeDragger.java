/*
 * Runnable that drives a repeated simulated page drag on a LockScreenController through a Handler.
 * While running, each run calls fakeDragPage with the offset, an increasing tick and the fixed
 * step counts, then reposts itself 10 ms later. start() only sets state, so the caller must post
 * the first run. Once stopped, by stop() or a NullPointerException from the drag, the next run
 * restarts the drag after 3000 ms if the target reports no additional swipes; otherwise the loop
 * ends.
 */
package com.evdanex.skinny.lockscreen.tasks;

import android.os.Handler;
import android.os.SystemClock;

import com.evdanex.skinny.BucketGlobals;
import com.evdanex.skinny.core.LockScreenController;

public class FakeDragger implements Runnable {
        final String TAG = FakeDragger.class.getName();

        private boolean running = false;
        private float offset = 0;
        private int tick = 0;
        final float forwardSteps = 33, backSteps = 17;

        private Handler handler;
        private LockScreenController target;

        public FakeDragger(Handler handler, LockScreenController target) {
            this.handler = handler;
            this.target = target;
        }

        public void start() {
            this.running = true;
            tick = 0;
        }

        public void stop() {
            this.running = false;
        }

        public boolean isRunning() {return running;}

        /**
         * Scales and flips the sign: an offset of 100 becomes -20.0.
         */
        public void setOffset(int offset) {
            this.offset = offset * 0.2f * -1;
        }

        @Override
        public void run() {
            if (running) {
                try {
                    target.fakeDragPage(offset, tick++, backSteps, forwardSteps);
                } catch (NullPointerException npe) {
                    BucketGlobals.logVerbose(TAG, "Hit a problem with fake drag");
                    this.stop();
                }
            }

            if (running) {
                handler.postAtTime(this, SystemClock.uptimeMillis() + 10);
            } else {
                // Running and tick are reset now, so the delayed run resumes dragging from tick 0.
                if (target.hasNoAdditionalSwipes()) {
                    // restart the drag after a delay
                    handler.postAtTime(this, SystemClock.uptimeMillis() + 3000);
                    running = true;
                    tick = 0;
                }
            }
        }
    }
