// Part of the replacement for the app's own server (see BucketServer): the lock screen's content pages (wallpaper, news, weather feed).
package bucketserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

public class ContentEndpoints implements Endpoints {

    @Override
    public Object answer(String name, Map<String, String> q, BucketServer server) throws IOException {
        switch (name) {
            case "PremiumAdServlet": {
                // A stored file by name, from the data folder's files/.
                File file = new File(server.dataFolder, "files/" + new File(String.valueOf(q.get("file"))).getName());
                return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            }
            default:
                return null;
        }
    }
}
