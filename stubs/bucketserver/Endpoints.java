// Part of the replacement for the app's own server (see BucketServer).
package bucketserver;

import java.io.IOException;
import java.util.Map;

/** One area's requests of the server replacement. */
public interface Endpoints {

    /**
     * The answer to the request with this name (the path after /BucketServer/, or the whole path
     * for other paths) and query: a JsonObject (its "type" is set to the name), any other
     * JsonElement or String sent as text, a byte[] sent as a file, or null when the name is not
     * one of this area's.
     */
    Object answer(String name, Map<String, String> query, BucketServer server) throws IOException;
}
