// Part of the replacement for the app's own server (see BucketServer): wallet, profile and invite .
package bucketserver;

import java.util.Map;

public class ProfileEndpoints implements Endpoints {

    @Override
    public Object answer(String name, Map<String, String> q, BucketServer server) {
        switch (name) {
            default:
                return null;
        }
    }
}
