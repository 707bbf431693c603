// Replaces the backend's "otl" module: the owner's outlets, database backups and restores, and data resets.
package server;

import com.gentatekno.myutils.Dfin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

class Otl implements StubServer.Module {
    /** Rows per page; the app asks for the next page with last_count = rows it already shows. */
    static final int PAGE = 20;
    /** Tables that are no outlet data: the accounts, the outlets themselves and the backups. */
    static final Set<String> NOT_DATA = Set.of("owner", "otl", "backup");

    @Override
    public Object call(String action, Req r) throws Exception {
        return switch (action) {
            case "otl_list", "otl_search" -> list(r);
            case "otl_add" -> save(r, null);
            case "otl_update" -> {
                JSONObject acc = r.account(), otl = r.db.find("otl", "otl_uxid", r.p("otl_uxid"));
                yield otl == null || !otl.getString("owner_uxid").equals(acc.getString("owner_uxid"))
                        ? Req.fail("Outlet tidak ditemukan") : save(r, otl);
            }
            case "otl_backup" -> backup(r);
            case "otl_backup_list", "otl_backup_search" -> backups(r);
            case "otl_backup_delete" -> backupDelete(r);
            case "otl_restore" -> restore(r);
            case "otl_app_reset_data" -> resetData(r);
            case "otl_app_reset_product" -> resetProduct(r);
            case "otl_app_reset_stock" -> resetStock(r);
            default -> null;
        };
    }

    /** The records matching the search (case-insensitive, in any of the keys), from last_count on, one page. */
    static JSONArray page(Req r, List<JSONObject> records, String... keys) {
        String search = r.p("search").trim().toLowerCase();
        int skip = r.num("last_count") == null ? 0 : r.num("last_count").intValue();
        JSONArray out = new JSONArray();
        for (JSONObject o : records) {
            boolean hit = search.isEmpty();
            for (String k : keys) hit |= o.optString(k).toLowerCase().contains(search);
            if (hit && skip-- <= 0 && out.length() < PAGE) out.put(o);
        }
        return out;
    }

