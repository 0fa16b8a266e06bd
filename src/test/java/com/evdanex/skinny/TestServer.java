package com.evdanex.skinny;

import android.content.Context;

import bucketserver.BucketServer;

import java.io.File;
import java.net.InetAddress;

/**
 * Starts the server replacement once for all tests: https on port 443 and http on port 80 of the
 * address that src/test/resources/hosts gives the app's host names, and points the app's server
 * setting at it.
 */
public final class TestServer {

    private static BucketServer server;

    private TestServer() {
    }

    public static synchronized BucketServer start(Context context) throws Exception {
        if (server == null) {
            server = new BucketServer(new File("stubs/bucketserver/data"));
            InetAddress address = InetAddress.getByName("server.example");
            server.start(address, 443);
            server.startHttp(address, 80);
        }
        UserSettings2 settings = new UserSettings2(context);
        settings.setServerDomainAddress("localhost");
        settings.setServerPort("443");
        return server;
    }
}
