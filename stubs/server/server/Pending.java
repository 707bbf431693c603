// Replaces the backend's "pending" module: general debts and receivables, the sales and purchases not yet fully paid,
// and the payments that pay them off, each moving money in or out of a cashbox (see Cashflow.add).
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Table "debt": debt_uxid, debt_type ("debt": money borrowed, "receivable": money lent), debt_contact_realname,
 * debt_detail, debt_value, debt_timestamp, debt_payment_pay/_pending/_status ("UNPAID"/"PAID"),
 * debt_payment_expired_timestamp, debt_token. Unpaid sales and purchases are "transaction" records (transaction_type
 * sell/buy, transaction_status "closed") whose transaction_payment_pay is below transaction_total; they are listed in
 * the same debt_ shape. Table "payment": one record per payment (payment_parent_uxid, payment_value, payment_token).
 */
class Pending implements StubServer.Module {
    static final int PAGE = 20;
    static final long DAY = 86400;

    @Override
    public Object call(String action, Req r) throws Exception {
        return switch (action) {
            case "debt_save" -> save(r, "debt");
            case "receivable_save" -> save(r, "receivable");
            case "debt_list" -> list(r, debts(r, "debt"));
            case "receivable_list" -> list(r, debts(r, "receivable"));
            case "sales_pending_list" -> list(r, unpaid(r, "sell"));
            case "purchase_pending_list" -> list(r, unpaid(r, "buy"));
            case "debt_payment_save" -> pay(r);
            default -> null;
        };
    }

    private static String otl(Req r) throws JSONException {
        return r.otl(r.account()).getString("otl_uxid");
    }

    private static JSONObject find(Req r, String otl, String table, String key, String value) {
        for (JSONObject o : r.db.where(table, key, value)) if (o.optString("otl_uxid").equals(otl)) return o;
        return null;
    }

