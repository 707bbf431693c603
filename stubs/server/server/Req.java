// Replaces the backend's request handling: one owner_api_v2 call as android-async-http sends it.
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parameters (query, form-encoded or multipart), uploaded files and session of one call, and the answer helpers. */
public class Req {
    public record Upload(String name, byte[] data) {}

    /** Thrown by account() when the call has no live session; the server answers it as a refusal. */
    static class Refused extends RuntimeException {}

    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\""), FILE = Pattern.compile("filename=\"([^\"]*)\"");

    public final Store db;
    /** http://127.0.0.1:PORT/ */
    public final String base;
    public final Map<String, String> params = new HashMap<>();
    public final Map<String, Upload> files = new HashMap<>();
    String session, newSession;

    Req(Store db, String base) {
        this.db = db;
        this.base = base;
    }

    /** The parameter's value, "" when absent. */
    public String p(String key) {
        return params.getOrDefault(key, "");
    }

    public boolean has(String key) {
        return params.containsKey(key);
    }

    /** The parameter as a number, null when absent or not a number. */
    public Double num(String key) {
        try {
            return Double.valueOf(p(key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** The logged-in owner record; refuses the call when there is none. */
    public JSONObject account() {
        String owner = session == null ? null : db.sessions.get(session);
        JSONObject acc = owner == null ? null : db.find("owner", "owner_uxid", owner);
        if (acc == null) throw new Refused();
        return acc;
    }

    /** The owner's current outlet. */
    public JSONObject otl(JSONObject acc) {
        return db.find("otl", "otl_uxid", acc.optString("otl_uxid"));
    }

    void login(JSONObject acc) throws JSONException {
        newSession = Store.uxid();
        db.sessions.put(newSession, acc.getString("owner_uxid"));
    }

    void logout() {
        if (session != null) db.sessions.remove(session);
    }

    public static JSONObject ok(String message) throws JSONException {
        return new JSONObject().put("status", "OK").put("message", message);
    }

    public static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("status", "ERROR").put("message", message);
    }

    void form(String text) {
        if (text == null || text.isEmpty()) return;
        for (String kv : text.split("&")) {
            int eq = kv.indexOf('=');
            params.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    void multipart(byte[] body, String boundary) {
        byte[] b = new byte[body.length + 2], delim = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        b[0] = '\r';
        b[1] = '\n';
        System.arraycopy(body, 0, b, 2, body.length);
        int at = find(b, delim, 0);
        while (at >= 0 && at + delim.length + 1 < b.length && b[at + delim.length] != '-') {
            int head = at + delim.length, data = find(b, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head) + 4;
            int end = data < 4 ? -1 : find(b, delim, data);
            if (end < 0) return;
            String h = new String(b, head, data - head, StandardCharsets.UTF_8);
            Matcher n = NAME.matcher(h), f = FILE.matcher(h);
            byte[] v = Arrays.copyOfRange(b, data, end);
            if (n.find()) {
                if (f.find()) files.put(n.group(1), new Upload(f.group(1), v));
                else params.put(n.group(1), new String(v, StandardCharsets.UTF_8));
            }
            at = end;
        }
    }

    private static int find(byte[] b, byte[] p, int from) {
        outer:
        for (int i = from; i <= b.length - p.length; i++) {
            for (int j = 0; j < p.length; j++) if (b[i + j] != p[j]) continue outer;
            return i;
        }
        return -1;
    }
}
