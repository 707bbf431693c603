// Replaces the backend's database: every record is an org.json object keyed like the app's models (otl_uxid, ...).
package server;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * In-memory tables of records. Tables so far: "owner" (accounts), "otl" (outlets, with their settings and owner_uxid),
 * "cashbox" (with otl_uxid), "password_lost"; "topup" records with owner_uxid feed account_detail's topup_info.
 */
public class Store {
    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    /** Session id (cookie value) to owner_uxid. */
    public final Map<String, String> sessions = new HashMap<>();
    /** Uploaded files by their path under /files/ (e.g. "logo/abc_logo.png"). */
    public final Map<String, byte[]> files = new HashMap<>();

    public List<JSONObject> all(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    public List<JSONObject> where(String table, String key, String value) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : all(table)) if (o.optString(key).equals(value)) out.add(o);
        return out;
    }

    public JSONObject find(String table, String key, String value) {
        List<JSONObject> l = where(table, key, value);
        return l.isEmpty() ? null : l.get(0);
    }

    public JSONObject add(String table, JSONObject record) {
        all(table).add(record);
        return record;
    }

    public static String uxid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
