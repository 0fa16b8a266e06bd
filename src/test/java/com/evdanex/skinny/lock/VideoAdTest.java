/*
 * Plays a scheduled video ad on the lock screen and checks the network warning, the playback, the
 * completion screen and the reports. A schedule fetched from the test server makes a video ad
 * available. The VideoAdFragment then becomes the current page, and taps on its click area drive
 * it. Shadow VideoView listeners are invoked by hand to stand for preparation and completion. A
 * second screen on Wi-Fi checks that the warning is skipped.
 */
package com.evdanex.skinny.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.net.ConnectivityManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.VideoView;

import com.evdanex.skinny.BucketLockScreen;
import com.evdanex.skinny.LockscreenSettings;
import com.evdanex.skinny.R;
import com.evdanex.skinny.RegistrationPrefs;
import com.evdanex.skinny.TestServer;
import com.evdanex.skinny.UserPrefs;
import com.evdanex.skinny.core.ContentDownloadHelper;
import com.evdanex.skinny.popup.VideoAdFragment;

import bucketserver.BucketServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void videoPlaysAfterWarningOffWifiReportsCompletionAndVisitsAdvertiser() throws Exception {
        BucketServer.User user = TestServer.loggedInUser(app, "0211000030");
        user.categories = "2,7";
        new LockscreenSettings(app).saveOrder("5");
        new RegistrationPrefs(app).setSetupScreenShowing(false);
        UserPrefs settings = new UserPrefs(app);
        // The fetch runs in the background, so the test waits until the preferences report a video
        // ad before opening the screen.
        new ContentDownloadHelper(app, null).fetchSchedule();
        TestServer.waitFor(settings::isVideoAdAvailable);

        BucketLockScreen lock = Robolectric.buildActivity(BucketLockScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Only one page is in the stored order and the setup screen is hidden, so the video ad
        // page shows first.
        assertTrue(lock.getCurrentFragment() instanceof VideoAdFragment);
        VideoView video = lock.findViewById(R.id.video);

        // Off Wi-Fi a tap asks first; Cancel plays nothing, OK plays.
        TestServer.setNetwork(app, ConnectivityManager.TYPE_MOBILE);
        // On a mobile network the tap raises a warning dialog instead of loading the video.
        LockUser.tap(lock.findViewById(R.id.clickArea));
        Dialog warning = ShadowDialog.getLatestDialog();
        warning.findViewById(R.id.bt_dialog_cancel).performClick();
        // Cancel leaves the VideoView with no URI, so nothing was loaded.
        assertNull(shadowOf(video).getVideoURIString());
        LockUser.tap(lock.findViewById(R.id.clickArea));
        ShadowDialog.getLatestDialog().findViewById(R.id.bt_dialog_ok).performClick();
        assertEquals("https://www.ad-server.example/BucketServer/PremiumAdServlet?file=lockscreen_ad_video_clip.mp4",
                shadowOf(video).getVideoURIString());
        // The shadow VideoView never prepares by itself, so the test calls the prepared listener
        // to mark playback as started.
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer());
        assertTrue(((VideoAdFragment) lock.getCurrentFragment()).isVideoStarted());

        // The end is reported and offers "visit advertiser", which opens the ad's URL.
        shadowOf(video).getOnCompletionListener().onCompletion(new MediaPlayer());
        // Calling the completion listener shows the reload/visit layout.
        assertEquals(View.VISIBLE, lock.findViewById(R.id.rlVideoReloadVisit).getVisibility());
        lock.findViewById(R.id.visitAdvertiserCenter).performClick();
        // The visit opens the advertiser's URL with the user parameter filled in, then closes the
        // lock screen.
        assertEquals("http://www.advertiser.example/motors?user=user0211000030", shadowOf(lock).getNextStartedActivity().getDataString());
        assertTrue(lock.isFinishing());
        // Swipe, completion and click reports arrive separately, so the test waits for the last
        // two before checking that each counter is exactly 1.
        TestServer.waitFor(() -> LockUser.count(user, "clicks") > 0 && LockUser.count(user, "video_completions:702") > 0);
        assertEquals(1, LockUser.count(user, "video_swipes:702"));
        assertEquals(1, LockUser.count(user, "video_completions:702"));
        assertEquals(1, LockUser.count(user, "clicks"));

        // On Wi-Fi a tap plays at once.
        TestServer.waitFor(settings::isVideoAdAvailable);
        TestServer.setNetwork(app, ConnectivityManager.TYPE_WIFI);
        BucketLockScreen wifi = Robolectric.buildActivity(BucketLockScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        LockUser.tap(wifi.findViewById(R.id.clickArea));
        assertTrue(shadowOf((VideoView) wifi.findViewById(R.id.video)).getVideoURIString().endsWith("lockscreen_ad_video_clip.mp4"));
        // On Wi-Fi the latest dialog is the loading ProgressDialog, which shows that no warning
        // was raised first.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog); // "Loading video...", no warning
        TestServer.waitFor(() -> LockUser.count(user, "video_swipes:702") > 1);
        // The second play raises the swipe counter to 2.
        assertEquals(2, LockUser.count(user, "video_swipes:702"));
    }
}
