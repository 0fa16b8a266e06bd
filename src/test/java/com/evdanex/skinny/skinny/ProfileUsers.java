/*
 * Registers a logged-in user on the test server, backdates its registration and fills in fixed
 * personal details. It returns the server record so tests can set or read it.
 */
package com.evdanex.skinny.skinny;

import android.content.Context;

import bucketserver.BucketServer.User;

import com.evdanex.skinny.TestServer;

import java.util.concurrent.TimeUnit;

/** Setup for the profile tests: a user already registered on the server, logged in on the phone. */
final class ProfileUsers {

    private ProfileUsers() {
    }

    /** The logged-in user, registered the given days ago with Ana's personal details. */
    static User registered(Context context, String mobile, int daysAgo) throws Exception {
        User user = TestServer.loggedInUser(context, mobile);
        // The extra minute puts the registration slightly more than the given whole days ago.
        user.registeredAt = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(daysAgo) - 60000;
        String[][] details = {{"given_name", "Ana"}, {"email", "ana@mail.example"}, {"gender", "f"}, {"region", "3"},
                {"birth", "1990-04-05"}, {"student", "y"}, {"alcohol", "n"}, {"car", "y"}, {"house", "n"}};
        for (String[] detail : details) {
            user.details.put(detail[0], detail[1]);
        }
        return user;
    }
}
