/*
 * Checks that ServerRequest form-encodes each parameter value on its own, so separators inside a
 * value cannot split it.
 */
package com.evdanex.skinny;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The request URL that BucketWebDataTask builds from its parameters (the test screen's ad lookup). */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {

    @Test
    public void eachValueArrivesWholeWhateverItHolds() {
        ServerRequest request = new ServerRequest(RuntimeEnvironment.getApplication());
        request.setPath("TestGetAdDetails");
        request.addParam("mobile", "64215550100");
        request.addParam("adid", "ad 7&x=1 ü");
        // Worked: a space becomes "+", "&" becomes %26, "=" becomes %3D, and "ü" becomes its UTF-8
        // bytes %C3%BC. Parameters keep the order in which they were added.
        assertEquals("mobile=64215550100&adid=ad+7%26x%3D1+%C3%BC", request.buildUrl().getQuery());
    }
}
