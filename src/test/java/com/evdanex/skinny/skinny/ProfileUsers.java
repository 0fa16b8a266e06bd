package com.evdanex.skinny.skinny;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import bucketserver.BucketServer;
import bucketserver.BucketServer.User;

import com.evdanex.skinny.TestServer;
import com.evdanex.skinny.UserSettings2;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Setup for the profile tests: a user already registered on the server, logged in on the phone. */
final class ProfileUsers {

    private ProfileUsers() {
    }

    static User registered(Context context, String mobile, int daysAgo) throws Exception {
        BucketServer server = TestServer.start(context);
        User user = new User();
        user.mobile = mobile;
        user.session = "s" + mobile;
        user.userId = "7" + mobile;
        user.registered = true;
        user.registeredAt = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo) - 60000;
        String[][] details = {{"given_name", "Ana"}, {"email", "ana@mail.example"}, {"gender", "f"}, {"region", "3"},
                {"birth", "1990-04-05"}, {"student", "y"}, {"alcohol", "n"}, {"car", "y"}, {"house", "n"}};
        for (String[] detail : details) {
            user.details.put(detail[0], detail[1]);
        }
        server.users.put(mobile, user);
        UserSettings2 prefs = new UserSettings2(context);
        prefs.setMobile(mobile);
        prefs.setUniqueIdentifier(user.session);
        prefs.setLoggedIn(true);
        return user;
    }

    /** Runs the main looper until the condition holds (AsyncTask replies post to it), at most 10 s. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 200 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.call());
    }
}
