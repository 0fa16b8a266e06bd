// Part of the replacement for the app's own server (see BucketServer): sign-up. OemSendVerify
// "sends" the verification code by printing it to the server's log, standing in for an SMS gateway.
package bucketserver;

import static bucketserver.BucketServer.isBlank;
import static bucketserver.BucketServer.parseInt;
import static bucketserver.BucketServer.refusal;

import bucketserver.BucketServer.User;

import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;

public class SignUpEndpoints implements Endpoints {

    private final SecureRandom random = new SecureRandom();

    @Override
    public Object answer(String name, Map<String, String> q, BucketServer server) {
        Map<String, User> users = server.users;
        JsonObject out = refusal();
        String mobile = q.get("mobile");
        switch (name) {
            case "BucketPing":
                return "present";
            case "OemSendVerify": {
                // A request cut short (for example at an unencoded space) lacks productid and is
                // refused rather than taken for a shorter number.
                if (isBlank(mobile) || isBlank(q.get("productid"))) {
                    out.addProperty("sms_result", "false");
                    break;
                }
                User user = users.computeIfAbsent(mobile, m -> new User());
                user.mobile = mobile;
                user.code = String.format("%04d", random.nextInt(10000));
                System.out.println("BucketServer: SMS to " + mobile + ": your verification code is " + user.code);
                out.addProperty("result", "true");
                out.addProperty("sms_result", "true");
                break;
            }
            case "OemCheckVerificationCode": {
                User user = isBlank(mobile) ? null : users.get(mobile);
                if (user == null || user.code == null || !user.code.equals(q.get("code"))) {
                    break;
                }
                user.session = UUID.randomUUID().toString().replace("-", "");
                out.addProperty("result", "true");
                out.addProperty("session", user.session);
                out.addProperty("existing_user", String.valueOf(user.registered));
                if (user.registered) {
                    out.addProperty("user_id", user.userId);
                }
                break;
            }
            case "OemRegister": {
                User user = isBlank(mobile) ? null : users.get(mobile);
                if (user == null || user.session == null || !user.session.equals(q.get("uniqueidentifier"))
                        || !user.code.equals(q.get("verificationcode")) || isBlank(q.get("givenname")) || isBlank(q.get("email"))) {
                    break;
                }
                if (user.registered) {
                    out.addProperty("already_registered", "true");
                    break;
                }
                user.registeredAt = System.currentTimeMillis();
                user.userId = String.valueOf(1000 + users.values().stream().filter(u -> u.registered).count());
                user.registered = true;
                user.details.put("given_name", q.get("givenname"));
                user.details.put("email", q.get("email"));
                user.details.put("region", q.get("city"));
                user.details.put("gender", q.get("gender"));
                user.details.put("birth", q.get("dob"));
                for (String choice : new String[] {"student", "alcohol", "car", "house"}) {
                    user.details.put(choice, q.get(choice));
                }
                out.addProperty("result", "true");
                out.addProperty("user_id", user.userId);
                break;
            }
            case "OemSetUserInterests": {
                User user = server.session(q);
                if (user == null || isBlank(q.get("categories"))) {
                    break;
                }
                user.categories = q.get("categories");
                out.addProperty("result", "true");
                break;
            }
            case "OemGetUserDetails": {
                User user = server.session(q);
                if (user == null || !user.registered) {
                    break;
                }
                for (Map.Entry<String, String> detail : user.details.entrySet()) {
                    if (detail.getKey().equals("region")) {
                        out.addProperty("region", parseInt(detail.getValue()));
                    } else {
                        out.addProperty(detail.getKey(), detail.getValue());
                    }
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
