// Part of the replacement for the app's own server (see BucketServer): the debug and test screens.
package bucketserver;

import java.util.Map;

public class DebugEndpoints implements Endpoints {

    @Override
    public Object answer(String name, Map<String, String> q, BucketServer server) {
        switch (name) {
            default:
                return null;
        }
    }
}
