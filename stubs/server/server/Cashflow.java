// Replaces the backend's "cashflow" module: cashboxes, the cash flows recorded in them (balance add, reduce and
// transfer, expense, income) and the money reports, every balance summed from those flows.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Table "cashflow": one record per movement with otl_uxid, cashflow_uxid, cashflow_cashbox_uxid, cashflow_timestamp
 * (unix seconds), cashflow_value (signed: above zero in, below zero out), cashflow_detail, cashflow_type and
 * cashflow_token (one save per token).
 */
class Cashflow implements StubServer.Module {
    static final int PAGE = 20;

    @Override
    public Object call(String action, Req r) throws Exception {
        return switch (action) {
            case "cashbox_list" -> cashboxList(r, "");
            case "cashbox_search" -> cashboxList(r, r.p("search").trim());
            case "cashbox_save" -> cashboxSave(r, null);
            case "cashbox_update" -> cashboxSave(r, r.p("cashbox_uxid"));
            case "cashbox_delete" -> cashboxDelete(r);
            case "balance_add_save" -> save(r, "balance_add", 1, "Penambahan saldo berhasil disimpan");
            case "balance_reduce_save" -> save(r, "balance_reduce", -1, "Pengurangan saldo berhasil disimpan");
            case "balance_transfer_save" -> save(r, "transfer", -1, "Pemindahan saldo berhasil disimpan");
            case "expense_save" -> save(r, "expense", -1, "Pengeluaran berhasil disimpan");
            case "income_save" -> save(r, "income", 1, "Pemasukan berhasil disimpan");
            case "cashflow_list_day" -> list(r, period(r, 3));
            case "cashflow_list_month" -> list(r, period(r, 2));
            case "balance_list_day" -> balance(r, period(r, 3));
            case "balance_list_month" -> balance(r, period(r, 2));
            case "balance_list_year" -> balance(r, period(r, 1));
            case "balance_list_total" -> balance(r, "");
            default -> null;
        };
    }

    /** Records one movement of a cashbox; other modules (sales, purchases) may record theirs the same way. */
    static JSONObject add(Store db, String otl, String cashbox, long timestamp, double value, String detail, String type,
                          String token) throws JSONException {
        return db.add("cashflow", new JSONObject().put("cashflow_uxid", Store.uxid()).put("otl_uxid", otl)
                .put("cashflow_cashbox_uxid", cashbox).put("cashflow_timestamp", timestamp).put("cashflow_value", value)
                .put("cashflow_detail", detail).put("cashflow_type", type).put("cashflow_token", token));
    }

    /** "yyyy-MM-dd" of the record's timestamp (server time zone). */
    static String date(JSONObject cashflow) {
        return LocalDate.ofInstant(Instant.ofEpochSecond(cashflow.optLong("cashflow_timestamp")), ZoneId.systemDefault()).toString();
    }

    /** Date prefix of the period asked with day/month/year: parts = 1 "yyyy", 2 "yyyy-MM", 3 "yyyy-MM-dd". */
    private static String period(Req r, int parts) {
        String p = r.p("year").trim();
        if (parts > 1) p += "-" + two(r.p("month"));
        if (parts > 2) p += "-" + two(r.p("day"));
        return p;
    }

    private static String two(String n) {
        try {
            return String.format("%02d", Integer.parseInt(n.trim()));
        } catch (NumberFormatException e) {
            return n;
        }
    }

    private static String otl(Req r) throws JSONException {
        return r.otl(r.account()).getString("otl_uxid");
    }

    private static JSONObject cashbox(Req r, String otl, String key, String value) {
        for (JSONObject c : r.db.where("cashbox", key, value)) if (c.optString("otl_uxid").equals(otl)) return c;
        return null;
    }

    private static List<JSONObject> flows(Req r, String otl) {
        return r.db.where("cashflow", "otl_uxid", otl);
    }

    private static double balance(Req r, String otl, String cashbox) {
        double sum = 0;
        for (JSONObject f : flows(r, otl)) if (f.optString("cashflow_cashbox_uxid").equals(cashbox)) sum += f.optDouble("cashflow_value", 0);
        return sum;
    }

