// Replaces the backend's "info" module: the news items sent to the owner of an outlet.
package server;

import com.gentatekno.myutils.StringFunc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/** Records in table "info": info_id (orders them), info_uxid, info_title, info_text (URL-encoded), info_image, info_timestamp. */
class Info implements StubServer.Module {
    static final int PAGE = 20;

    @Override
    public Object call(String action, Req r) throws Exception {
        String otl = r.otl(r.account()).getString("otl_uxid");
        List<JSONObject> infos = infos(r.db, otl);
        int lastId = r.num("last_id") == null ? 0 : r.num("last_id").intValue();
        int lastCount = r.num("last_count") == null ? 0 : r.num("last_count").intValue();
        return switch (action) {
            case "info_list" -> page(infos, i -> lastId <= 0 || i.optInt("info_id") < lastId, 0);
            case "info_refresh" -> page(infos, i -> i.optInt("info_id") > lastId, 0);
            case "info_search" -> {
                String q = StringFunc.decodeString(r.p("search")).trim().toLowerCase();
                yield page(infos, i -> (i.optString("info_title") + " " + StringFunc.decodeString(i.optString("info_text")))
                        .toLowerCase().contains(q), lastCount);
            }
            case "info_view" -> {
                JSONObject info = null;
                for (JSONObject i : infos) if (i.optString("info_uxid").equals(r.p("info_uxid"))) info = i;
                yield info == null ? Req.fail("Info tidak ditemukan") : new JSONObject().put("status", "OK").put("info", info);
            }
            default -> null;
        };
    }

    /** The outlet's infos, newest first; an outlet without any gets the welcome infos. */
    private static List<JSONObject> infos(Store db, String otl) throws JSONException {
        if (db.where("info", "otl_uxid", otl).isEmpty()) {
            add(db, otl, "Selamat datang di Peldetor", "Terima kasih telah memakai aplikasi Peldetor Owner. Kelola produk, "
                    + "transaksi dan laporan toko Anda dari menu di samping. #panduan");
            add(db, otl, "Pembayaran layanan", "Layanan dibayar dari saldo akun. Silahkan Top Up Saldo Akun melalui menu Home. #layanan");
        }
        List<JSONObject> list = new ArrayList<>(db.where("info", "otl_uxid", otl));
        list.sort(Comparator.comparingInt((JSONObject i) -> i.optInt("info_id")).reversed());
        return list;
    }

    private static void add(Store db, String otl, String title, String text) throws JSONException {
        int id = 0;
        for (JSONObject i : db.all("info")) id = Math.max(id, i.optInt("info_id"));
        db.add("info", new JSONObject().put("info_id", id + 1).put("info_uxid", Store.uxid()).put("info_title", title)
                .put("info_text", StringFunc.encodeString(text)).put("info_image", "")
                .put("info_timestamp", System.currentTimeMillis() / 1000).put("otl_uxid", otl));
    }

    private static JSONObject page(List<JSONObject> infos, Predicate<JSONObject> keep, int skip) throws JSONException {
        JSONArray a = new JSONArray();
        for (JSONObject i : infos) if (keep.test(i) && skip-- <= 0 && a.length() < PAGE) a.put(i);
        return new JSONObject().put("infos", a);
    }
}
