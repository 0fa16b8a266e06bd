// Part of the replacement for the app's own server (see BucketServer): popup ads. The ad server
// list comes from the data folder's popups.json; what the app reports is kept in the user's
// details ("popup.reg.<adserverid>.<adid>" = cover link, "popup.<adserverid>.<adid>.impressions"
// and ".clicks" = counts).
package bucketserver;

import static bucketserver.BucketServer.isBlank;
import static bucketserver.BucketServer.parseInt;
import static bucketserver.BucketServer.refusal;

import bucketserver.BucketServer.User;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Map;

public class PopupEndpoints implements Endpoints {

    @Override
    public Object answer(String name, Map<String, String> q, BucketServer server) throws IOException {
        JsonObject out = refusal();
        switch (name) {
            case "RequestPopupAd": {
                User user = server.session(q);
                if (user == null) {
                    break;
                }
                JsonObject data = server.readJson("popups.json").getAsJsonObject();
                // A request within the schedule's minimum check interval of the last list is in
                // its lockout period: it gets no list.
                long now = System.currentTimeMillis();
                long last = Long.parseLong(user.details.getOrDefault("popup.lastRequest", "0"));
                if (now - last < data.get("ad_server_entry_min_check_time_secs").getAsLong() * 1000) {
                    out.addProperty("lockout", "true");
                    break;
                }
                user.details.put("popup.lastRequest", String.valueOf(now));
                out.addProperty("result", "true");
                out.add("ad_server", data.get("ad_server"));
                break;
            }
            case "PopupRegCheck": {
                User user = server.session(q);
                if (user == null || isBlank(q.get("adserverid")) || isBlank(q.get("adid")) || isBlank(q.get("link"))) {
                    break;
                }
                user.details.put("popup.reg." + q.get("adserverid") + "." + q.get("adid"), q.get("link"));
                out.addProperty("result", "true");
                break;
            }
            case "UserSwipePopup": {
                User user = server.session(q);
                if (user == null || isBlank(q.get("adserverid")) || isBlank(q.get("adid"))
                        || isBlank(q.get("impressions")) || isBlank(q.get("clicks"))) {
                    break;
                }
                String ad = "popup." + q.get("adserverid") + "." + q.get("adid") + ".";
                for (String count : new String[] {"impressions", "clicks"}) {
                    user.details.merge(ad + count, String.valueOf(parseInt(q.get(count))),
                            (a, b) -> String.valueOf(parseInt(a) + parseInt(b)));
                }
                out.addProperty("result", "true");
                break;
            }
            default:
                return null;
        }
        return out;
    }
}
