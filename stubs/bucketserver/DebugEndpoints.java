// Part of the replacement for the app's own server (see BucketServer): the debug and test screens.
// TestGetAdDetails answers from the ad list in the data folder's debug-ads.json.
package bucketserver;

import static bucketserver.BucketServer.refusal;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

public class DebugEndpoints implements Endpoints {

    @Override
    public Object answer(String name, Map<String, String> q, BucketServer server) throws IOException {
        switch (name) {
            case "TestGetAdDetails": {
                // Access only for a known user's session; then the ad with the id asked, if listed.
                JsonObject out = refusal();
                boolean known = server.session(q) != null;
                out.addProperty("access", known ? "granted" : "denied");
                JsonObject ad = known ? findAd(server, q.get("adid")) : null;
                out.addProperty("got_ad", String.valueOf(ad != null));
                if (ad != null) {
                    for (Map.Entry<String, JsonElement> field : ad.entrySet()) {
                        out.add(field.getKey(), field.getValue());
                    }
                    out.addProperty("result", "true");
                }
                return out;
            }
            default:
                return null;
        }
    }

    private static JsonObject findAd(BucketServer server, String adId) throws IOException {
        JsonArray ads = server.readJson("debug-ads.json").getAsJsonArray();
        for (JsonElement ad : ads) {
            JsonObject entry = ad.getAsJsonObject().deepCopy();
            if (entry.remove("ad_id").getAsString().equals(adId)) {
                return entry;
            }
        }
        return null;
    }
}
