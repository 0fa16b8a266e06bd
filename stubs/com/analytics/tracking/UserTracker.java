// Stand-in for the UserTracker analytics library (not served by any registry here): setting the
// user id tracks nothing.
package com.analytics.tracking;

public class UserTracker {

    public static void setUserId(String userId) {
    }
}
