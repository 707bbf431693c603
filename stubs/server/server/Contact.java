// Replaces the backend's contact modules ("customer", "supplier", "staf", "usr", one subclass each): per outlet,
// listed, searched, added, changed and deleted.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Table <kind> (the module name): records with <kind>_uxid, <kind>_realname, the kind's phone key, <kind>_timestamp
 * and otl_uxid. Actions <kind>_list, _search, _save, _update, _delete.
 */
class Contact implements StubServer.Module {
    static final int PAGE = 20;
    private final String kind, phone;

    Contact(String kind, String phone) {
        this.kind = kind;
        this.phone = phone;
    }

    @Override
    public Object call(String action, Req r) throws Exception {
        if (!action.startsWith(kind + "_")) return null;
        return switch (action.substring(kind.length() + 1)) {
            case "list" -> list(r, "");
            case "search" -> list(r, r.p("search").trim().toLowerCase());
            case "save" -> save(r, null);
            case "update" -> save(r, r.p(kind + "_uxid"));
            case "delete" -> delete(r);
            default -> null;
        };
    }

    private static String otl(Req r) throws JSONException {
        return r.otl(r.account()).getString("otl_uxid");
    }

    private JSONObject find(Req r, String uxid) throws JSONException {
        String otl = otl(r);
        for (JSONObject c : r.db.where(kind, kind + "_uxid", uxid)) if (c.optString("otl_uxid").equals(otl)) return c;
        return null;
    }

    /** By name, PAGE rows from last_count on; a search matches part of the name or phone, any case. */
    private JSONObject list(Req r, String search) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject c : r.db.where(kind, "otl_uxid", otl(r)))
            if ((c.optString(kind + "_realname") + "\n" + c.optString(phone)).toLowerCase().contains(search)) found.add(c);
        found.sort(Comparator.comparing((JSONObject c) -> c.optString(kind + "_realname").toLowerCase()));
        JSONArray list = new JSONArray();
        Double from = r.num("last_count");
        for (int i = from == null ? 0 : Math.max(0, from.intValue()); i < found.size() && list.length() < PAGE; i++) list.put(found.get(i));
        return Req.ok("").put(kind + "_list", list);
    }

    /** Adds a contact (uxid null) or changes one; the name is required. */
    private JSONObject save(Req r, String uxid) throws JSONException {
        String name = r.p(kind + "_realname").trim();
        JSONObject c = uxid == null ? null : find(r, uxid);
        if (uxid != null && c == null) return Req.fail("Data tidak ditemukan");
        if (name.isEmpty()) return Req.fail("Nama tidak boleh kosong");
        if (c == null) c = r.db.add(kind, new JSONObject().put(kind + "_uxid", Store.uxid()).put("otl_uxid", otl(r))
                .put(kind + "_timestamp", System.currentTimeMillis() / 1000));
        c.put(kind + "_realname", name).put(phone, r.p(phone).trim());
        return Req.ok(name + (uxid == null ? " berhasil ditambahkan" : " berhasil diubah")).put(kind, c);
    }

    private JSONObject delete(Req r) throws JSONException {
        JSONObject c = find(r, r.p(kind + "_uxid"));
        if (c == null) return Req.fail("Data tidak ditemukan");
        r.db.all(kind).remove(c);
        return Req.ok(c.optString(kind + "_realname") + " berhasil dihapus");
    }
}
