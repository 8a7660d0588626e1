// Loopback stand-in for the dialog service's RTC auth endpoint. Lives in stubs/ for local runs
// only; it is not part of the SDK.
package loopback;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

/**
 * Answers POSTs on any path the way the RTC auth endpoint does:
 * wrong or missing "Authorization: Bearer &lt;key&gt;" gives 401 {request_id, error_code:401, error_message};
 * a body that is not JSON or lacks input.app_id gives 400 {request_id, success:false, status_code:400};
 * otherwise 200 {request_id, output:{app_id, channel, nonce, gslb, timestamp, token, user_id_client,
 * user_id_voicechat}} with fresh values per request. Other methods get 405.
 */
public final class RtcAuthServer extends LoopbackServer {

    private static final long DAY_SECONDS = 24L * 60 * 60;

    private final String apiKey;
    private volatile String lastRequest;        // raw JSON text of the last POST body that parsed, or null

    /** @param apiKey the only key accepted as "Bearer &lt;apiKey&gt;" */
    public RtcAuthServer(String apiKey) {
        super("loopback-rtc-auth");
        this.apiKey = apiKey;
    }

    /** Parsed body of the most recent POST (a fresh copy), or null if none yet or it was not JSON. */
    public JSONObject lastRequest() {
        String s = lastRequest;
        if (s == null) {
            return null;
        }
        try {
            return new JSONObject(s);
        } catch (JSONException e) {
            return null;
        }
    }

    @Override
    protected void handle(HttpExchange ex) throws IOException {
        try {
            if (!"POST".equalsIgnoreCase(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Allow", "POST");
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] raw;
            try (InputStream in = ex.getRequestBody()) {
                raw = in.readAllBytes();
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            JSONObject body = null;
            try {
                body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
            } catch (JSONException ignored) {
                // not JSON: answered with 400 below, after the key check
            }
            lastRequest = body == null ? null : body.toString();

            String requestId = UUID.randomUUID().toString();
            JSONObject answer = new JSONObject();
            answer.put("request_id", requestId);

            if (auth == null || !auth.equals("Bearer " + apiKey)) {
                answer.put("error_code", 401);
                answer.put("error_message", "Invalid API key");
                send(ex, 401, answer);
                return;
            }
            JSONObject input = body == null ? null : body.optJSONObject("input");
            String appId = input == null ? "" : input.optString("app_id", "");
            if (appId.isEmpty()) {
                answer.put("success", false);
                answer.put("status_code", 400);
                send(ex, 400, answer);
                return;
            }

            String channel = fresh();
            String nonce = fresh();
            String userIdClient = fresh();
            String userIdAgent = fresh();
            long timestamp = System.currentTimeMillis() / 1000 + DAY_SECONDS;
            JSONObject output = new JSONObject();
            output.put("app_id", appId);
            output.put("channel", channel);
            output.put("nonce", nonce);
            output.put("gslb", url() + "/gslb");
            output.put("timestamp", timestamp);
            output.put("token", sha256Hex(appId + channel + userIdClient + nonce + timestamp));
            output.put("user_id_client", userIdClient);
            output.put("user_id_voicechat", userIdAgent);
            answer.put("output", output);
            send(ex, 200, answer);
        } catch (JSONException e) {
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static String fresh() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void send(HttpExchange ex, int status, JSONObject json) throws IOException {
        byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String sha256Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder(d.length * 2);
            for (byte b : d) {
                sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
