// Part of the replacement for the app's own server (see BucketServer): wallet, profile and invite.
// OemSetUserInterests and OemGetUserDetails are answered by SignUpEndpoints.
package bucketserver;

import static bucketserver.BucketServer.isBlank;
import static bucketserver.BucketServer.refusal;

import bucketserver.BucketServer.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class ProfileEndpoints implements Endpoints {

    static final int PERIOD_DAYS = 30;
    static final String[] DETAILS = {"givenname", "given_name", "city", "region", "email", "email", "gender", "gender",
            "dob", "birth", "student", "student", "alcohol", "alcohol", "car", "car", "house", "house"};

    @Override
    public Object answer(String name, Map<String, String> q, BucketServer server) {
        JsonObject out = refusal();
        User user = server.session(q);
        switch (name) {
            case "OemGetCollectingInfo": {
                if (user == null || !user.registered) {
                    break;
                }
                long days = TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - user.registeredAt);
                out.addProperty("result", "true");
                out.addProperty("days_left", PERIOD_DAYS - days % PERIOD_DAYS);
                out.addProperty("is_data", user.collectData);
                out.addProperty("value", user.collectMinutes);
                break;
            }
            case "OemUpdateCollectingInfo": {
                String isData = q.get("isdata");
                if (user == null || !user.registered || !("true".equals(isData) || "false".equals(isData))) {
                    break;
                }
                user.collectData = Boolean.parseBoolean(isData);
                out.addProperty("result", "true");
                out.addProperty("is_data", user.collectData);
                break;
            }
            case "OemGetUserInterests": {
                if (user == null || !user.registered) {
                    break;
                }
                // No choice stored yet: all interests, as sign-up starts with every one checked.
                JsonArray categories = new JsonArray();
                for (String id : (isBlank(user.categories) ? "50" : user.categories).split(",")) {
                    categories.add(id);
                }
                out.addProperty("result", "true");
                out.add("categories", categories);
                break;
            }
            case "OemSetUserDetails": {
                if (user == null || !user.registered) {
                    break;
                }
                for (int i = 0; i < DETAILS.length; i += 2) {
                    if (isBlank(q.get(DETAILS[i]))) {
                        return out;
                    }
                }
                for (int i = 0; i < DETAILS.length; i += 2) {
                    user.details.put(DETAILS[i + 1], q.get(DETAILS[i]));
                }
                out.addProperty("result", "true");
                break;
            }
            case "OemBucketUserShare": {
                if (user == null || !user.registered) {
                    break;
                }
                user.shares++;
                out.addProperty("result", "true");
                out.addProperty("shares", user.shares);
                break;
            }
            default:
                return null;
        }
        return out;
    }
}
