// Stand-in for the Facebook Audience Network's Ad (not served by any registry here): the type
// the ad listener is handed.
package com.facebook.ads;

public interface Ad {
}
