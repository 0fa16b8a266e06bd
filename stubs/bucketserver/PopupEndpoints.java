// Part of the replacement for the app's own server (see BucketServer): popup ads.
package bucketserver;

import java.util.Map;

public class PopupEndpoints implements Endpoints {

    @Override
    public Object answer(String name, Map<String, String> q, BucketServer server) {
        switch (name) {
            default:
                return null;
        }
    }
}