    /** The day sent as yyyy-MM-dd at the current time of day, in unix seconds. */
    private static long time(String date) {
        return LocalDate.parse(date).atTime(LocalTime.now()).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    private static String what(String kind) {
        return switch (kind) {
            case "debt" -> "hutang";
            case "receivable" -> "piutang";
            case "sell" -> "penjualan";
            default -> "pembelian";
        };
    }

    /** A debt brings money into the cashbox, a receivable takes it out; due after debt_limit_day or the outlet's limit. */
    private static JSONObject save(Req r, String type) throws JSONException {
        String otl = otl(r), token = r.p("debt_token"), name = r.p("debt_contact_realname").trim(), detail = r.p("debt_detail").trim();
        String message = (type.equals("debt") ? "Hutang" : "Piutang") + " berhasil disimpan";
        if (!token.isEmpty() && find(r, otl, "debt", "debt_token", token) != null) return Req.ok(message);
        Double value = r.num("debt_value"), days = r.num("debt_limit_day");
        JSONObject box = find(r, otl, "cashbox", "cashbox_name", r.p("debt_cashbox_name"));
        long timestamp;
        try {
            timestamp = time(r.p("debt_date"));
        } catch (DateTimeParseException e) {
            return Req.fail("Tanggal tidak valid");
        }
        if (value == null || value <= 0) return Req.fail("Nilai harus lebih dari 0");
        if (box == null) return Req.fail("Cashbox tidak ditemukan");
        if (name.isEmpty() || detail.isEmpty()) return Req.fail("Nama dan keterangan tidak boleh kosong");
        long limit = days != null && days > 0 ? days.longValue() : r.otl(r.account()).optLong("transaction_limit_day", 30);
        r.db.add("debt", new JSONObject().put("debt_uxid", Store.uxid()).put("otl_uxid", otl).put("debt_type", type)
                .put("debt_token", token).put("debt_contact_realname", name).put("debt_detail", detail).put("debt_value", value)
                .put("debt_timestamp", timestamp).put("debt_payment_pay", 0).put("debt_payment_pending", value)
                .put("debt_payment_status", "UNPAID").put("debt_payment_expired_timestamp", timestamp + limit * DAY));
        Cashflow.add(r.db, otl, box.getString("cashbox_uxid"), timestamp, type.equals("debt") ? value : -value,
                what(type) + " " + name + ": " + detail, type, token);
        return Req.ok(message);
    }

    private static List<JSONObject> debts(Req r, String type) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject d : r.db.where("debt", "otl_uxid", otl(r))) if (d.optString("debt_type").equals(type)) found.add(d);
        return found;
    }

    private static double paid(JSONObject trx) {
        return trx.optDouble("transaction_payment_pay", 0);
    }

    private static List<JSONObject> unpaid(Req r, String type) throws JSONException {
        JSONObject o = r.otl(r.account());
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : r.db.where("transaction", "otl_uxid", o.getString("otl_uxid")))
            if (t.optString("transaction_type").equals(type) && t.optString("transaction_status").equals("closed")
                    && t.optDouble("transaction_total", 0) - paid(t) > 0.005) found.add(asDebt(t, o.optLong("transaction_limit_day", 30)));
        return found;
    }

    /** A sale (its customer) or purchase (its supplier) as a debt_ row: its number, total, paid and still pending. */
    private static JSONObject asDebt(JSONObject t, long limitDay) throws JSONException {
        double total = t.optDouble("transaction_total", 0), pending = total - paid(t);
        long timestamp = t.optLong("transaction_timestamp");
        return new JSONObject().put("debt_uxid", t.optString("transaction_uxid")).put("debt_contact_realname",
                        t.optString(t.optString("transaction_type").equals("sell") ? "transaction_customer_realname" : "transaction_supplier_realname"))
                .put("debt_detail", t.optString("transaction_number")).put("debt_value", total).put("debt_timestamp", timestamp)
                .put("debt_payment_pay", paid(t)).put("debt_payment_pending", pending).put("debt_payment_status", pending > 0.005 ? "UNPAID" : "PAID")
                .put("debt_payment_expired_timestamp", t.optLong("transaction_payment_expired_timestamp", timestamp + limitDay * DAY));
    }

    /** Newest first, PAGE rows from last_count on. */
    private static JSONObject list(Req r, List<JSONObject> found) throws JSONException {
        found.sort(Comparator.comparingLong((JSONObject d) -> d.optLong("debt_timestamp")).reversed());
        JSONArray list = new JSONArray();
        Double from = r.num("last_count");
        for (int i = from == null ? 0 : Math.max(0, from.intValue()); i < found.size() && list.length() < PAGE; i++) list.put(found.get(i));
        return Req.ok("").put("debt_list", list);
    }

    /**
     * Pays payment_value of the debt, receivable, sale or purchase payment_parent_uxid out of (debt, purchase) or into
     * (receivable, sale) the cashbox payment_cashbox_name; never more than is pending. A token already paid is
     * answered OK without paying twice.
     */
    private static JSONObject pay(Req r) throws JSONException {
        String otl = otl(r), token = r.p("payment_token"), parent = r.p("payment_parent_uxid");
        if (!token.isEmpty() && find(r, otl, "payment", "payment_token", token) != null) return Req.ok("Pembayaran berhasil disimpan");
        JSONObject debt = find(r, otl, "debt", "debt_uxid", parent), trx = debt != null ? null : find(r, otl, "transaction", "transaction_uxid", parent);
        String kind = debt != null ? debt.getString("debt_type") : trx == null ? "" : trx.optString("transaction_type");
        if (debt == null && (trx == null || !kind.equals("sell") && !kind.equals("buy"))) return Req.fail("Data tidak ditemukan");
        Double value = r.num("payment_value");
        JSONObject box = find(r, otl, "cashbox", "cashbox_name", r.p("payment_cashbox_name"));
        double pending = debt != null ? debt.optDouble("debt_payment_pending") : trx.optDouble("transaction_total", 0) - paid(trx);
        long timestamp;
        try {
            timestamp = time(r.p("payment_date"));
        } catch (DateTimeParseException e) {
            return Req.fail("Tanggal tidak valid");
        }
        if (value == null || value <= 0) return Req.fail("Nilai pembayaran harus lebih dari 0");
        if (value > pending + 0.005) return Req.fail("Nilai pembayaran tidak boleh melebihi Kekurangan Pembayaran");
        if (box == null) return Req.fail("Cashbox tidak ditemukan");
        String name;
        if (debt != null) {
            double left = pending - value;
            debt.put("debt_payment_pay", debt.optDouble("debt_payment_pay", 0) + value).put("debt_payment_pending", left)
                    .put("debt_payment_status", left > 0.005 ? "UNPAID" : "PAID");
            name = debt.optString("debt_contact_realname");
        } else {
            trx.put("transaction_payment_pay", paid(trx) + value);
            name = trx.optString("transaction_number");
        }
        r.db.add("payment", new JSONObject().put("payment_uxid", Store.uxid()).put("otl_uxid", otl).put("payment_token", token)
                .put("payment_type", kind).put("payment_parent_uxid", parent).put("payment_value", value).put("payment_timestamp", timestamp));
        boolean in = kind.equals("receivable") || kind.equals("sell");
        Cashflow.add(r.db, otl, box.getString("cashbox_uxid"), timestamp, in ? value : -value, "Pembayaran " + what(kind) + " " + name,
                kind + "_payment", token);
        return Req.ok("Pembayaran berhasil disimpan").put("debt", debt != null ? debt : asDebt(trx, r.otl(r.account()).optLong("transaction_limit_day", 30)));
    }
}