    private static JSONObject cashboxList(Req r, String search) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject c : r.db.where("cashbox", "otl_uxid", otl(r)))
            if (c.optString("cashbox_name").toLowerCase().contains(search.toLowerCase())) list.put(c);
        return Req.ok("").put("cashbox_list", list);
    }

    /** Adds a cashbox (uxid null) or renames one; names are upper case and unique in the outlet. */
    private static JSONObject cashboxSave(Req r, String uxid) throws JSONException {
        JSONObject o = r.otl(r.account());
        String otl = o.getString("otl_uxid"), name = r.p("cashbox_name").trim().toUpperCase();
        JSONObject box = uxid == null ? null : cashbox(r, otl, "cashbox_uxid", uxid), same = cashbox(r, otl, "cashbox_name", name);
        if (uxid != null && box == null) return Req.fail("Cashbox tidak ditemukan");
        if (name.isEmpty()) return Req.fail("Nama cashbox tidak boleh kosong");
        if (same != null && same != box) return Req.fail("Cashbox " + name + " sudah ada");
        if (box == null) {
            box = r.db.add("cashbox", new JSONObject().put("cashbox_uxid", Store.uxid()).put("otl_uxid", otl));
        } else if (box.getString("cashbox_name").equals(o.optString("cashbox_default"))) {
            o.put("cashbox_default", name);
        }
        box.put("cashbox_name", name);
        return Req.ok(uxid == null ? "Cashbox " + name + " berhasil ditambahkan" : "Cashbox " + name + " berhasil diubah")
                .put("cashbox", box);
    }

    /** Deletes a cashbox with all its cash flows; the outlet's default cashbox stays. */
    private static JSONObject cashboxDelete(Req r) throws JSONException {
        JSONObject o = r.otl(r.account());
        JSONObject box = cashbox(r, o.getString("otl_uxid"), "cashbox_uxid", r.p("cashbox_uxid"));
        if (box == null) return Req.fail("Cashbox tidak ditemukan");
        if (box.getString("cashbox_name").equals(o.optString("cashbox_default"))) return Req.fail("Cashbox default tidak dapat dihapus");
        r.db.all("cashbox").remove(box);
        r.db.all("cashflow").removeIf(f -> f.optString("cashflow_cashbox_uxid").equals(box.optString("cashbox_uxid")));
        return Req.ok("Cashbox " + box.getString("cashbox_name") + " berhasil dihapus");
    }

    /**
     * Saves a movement of cashflow_value (sign gives the direction) into cashflow_cashbox_name on cashflow_date; a
     * transfer also puts it into cashflow_cashbox_name_to. A token already saved is answered OK without a second save.
     */
    private static JSONObject save(Req r, String type, int sign, String message) throws JSONException {
        String otl = otl(r), token = r.p("cashflow_token"), detail = r.p("cashflow_detail").trim();
        if (!token.isEmpty() && !r.db.where("cashflow", "cashflow_token", token).isEmpty()) return Req.ok(message);
        Double value = r.num("cashflow_value");
        JSONObject box = cashbox(r, otl, "cashbox_name", r.p("cashflow_cashbox_name")),
                to = type.equals("transfer") ? cashbox(r, otl, "cashbox_name", r.p("cashflow_cashbox_name_to")) : null;
        long timestamp;
        try {
            timestamp = LocalDate.parse(r.p("cashflow_date")).atTime(LocalTime.now()).atZone(ZoneId.systemDefault()).toEpochSecond();
        } catch (DateTimeParseException e) {
            return Req.fail("Tanggal tidak valid");
        }
        if (value == null || value <= 0) return Req.fail("Nilai harus lebih dari 0");
        if (box == null || type.equals("transfer") && to == null) return Req.fail("Cashbox tidak ditemukan");
        if (box == to) return Req.fail("Cashbox asal dan tujuan harus berbeda");
        if (detail.isEmpty()) return Req.fail("Keterangan tidak boleh kosong");
        String uxid = box.getString("cashbox_uxid");
        if ((type.equals("transfer") || type.equals("balance_reduce")) && balance(r, otl, uxid) < value)
            return Req.fail("Saldo " + box.getString("cashbox_name") + " tidak mencukupi");
        add(r.db, otl, uxid, timestamp, sign * value, detail, type, token);
        if (to != null) add(r.db, otl, to.getString("cashbox_uxid"), timestamp, value, detail, type, token);
        return Req.ok(message);
    }

    /**
     * The flows of the period (newest first, paged from last_count), optionally of cashbox_name and of cashflow_type,
     * with the money in and out of all of them.
     */
    private static JSONObject list(Req r, String period) throws JSONException {
        String otl = otl(r), type = r.p("cashflow_type");
        JSONObject box = r.p("cashbox_name").isEmpty() ? null : cashbox(r, otl, "cashbox_name", r.p("cashbox_name"));
        List<JSONObject> found = new ArrayList<>();
        double in = 0, out = 0;
        for (JSONObject f : flows(r, otl)) {
            if (!date(f).startsWith(period) || !type.isEmpty() && !f.optString("cashflow_type").equals(type)) continue;
            if (!r.p("cashbox_name").isEmpty() && (box == null || !f.optString("cashflow_cashbox_uxid").equals(box.optString("cashbox_uxid")))) continue;
            double v = f.optDouble("cashflow_value", 0);
            if (v > 0) in += v;
            else out -= v;
            found.add(f);
        }
        found.sort(Comparator.comparingLong((JSONObject f) -> f.optLong("cashflow_timestamp")).reversed());
        JSONArray list = new JSONArray();
        Double from = r.num("last_count");
        for (int i = from == null ? 0 : Math.max(0, from.intValue()); i < found.size() && list.length() < PAGE; i++) {
            JSONObject f = new JSONObject(found.get(i).toString()).put("cashflow_date", date(found.get(i)));
            JSONObject c = cashbox(r, otl, "cashbox_uxid", f.optString("cashflow_cashbox_uxid"));
            list.put(f.put("cashflow_cashbox_name", c == null ? "" : c.optString("cashbox_name")));
        }
        return Req.ok("").put("cashflow_list", list).put("cashflow_in", in).put("cashflow_out", out);
    }

    /** Per cashbox: balance before the period, money in and out in it, balance after it; and the outlet's total. */
    private static JSONObject balance(Req r, String period) throws JSONException {
        String otl = otl(r);
        JSONArray list = new JSONArray();
        double total = 0;
        for (JSONObject c : r.db.where("cashbox", "otl_uxid", otl)) {
            double start = 0, in = 0, out = 0;
            for (JSONObject f : flows(r, otl)) {
                if (!f.optString("cashflow_cashbox_uxid").equals(c.optString("cashbox_uxid"))) continue;
                String d = date(f);
                double v = f.optDouble("cashflow_value", 0);
                if (d.startsWith(period)) {
                    if (v > 0) in += v;
                    else out -= v;
                } else if (d.compareTo(period) < 0) start += v;
            }
            total += start + in - out;
            list.put(new JSONObject(c.toString()).put("cashbox_balance_start", start).put("cashbox_in", in)
                    .put("cashbox_out", out).put("cashbox_balance", start + in - out));
        }
        return Req.ok("").put("balance_list", list).put("balance_total", total);
    }
}
