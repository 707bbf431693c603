// Replaces the backend's database: every record is an org.json object keyed like the app's models (otl_uxid, ...).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * In-memory tables of records. Tables so far: "owner" (accounts), "otl" (outlets, with their settings and owner_uxid),
 * "cashbox" (with otl_uxid), "password_lost"; "topup" records with owner_uxid feed account_detail's topup_info;
 * "backup" (an outlet's snapshot, see Otl); "photo" (uploaded images, see Photo).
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

    public Set<String> tables() {
        return tables.keySet();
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

    /** Copies of every record with this otl_uxid, by table, from every table but the skipped ones. */
    public JSONObject snapshot(String otl, Set<String> skip) throws JSONException {
        JSONObject out = new JSONObject();
        for (Map.Entry<String, List<JSONObject>> t : tables.entrySet()) {
            if (skip.contains(t.getKey())) continue;
            JSONArray records = new JSONArray();
            for (JSONObject o : t.getValue()) if (o.optString("otl_uxid").equals(otl)) records.put(new JSONObject(o.toString()));
            if (records.length() > 0) out.put(t.getKey(), records);
        }
        return out;
    }

    /** Brings the outlet back to a snapshot: its records in every table but the skipped ones are replaced by the snapshot's. */
    public void restore(String otl, JSONObject snapshot, Set<String> skip) throws JSONException {
        for (Map.Entry<String, List<JSONObject>> t : tables.entrySet())
            if (!skip.contains(t.getKey())) t.getValue().removeIf(o -> o.optString("otl_uxid").equals(otl));
        for (Iterator<String> it = snapshot.keys(); it.hasNext(); ) {
            String table = it.next();
            JSONArray records = snapshot.getJSONArray(table);
            for (int i = 0; i < records.length(); i++) all(table).add(new JSONObject(records.getJSONObject(i).toString()));
        }
    }

    public static String uxid() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