    /** The outlet as the app's Otl model reads it. */
    private static JSONObject info(Req r, JSONObject otl) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[]{"otl_uxid", "otl_urlid", "otl_number", "otl_name", "otl_address", "otl_olshop_enable"})
            o.put(k, otl.optString(k));
        return o.put("otl_logo_url", otl.optString("otl_logo").isEmpty() ? "" : r.base + "files/logo/" + otl.getString("otl_logo"));
    }

    private static JSONObject list(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        JSONArray page = page(r, r.db.where("otl", "owner_uxid", r.account().getString("owner_uxid")),
                "otl_name", "otl_urlid", "otl_number", "otl_address");
        for (int i = 0; i < page.length(); i++) out.put(info(r, page.getJSONObject(i)));
        return new JSONObject().put("otl_list", out);
    }

    /** Adds an outlet (otl == null), with its default cashbox "KAS" as Account.addOwner makes it, or updates the owner's outlet. */
    private static JSONObject save(Req r, JSONObject otl) throws JSONException {
        JSONObject acc = r.account();
        String urlid = r.p("otl_urlid").trim().toLowerCase();
        if (urlid.isEmpty() || r.p("otl_number").trim().isEmpty() || r.p("otl_name").trim().isEmpty())
            return Req.fail("Silahkan isi form dengan lengkap");
        if (!urlid.matches("[a-z0-9]+")) return Req.fail("ID url hanya boleh huruf dan angka");
        JSONObject taken = r.db.find("otl", "otl_urlid", urlid);
        if (taken != null && taken != otl) return Req.fail("ID url " + urlid + " sudah dipakai");
        boolean add = otl == null;
        if (add) {
            otl = r.db.add("otl", new JSONObject().put("otl_uxid", Store.uxid()).put("owner_uxid", acc.get("owner_uxid"))
                    .put("otl_owner", acc.get("owner_realname")).put("otl_email", acc.get("owner_email")).put("cashbox_default", "KAS"));
            r.db.add("cashbox", new JSONObject().put("cashbox_uxid", Store.uxid()).put("cashbox_name", "KAS").put("otl_uxid", otl.get("otl_uxid")));
        }
        otl.put("otl_urlid", urlid).put("otl_number", r.p("otl_number").trim()).put("otl_name", r.p("otl_name").trim())
                .put("otl_address", r.p("otl_address").trim()).put("otl_olshop_enable", r.p("otl_olshop_enable").equals("1") ? "1" : "0");
        return Req.ok(add ? "Outlet berhasil ditambahkan" : "Outlet berhasil diubah").put("otl_info", info(r, otl));
    }

    /** Stores a snapshot of every table's records of the current outlet. */
    private static JSONObject backup(Req r) throws JSONException {
        JSONObject otl = r.otl(r.account());
        String data = r.db.snapshot(otl.getString("otl_uxid"), NOT_DATA).toString();
        String name = otl.optString("otl_urlid") + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        r.db.add("backup", new JSONObject().put("backup_id", Store.uxid()).put("otl_uxid", otl.get("otl_uxid")).put("backup_name", name)
                .put("backup_space", String.format(Locale.US, "%.1f KB", data.length() / 1024.0)).put("backup_data", data)
                .put("backup_timestamp", System.currentTimeMillis() / 1000));
        return Req.ok("Backup database berhasil: " + name);
    }

    /** The current outlet's backup, or null. */
    private static JSONObject find(Req r) {
        JSONObject b = r.db.find("backup", "backup_id", r.p("backup_id"));
        return b != null && b.optString("otl_uxid").equals(r.otl(r.account()).optString("otl_uxid")) ? b : null;
    }

    private static JSONObject backups(Req r) throws JSONException {
        List<JSONObject> newest = new ArrayList<>(r.db.where("backup", "otl_uxid", r.otl(r.account()).optString("otl_uxid")));
        Collections.reverse(newest);
        JSONArray page = page(r, newest, "backup_name"), out = new JSONArray();
        for (int i = 0; i < page.length(); i++) {
            JSONObject b = page.getJSONObject(i);
            out.put(new JSONObject().put("backup_id", b.get("backup_id")).put("backup_name", b.get("backup_name")).put("backup_space", b.get("backup_space")));
        }
        return new JSONObject().put("backup_list", out);
    }

    private static JSONObject backupDelete(Req r) throws JSONException {
        JSONObject b = find(r);
        if (b == null) return Req.fail("File backup tidak ditemukan");
        r.db.all("backup").remove(b);
        return Req.ok("Backup " + b.getString("backup_name") + " berhasil dihapus");
    }

    private static JSONObject restore(Req r) throws JSONException {
        JSONObject b = find(r);
        if (b == null) return Req.fail("File backup tidak ditemukan");
        r.db.restore(b.getString("otl_uxid"), new JSONObject(b.getString("backup_data")), NOT_DATA);
        return Req.ok("Database berhasil direstore dari " + b.getString("backup_name"));
    }

    /** The password, sent Dfin-encrypted, is the owner's. */
    private static boolean password(Req r) {
        String p;
        try {
            p = Dfin.decrypt(r.p("password"));
        } catch (Exception e) {
            p = r.p("password");
        }
        return !p.isEmpty() && p.equals(r.account().optString("owner_password"));
    }

    /** Removes the outlet's records of the table that pass the test; returns their uxids (key table_uxid). */
    private static Set<String> remove(Req r, String table, Predicate<JSONObject> test) {
        String otl = r.otl(r.account()).optString("otl_uxid");
        Set<String> gone = new HashSet<>();
        r.db.all(table).removeIf(o -> {
            boolean out = o.optString("otl_uxid").equals(otl) && test.test(o);
            if (out) gone.add(o.optString(table + "_uxid"));
            return out;
        });
        return gone;
    }

    /** Deletes the period's transactions (closed ones and/or pending ones) with every record linked to them, and its cash flows. */
    private static JSONObject resetData(Req r) throws JSONException {
        if (!password(r)) return Req.fail("Password salah");
        boolean closed = r.p("reset_transaction").equals("1"), pending = r.p("reset_pending").equals("1"), cash = r.p("reset_cashflow").equals("1");
        Double start = r.num("reset_time_start"), end = r.num("reset_time_end");
        if (start == null || end == null || start > end) return Req.fail("Periode tidak valid");
        if (!closed && !pending && !cash) return Req.fail("Pilih data yang akan direset");
        Set<String> trx = remove(r, "transaction", t -> in(t.optDouble("transaction_timestamp"), start, end)
                && (t.optString("transaction_status").equals("closed") ? closed : pending));
        int linked = 0;
        for (String table : new ArrayList<>(r.db.tables()))
            if (!NOT_DATA.contains(table)) linked += remove(r, table, o -> linkedTo(o, trx)).size();
        int flows = cash ? remove(r, "cashflow", c -> in(c.optDouble("cashflow_timestamp"), start, end)).size() : 0;
        return Req.ok("Reset periode selesai: " + trx.size() + " transaksi, " + linked + " data terkait dan " + flows + " arus kas dihapus");
    }

    private static boolean in(double time, double start, double end) {
        return time >= start && time <= end;
    }

    /** Whether the record names one of these transactions (transaction_uxid, cashflow_transaction_uxid, ...). */
    private static boolean linkedTo(JSONObject o, Set<String> trx) {
        for (Iterator<String> k = o.keys(); k.hasNext(); ) {
            String key = k.next();
            if (key.endsWith("transaction_uxid") && trx.contains(o.optString(key))) return true;
        }
        return false;
    }

    /** Deletes all the outlet's products with their stock movements, pack contents and photos (and the photos' files). */
    private static JSONObject resetProduct(Req r) throws JSONException {
        if (!password(r)) return Req.fail("Password salah");
        Set<String> products = remove(r, "product", p -> true);
        remove(r, "stock", s -> true);
        remove(r, "pack", k -> true);
        for (JSONObject photo : r.db.all("photo")) if (products.contains(photo.optString("photo_reference_uxid"))) {
            r.db.files.remove(photo.optString("photo_url").replace(r.base + "files/", ""));
            File.dropped(r.db, photo.optString("photo_url").replace(r.base + "files/", ""));
        }
        remove(r, "photo", photo -> products.contains(photo.optString("photo_reference_uxid")));
        return Req.ok("Reset produk selesai: " + products.size() + " produk dihapus");
    }

    /** Sets the stock of all the outlet's products to 0 and clears its stock history. */
    private static JSONObject resetStock(Req r) throws JSONException {
        JSONObject otl = r.otl(r.account());
        if (!password(r)) return Req.fail("Password salah");
        List<JSONObject> products = r.db.where("product", "otl_uxid", otl.getString("otl_uxid"));
        for (JSONObject p : products) p.put("product_stock", 0);
        remove(r, "stock", s -> true);
        return Req.ok("Reset stok selesai: stok " + products.size() + " produk menjadi 0");
    }
}
