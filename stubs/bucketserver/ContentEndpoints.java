// Part of the replacement for the app's own server (see BucketServer): the lock screen's content pages (wallpaper, news, weather feed).
package bucketserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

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
            case "GetWallpaper": {
                // The current file (in files/, fetched through PremiumAdServlet) and clock colour of
                // each wallpaper type, from content/wallpapers.json; a type whose file is missing
                // is left out.
                JsonElement types = server.readJson("content/wallpapers.json");
                if (types == null) {
                    return null;
                }
                JsonObject out = new JsonObject();
                for (String type : types.getAsJsonObject().keySet()) {
                    JsonObject entry = types.getAsJsonObject().getAsJsonObject(type);
                    if (new File(server.dataFolder, "files/" + entry.get("file").getAsString()).isFile()) {
                        out.addProperty(type + "_filename", entry.get("file").getAsString());
                        out.addProperty(type + "_colour", entry.get("colour").getAsString());
                    }
                }
                return out;
            }
            case "ContentFeedServlet": {
                // The stories of one category (selector) of a feed: content/<feed>/<selector>.json.
                if (BucketServer.isBlank(q.get("feed")) || BucketServer.isBlank(q.get("selector"))) {
                    return BucketServer.refusal();
                }
                return server.readJson("content/" + new File(q.get("feed")).getName() + "/"
                        + new File(q.get("selector")).getName() + ".json");
            }
            case "ContentImageServlet": {
                // The image a story names (src, a URL or path): content/images/<its last part>.
                if (BucketServer.isBlank(q.get("src"))) {
                    return BucketServer.refusal();
                }
                File file = new File(server.dataFolder, "content/images/" + new File(q.get("src")).getName());
                return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
            }
            case "/publicData/postrlocationdata": {
                // Stand-in for the weather service's feed (plain http): content/met/<town>.json.
                if (BucketServer.isBlank(q.get("town"))) {
                    return BucketServer.refusal();
                }
                return server.readJson("content/met/" + new File(q.get("town")).getName() + ".json");
            }
            default:
                return null;
        }
    }
}
