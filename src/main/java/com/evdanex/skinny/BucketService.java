/*
 * Long-running service that decides when to bring up the lock screen activity. onCreate registers
 * receivers for screen on/off and user-present broadcasts. Each start command schedules the lock
 * screen one second later when the intent reports the screen went off; otherwise it shows the lock
 * screen at once if the screen is already off. A scheduled show comes back as a broadcast to
 * EventReceiver, which starts this service again, and showLockScreen then checks for an active
 * call and a logged-in user before starting the activity. Removing the app's task sets up a
 * restart one second later.
 */
package com.evdanex.skinny;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.evdanex.skinny.core.SwipeEventHelper;
import com.evdanex.skinny.debug.TestSettings;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class BucketService extends Service
{
    /**
     * Returned from onBind; it declares no members of its own, so binding gives clients nothing to
     * call.
     */
    public class LocalBinder extends Binder
    {

    }

    private final String tag = "BucketService";
    private final IBinder binder;
    private Context serviceContext;
    ConnectivityChecker connectivityChecker;
    UserPrefs userSettings;
    SwipeStats swipeStats;

    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy; null marks one that
     * is not registered.
     */
    BroadcastReceiver screenReceiver;
    BroadcastReceiver userPresentReceiver;

    public BucketService()
    {
        binder = new LocalBinder();
        userSettings = new UserPrefs(this);
        swipeStats = new SwipeStats(this);
        screenReceiver = null;
        userPresentReceiver = null;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return binder;
    }


    /**
     * On API 16 and above, sets a one-shot alarm that starts this service again one second after
     * the task is removed. ELAPSED_REALTIME is not a wakeup type, so a sleeping device delivers it
     * only once it wakes.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            //Restart the service
            Intent restartService = new Intent(getApplicationContext(), this.getClass());
            restartService.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            restartService.setPackage(getPackageName());
            PendingIntent restartServicePI = PendingIntent.getService(getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);

            //Restart the service one second later
            AlarmManager alarmService = (AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, restartServicePI);
        }

        super.onTaskRemoved(rootIntent);
    }

    /**
     * Test mode counts only while global debugging is also on.
     */
    private boolean isTestModeOn()
    {
        return BucketGlobals.debugEnabled && new TestSettings(this).isTestModeEnabled();
    }

    /**
     * Runs for each start request. Under START_STICKY the system may recreate the service after
     * killing it and deliver a null intent, so the intent and its extras are checked before
     * screen_state is read. Example: screen_state "off" schedules the lock screen after 1 second
     * and skips the immediate check, while any other value or no extras leads to
     * showLockIfScreenOff. Any pending screen-on impressions are then reported through
     * SwipeEventHelper when it is available.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        super.onStartCommand(intent, flags, startId);

        // In test mode the screen is shown at once whatever the screen state, in addition to the
        // normal path below.
        if (isTestModeOn())
        {
            showLockScreen();
        }

        boolean lockScheduled = false;

        if ((intent != null) && (intent.getExtras() != null))
        {

            String screenState = intent.getExtras().getString("screen_state");

            BucketGlobals.logVerbose(tag, "Screen state passed into service: " + screenState);
            if ("off".equals(screenState))
            {
                int delay = 1;
                BucketGlobals.logVerbose(tag, "Wait " + delay + " seconds before showing lock screen");
                scheduleLockScreen(delay);
                lockScheduled = true;
            }
        }

        if (!lockScheduled)
        {
            showLockIfScreenOff();
        }

        if (swipeStats.getScreenOnImpressions() > 0)
        {
            SwipeEventHelper helper = SwipeEventHelper.getInstance(serviceContext);
            if (helper != null)
            {
                helper.sendScreenOnImpressions(swipeStats.getScreenOnImpressions());
            }

        }


        return START_STICKY;
    }

    /**
     * Unregisters only the receivers still held and then nulls them, so a second call cannot
     * unregister twice.
     */
    @Override
    public void onDestroy()
    {
        if (screenReceiver != null)
        {
            unregisterReceiver(screenReceiver);
            screenReceiver = null;
        }

        if (userPresentReceiver != null)
        {
            unregisterReceiver(userPresentReceiver);
            userPresentReceiver = null;
        }

        super.onDestroy();
    }

    /**
     * Starts BucketLockScreen as a new, cleared task, but not while a call is ringing or off-hook
     * and only for a logged-in user; a missing activity is logged instead of thrown.
     */
    private void showLockScreen()
    {
        boolean okToShowScreen = false;

        // use telephony manager to establish whether or not a call is in use
        TelephonyManager telMan = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        int callState = telMan.getCallState();

        // Computed as "call active" and then inverted, so okToShowScreen ends true unless the call
        // state is off-hook or ringing.
        okToShowScreen = callState == TelephonyManager.CALL_STATE_OFFHOOK ||
                callState == TelephonyManager.CALL_STATE_RINGING;
        okToShowScreen = !okToShowScreen;

        if (!okToShowScreen)
        {
            BucketGlobals.writeBucketLog("Detected phone call in use, don't show lockscreen");
            BucketGlobals.logVerbose(tag, "Detected phone call in use, don't show lockscreen");
        }

        if (okToShowScreen)
        {
            if (userSettings.isLoggedIn())
            {
                Intent i = new Intent(getBaseContext(), BucketLockScreen.class);

                // NEW_TASK is required to start an activity from a service context; CLEAR_TASK
                // removes any activities already in that task first.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                try
                {
                    getApplication().startActivity(i);
                    BucketGlobals.logVerbose(tag, "Start lock screen activity");
                    BucketGlobals.writeBucketLog("Start BucketLockScreen");
                }
                catch (ActivityNotFoundException ex)
                {
                    BucketGlobals.logVerbose(tag, "Not able to start lock screen activity");
                }
            }
            else
            {
                BucketGlobals.logVerbose(tag, "user not logged in");
            }
        }
        else
        {
            BucketGlobals.logVerbose(tag, "okToShowScreen: false");
        }
    }

    /**
     * Screen on/off broadcasts reach only receivers registered in code, which is why both
     * receivers are registered here. serviceContext, which onStartCommand uses later, is also set
     * here.
     */
    @Override
    public void onCreate()
    {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);

        screenReceiver = new ScreenStateReceiver();
        registerReceiver(screenReceiver, filter);

        userPresentReceiver = new BootReceiver();
        registerReceiver(userPresentReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));

        connectivityChecker = new ConnectivityChecker(this.getApplicationContext());

        serviceContext = this;

        BucketGlobals.installCrashHandler();

        BucketGlobals.writeBucketLog("== Bucket service create");
    }

    /**
     * Uses isInteractive on API 20 and above and isScreenOn below that; the lock screen is shown
     * only when the screen is not on.
     */
    public void showLockIfScreenOff()
    {
        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
        boolean screenOn = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
        {
            screenOn = powerManager.isInteractive();
        }
        else
        {
            screenOn = powerManager.isScreenOn();
        }

        if (!screenOn)
        {
            showLockScreen();
        }
    }

    /**
     * Sends a broadcast to EventReceiver after the given delay in seconds
     */
    void scheduleLockScreen(int delay)
    {
        // On API 21 and above the delay runs on a thread in this process and the pending intent
        // goes unused. Below that, an RTC_WAKEUP alarm fires at wall-clock now plus delay*1000 ms,
        // so a delay of 1 becomes 1000 ms.
        Intent intent = new Intent(this, EventReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            scheduleBroadcast(delay, intent);
        }
        else
        {
            setAlarm(System.currentTimeMillis() + delay * 1000, pendingIntent);
        }
    }

    // API >= 21
    private void scheduleBroadcast(int delay, final Intent intent)
    {
        // A one-thread scheduler per call, shut down once its one task has run. The task runs only
        // while this process stays alive.
        ScheduledExecutorService scheduler =
                Executors.newScheduledThreadPool(1);

        // Any failure of the broadcast is rethrown as a RuntimeException on the scheduler thread.
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    sendBroadcast(intent);
                } catch (Exception e)
                {
                    throw new RuntimeException(e);
                }
            }
        };
        scheduler.schedule(task,
                delay, TimeUnit.SECONDS);
        // shutdown() stops new submissions but still lets the already scheduled task run, so the
        // thread ends after the one broadcast.
        scheduler.shutdown();
    }

    // API < 21
    private void setAlarm(long timeInMillis, PendingIntent pendingIntent)
    {
        // Chooses the alarm call by API level: plain set below API 19, setExact from 19 through
        // 22, where plain set may be deferred and batched, and plain set again from API 23.
        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
        else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            alarmManager.setExact(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeInMillis, pendingIntent);
        }
    }

}
