// Part of the replacement for the app's own server (see BucketServer): the lock screen's swipes, schedule and video ads.
// The reports are added up per user in User.counts; the schedule comes from data/schedule.json.
package bucketserver;

import static bucketserver.BucketServer.isBlank;
import static bucketserver.BucketServer.refusal;

import bucketserver.BucketServer.User;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class LockScreenEndpoints implements Endpoints {

    @Override
    public Object answer(String name, Map<String, String> q, BucketServer server) throws IOException {
        switch (name) {
            case "OemUserSwipe":
                return userSwipe(server.session(q), q);
            case "OemGetScheduleExtra":
                return schedule(server.session(q), server);
            case "UserVideoSwipe":
            case "VideoCompletionTracker": {
                // Both carry the ad id; each is counted per ad.
                User user = server.session(q);
                JsonObject out = refusal();
                if (user != null && !isBlank(q.get("adId"))) {
                    add(user, (name.equals("UserVideoSwipe") ? "video_swipes:" : "video_completions:") + q.get("adId"), 1);
                    out.addProperty("result", "true");
                }
                return out;
            }
            default:
                return null;
        }
    }

    /** jsondata: {"clicks","impressions","screen_on_impressions","entries":[{type_id,feed_type_id,feed_id,views,clicks}]}. */
    private JsonObject userSwipe(User user, Map<String, String> q) {
        JsonObject out = refusal();
        JsonObject swipe;
        try {
            swipe = JsonParser.parseString(q.get("jsondata")).getAsJsonObject();
        } catch (RuntimeException e) {
            swipe = null;
        }
        if (user == null || swipe == null) {
            return out;
        }
        for (String counter : new String[] {"impressions", "clicks", "screen_on_impressions"}) {
            add(user, counter, swipe.has(counter) ? swipe.get(counter).getAsInt() : 0);
        }
        if (swipe.has("entries")) {
            for (JsonElement element : swipe.getAsJsonArray("entries")) {
                JsonObject entry = element.getAsJsonObject();
                String key = entry.get("type_id").getAsInt() + ":" + entry.get("feed_type_id").getAsInt() + ":" + entry.get("feed_id").getAsString();
                add(user, "views:" + key, entry.get("views").getAsInt());
                add(user, "clicks:" + key, entry.get("clicks").getAsInt());
            }
        }
        if (!isBlank(q.get("adid")) && !isBlank(q.get("videoPosition"))) {
            user.counts.put("video_position:" + q.get("adid"), BucketServer.parseInt(q.get("videoPosition")));
        }
        out.addProperty("type", "UserSwipe");
        out.addProperty("result", "true");
        return out;
    }

    /**
     * The ad of the current half-hour slot (New Zealand time, 0-47): the first ad in the list that is not
     * withdrawn, whose "slots" [first, last] hold the slot and whose "interest" (if any) is one of the
     * user's interest categories. Withdrawn ads' files go out as "del" commands. The wallpaper files and colours
     * are copied from "wallpapers", the popups' minimum check interval from popups.json.
     */
    private JsonObject schedule(User user, BucketServer server) throws IOException {
        if (user == null) {
            return refusal();
        }
        JsonObject data = server.readJson("schedule.json").getAsJsonObject();
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Pacific/Auckland"));
        int slot = now.getHour() * 2 + (now.getMinute() >= 30 ? 1 : 0);
        List<String> interests = Arrays.asList(user.categories.split(","));
        JsonObject out = data.getAsJsonObject("wallpapers").deepCopy();
        JsonArray commands = new JsonArray();
        JsonObject chosen = null;
        for (JsonElement element : data.getAsJsonArray("ads")) {
            JsonObject ad = element.getAsJsonObject();
            JsonArray slots = ad.getAsJsonArray("slots");
            if (ad.has("withdrawn") && ad.get("withdrawn").getAsBoolean()) {
                JsonObject command = new JsonObject();
                command.addProperty("command", "del");
                command.addProperty("instruction", ad.get("file").getAsString());
                commands.add(command);
            } else if (chosen == null && slots.get(0).getAsInt() <= slot && slot <= slots.get(1).getAsInt()
                    && (!ad.has("interest") || interests.contains(ad.get("interest").getAsString()))) {
                chosen = ad;
            }
        }
        if (chosen != null) {
            out.addProperty("ad_id", chosen.get("id").getAsInt());
            for (String field : new String[] {"file", "url", "videourl", "time_colour", "expiry_date", "category_id"}) {
                if (chosen.has(field)) {
                    out.add(field, chosen.get(field));
                }
            }
        }
        // The popups' minimum check interval, which RequestPopupAd honours (PopupEndpoints).
        out.add("ad_server_entry_min_check_time_secs", server.readJson("popups.json").getAsJsonObject().get("ad_server_entry_min_check_time_secs"));
        out.addProperty("type", "GetSchedule");
        out.addProperty("result", "true");
        out.addProperty("current_time_slot", String.valueOf(slot));
        out.addProperty("is_lead_gen", "false");
        out.addProperty("has_extra_commands", String.valueOf(commands.size() > 0));
        out.add("extra_commands", commands);
        add(user, "schedules", 1);
        return out;
    }

    private static void add(User user, String counter, int amount) {
        user.counts.merge(counter, amount, Integer::sum);
    }
}
