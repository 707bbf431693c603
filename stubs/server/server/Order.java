// Replaces the backend's "order" module: the outlet's online-shop orders, placed by shop customers, then accepted,
// billed, shipped and completed by the owner, which records each one as a sale.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/*
 * The shop customer's endpoint (no login; the shop is the outlet whose otl_urlid is sent):
 *   POST /<host>/owner_api_v2/order/shop_order_place/
 *     otl_urlid, customer_realname, customer_phone, customer_email (optional), address1 .. address5 (address1 required),
 *     items = "<product uxid or code>:<amount>,<product uxid or code>:<amount>"
 *   -> status, message, order_uxid, order_number. For example:
 *   curl -d otl_urlid=ab12cd34 -d customer_realname=Budi -d customer_phone=0812 -d address1="Jl. Mawar 1" \
 *        -d items=899001:2 http://127.0.0.1:PORT/shop.example/owner_api_v2/order/shop_order_place/
 */

/**
 * Tables: "order" (the app's order_ keys, order_timestamp, order_update_timestamp, order_transaction_uxid, otl_uxid) and
 * "item" (item_uxid, item_order_uxid, item_product_uxid/_name/_unit, item_amount, item_price, item_base_price,
 * item_total). Steps: MENUNGGU (placed) -> accept -> TAGIHAN (billed: a unique code is added to the amount to
 * transfer, due in a day) -> delivery[_credit] -> DIKIRIM -> finish -> SELESAI, or complete[_credit] straight to
 * SELESAI; reject: MENUNGGU -> DITOLAK. Leaving TAGIHAN records the order as a closed sale ("transaction" and its
 * "cart" lines; the paid part into a cashbox, the rest pending as credit) and takes its goods out of stock.
 */
class Order implements StubServer.Module {
    static final int PAGE = 20;
    static final long DAY = 86400;
    static final String TOPUP = "Silahkan Top Up Saldo Akun melalui menu Home untuk pembayaran layanan";
    static final String[] EDIT = {"MENUNGGU", "TAGIHAN"};

    /** A refused call: its message is the answer. */
    static class No extends RuntimeException {
        No(String message) {
            super(message);
        }
    }

    @Override
    public Object call(String action, Req r) throws Exception {
        try {
            return switch (action) {
                case "shop_order_place" -> place(r);
                case "order_in_list", "order_in_search" -> list(r, "MENUNGGU");
                case "order_inv_list", "order_inv_search" -> list(r, "TAGIHAN");
                case "order_delivery_list", "order_delivery_search" -> list(r, "DIKIRIM");
                case "order_finish_list", "order_finish_search" -> list(r, "SELESAI");
                case "order_mutasi_list", "order_mutasi_search" -> list(r, null);
                case "order_open" -> answer(r, order(r, "MENUNGGU", "TAGIHAN", "DIKIRIM", "SELESAI", "DITOLAK"), null);
                case "order_accept" -> accept(r);
                case "order_reject" -> step(r, order(r, "MENUNGGU"), "DITOLAK", "Order telah ditolak");
                case "order_delivery" -> sell(r, order(r, "TAGIHAN"), "DIKIRIM", r.otl(r.account()).optString("cashbox_default"), -1);
                case "order_delivery_credit" -> sell(r, order(r, "TAGIHAN"), "DIKIRIM", "", 0);
                case "order_complete" -> sell(r, order(r, "TAGIHAN"), "SELESAI", r.p("cashbox_name"), -1);
                case "order_complete_credit" -> sell(r, order(r, "TAGIHAN"), "SELESAI", r.p("cashbox_name"), money(r, "cash_pay"));
                case "order_finish" -> step(r, order(r, "DIKIRIM"), "SELESAI", "Order telah selesai");
                case "order_delete" -> delete(r);
                case "order_shipping_code_update" -> change(r, order(r, "DIKIRIM").put("order_shipping_code", r.p("order_shipping_code").trim()));
                case "order_shipping_address_update" -> address(r);
                case "order_shipping_cost_update" -> change(r, order(r, EDIT).put("order_shipping_cost", money(r, "order_shipping_cost")));
                case "order_tax_update" -> change(r, order(r, EDIT).put("order_tax_percent", percent(r, "order_tax_percent")));
                case "order_discount_update" -> discount(r);
                case "item_update" -> itemUpdate(r);
                case "item_delete" -> itemDelete(r);
                default -> null;
            };
        } catch (No e) {
            return Req.fail(e.getMessage());
        }
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** The parameter as an amount of money (0 or more); refuses anything else. */
    static double money(Req r, String key) {
        Double v = r.num(key);
        if (v == null || v < 0) throw new No("Nilai tidak valid");
        return v;
    }

    static double percent(Req r, String key) {
        double v = money(r, key);
        if (v > 100) throw new No("Persentase tidak valid");
        return v;
    }

    /** The caller's order order_uxid, which must be at one of the steps. */
    static JSONObject order(Req r, String... steps) {
        JSONObject o = Product.find(r, "order", "order_uxid", r.p("order_uxid"));
        if (o == null) throw new No("Order tidak ditemukan");
        if (!List.of(steps).contains(o.optString("order_step")))
            throw new No("Order " + o.optString("order_number") + " sudah berstatus " + o.optString("order_step"));
        return o;
    }

    static List<JSONObject> items(Store db, JSONObject o) {
        return db.where("item", "item_order_uxid", o.optString("order_uxid"));
    }

    /** Sums the items into the order: discount, tax on what is left, shipping, and the amount to transfer. */
    static void total(Store db, JSONObject o) throws JSONException {
        double sub = 0, disc = o.optDouble("order_discount_value", 0);
        for (JSONObject i : items(db, o)) sub += i.optDouble("item_total", 0);
        if (o.optString("order_discount_type").equals("PERCENTAGE")) disc = Math.round(sub * disc / 100);
        disc = Math.min(sub, disc);
        double tax = Math.round((sub - disc) * o.optDouble("order_tax_percent", 0) / 100);
        double total = sub - disc + tax + o.optDouble("order_shipping_cost", 0);
        o.put("order_discount_price", disc).put("order_tax_value", tax).put("order_total", total)
                .put("order_cash_pay", total + o.optInt("order_uxcode", 0)).put("order_update_timestamp", now());
    }

    /** The order as the app reads it: still billed and unpaid past its due time means expired. */
    static JSONObject view(JSONObject o) throws JSONException {
        return o.put("order_expired_status", o.optString("order_step").equals("TAGIHAN") && !o.optString("order_payment_status").equals("PAID")
                && o.optLong("order_payment_expired") < now() ? "1" : "0");
    }

    /** The order, its items and the outlet's bank accounts (from its settings bank_name1 .. bank_owner4). */
    static JSONObject answer(Req r, JSONObject o, String message) throws JSONException {
        JSONObject a = new JSONObject().put("status", "OK"), otl = r.otl(r.account());
        if (message != null) a.put("message", message);
        JSONArray banks = new JSONArray();
        for (int n = 1; n <= 4; n++)
            if (!otl.optString("bank_number" + n).isEmpty()) banks.put(new JSONObject().put("bank_name", otl.optString("bank_name" + n))
                    .put("bank_number", otl.optString("bank_number" + n)).put("bank_owner", otl.optString("bank_owner" + n)));
        return a.put("order_info", view(o)).put("item_list", new JSONArray(items(r.db, o))).put("bank_list", banks);
    }

    static JSONObject change(Req r, JSONObject o) throws JSONException {
        total(r.db, o);
        return answer(r, o, "Order berhasil diubah");
    }

    static JSONObject step(Req r, JSONObject o, String step, String message) throws JSONException {
        o.put("order_step", step).put("order_update_timestamp", now());
        return answer(r, o, message);
    }

    // ---- the shop

    private static JSONObject place(Req r) throws JSONException {
        JSONObject otl = r.db.find("otl", "otl_urlid", r.p("otl_urlid"));
        if (otl == null) return Req.fail("Toko tidak ditemukan");
        String id = otl.getString("otl_uxid"), name = r.p("customer_realname").trim(), phone = r.p("customer_phone").trim();
        if (name.isEmpty() || phone.isEmpty() || r.p("address1").trim().isEmpty()) return Req.fail("Nama, telepon dan alamat harus diisi");
        List<JSONObject> lines = new ArrayList<>();
        for (String line : r.p("items").split(",")) {
            if (line.isBlank()) continue;
            String[] pa = line.trim().split(":");
            JSONObject p = null;
            for (JSONObject o : r.db.where("product", "otl_uxid", id))
                if (o.optString("product_uxid").equals(pa[0]) || !pa[0].isEmpty() && o.optString("product_code").equals(pa[0])) p = o;
            if (p == null || p.optString("product_type").equals("POINT")) return Req.fail("Produk tidak ditemukan");
            double amount;
            try {
                amount = pa.length < 2 ? 1 : Double.parseDouble(pa[1]);
            } catch (NumberFormatException e) {
                amount = 0;
            }
            if (amount <= 0) return Req.fail("Jumlah " + p.optString("product_name") + " tidak valid");
            double price = p.optDouble("product_sale_price", 0);
            lines.add(new JSONObject().put("item_uxid", Store.uxid()).put("item_product_uxid", p.get("product_uxid"))
                    .put("item_product_name", p.optString("product_name")).put("item_product_unit", p.optString("product_unit"))
                    .put("item_amount", amount).put("item_price", price).put("item_base_price", p.optDouble("product_base_price", 0))
                    .put("item_total", price * amount).put("otl_uxid", id));
        }
        if (lines.isEmpty()) return Req.fail("Belum ada produk yang dipesan");
        String number = String.format("ORD-%04d", r.db.where("order", "otl_uxid", id).size() + 1);
        JSONObject o = r.db.add("order", new JSONObject().put("order_uxid", Store.uxid()).put("otl_uxid", id).put("order_number", number)
                .put("order_step", "MENUNGGU").put("order_payment_status", "UNPAID").put("order_whatsapp", phone)
                .put("order_shipping_realname", name).put("order_shipping_phone", phone).put("order_shipping_email", r.p("customer_email").trim())
                .put("order_timestamp", now()));
        for (int n = 1; n <= 5; n++) o.put("order_shipping_address" + n, r.p("address" + n).trim());
        for (JSONObject i : lines) r.db.add("item", i.put("item_order_uxid", o.get("order_uxid")));
        total(r.db, o);
        return Req.ok("Order " + number + " berhasil dikirim").put("order_uxid", o.get("order_uxid")).put("order_number", number);
    }

    // ---- the owner

    /** One page of the orders at the step (newest first), or of all orders newest change first (the mutasi log). */
    private static JSONObject list(Req r, String step) throws JSONException {
        List<JSONObject> l = Product.mine(r, "order", o -> (step == null || o.optString("order_step").equals(step))
                && Product.matches(r.p("search"), o, "order_number", "order_shipping_realname", "order_shipping_phone"));
        String key = step == null ? "order_update_timestamp" : "order_timestamp";
        l.sort(Comparator.comparingLong((JSONObject o) -> o.optLong(key)).reversed());
        JSONArray list = new JSONArray();
        Double from = r.num("last_count");
        for (int i = from == null ? 0 : Math.max(0, from.intValue()); i < l.size() && list.length() < PAGE; i++) list.put(view(l.get(i)));
        return new JSONObject().put("order_list", list);
    }

    /** Bills the order: only for a paid-up service account and an order with items. */
    private static JSONObject accept(Req r) throws JSONException {
        JSONObject o = order(r, "MENUNGGU");
        if (!r.account().optString("owner_app_pay_status").equals("1")) return Req.fail(TOPUP);
        if (items(r.db, o).isEmpty()) return Req.fail("Order belum memiliki produk");
        o.put("order_uxcode", 1 + new Random().nextInt(999)).put("order_payment_expired", now() + DAY);
        total(r.db, o);
        return step(r, o, "TAGIHAN", "Order diterima, tagihan telah dikirim");
    }

    /**
     * Records the order as a closed sale the way the sell module closes one (see Trans.save) and moves it to the step:
     * paid (-1: all of it, else this much) into the cashbox named, the rest pending as credit; its goods leave stock
     * (refused when short, unless the outlet sells on empty stock).
     */
    private static JSONObject sell(Req r, JSONObject o, String step, String cashbox, double paid) throws JSONException {
        JSONObject otl = r.otl(r.account()), acc = r.account();
        String id = otl.getString("otl_uxid"), number = o.optString("order_number"), uxid = Store.uxid();
        double total = o.optDouble("order_total", 0), value = 0;
        if (paid < 0) paid = total;
        else if (paid >= total) return Req.fail("Pembayaran kredit harus kurang dari total order");
        JSONObject box = Product.find(r, "cashbox", "cashbox_name", cashbox);
        if (paid > 0 && box == null) return Req.fail("Cashbox tidak ditemukan");
        List<JSONObject> items = items(r.db, o);
        if (items.isEmpty()) return Req.fail("Order belum memiliki produk");
        Map<JSONObject, Double> moves = new HashMap<>();
        for (JSONObject i : items) {
            JSONObject p = Product.find(r, "product", "product_uxid", i.optString("item_product_uxid"));
            if (p != null && p.optString("product_type").equals("GOODS")) moves.merge(p, -i.optDouble("item_amount"), Double::sum);
        }
        for (Map.Entry<JSONObject, Double> m : moves.entrySet())
            if (m.getKey().optDouble("product_stock", 0) + m.getValue() < 0 && !otl.optString("empty_stock_enable").equals("1"))
                return Req.fail("Stok " + m.getKey().optString("product_name") + " tidak cukup");
        long time = now();
        for (JSONObject i : items) {
            JSONObject p = Product.find(r, "product", "product_uxid", i.optString("item_product_uxid"));
            double amount = i.optDouble("item_amount"), base = i.optDouble("item_base_price", 0);
            value += i.optDouble("item_total");
            r.db.add("cart", new JSONObject().put("cart_uxid", Store.uxid()).put("otl_uxid", id).put("transaction_uxid", uxid)
                    .put("cart_timestamp", time).put("cart_product_uxid", i.optString("item_product_uxid"))
                    .put("cart_product_code", p == null ? "" : p.optString("product_code")).put("cart_product_type", p == null ? "GOODS" : p.optString("product_type"))
                    .put("cart_product_name", i.optString("item_product_name")).put("cart_product_unit", i.optString("item_product_unit"))
                    .put("cart_product_sale_price", i.optDouble("item_price")).put("cart_product_base_price", base).put("cart_amount", amount)
                    .put("cart_discount_type", "MONEY").put("cart_discount_value", 0).put("cart_discount_price_unit", 0).put("cart_note", "")
                    .put("cart_sale_value", i.optDouble("item_total")).put("cart_base_total", base * amount).put("cart_customer_uxid", ""));
        }
        JSONObject t = r.db.add("transaction", new JSONObject().put("transaction_uxid", uxid).put("otl_uxid", id).put("transaction_type", "sell")
                .put("transaction_status", "closed").put("transaction_number", number).put("transaction_timestamp", time)
                .put("transaction_worker_uxid", acc.get("owner_uxid")).put("transaction_worker_realname", acc.optString("owner_realname"))
                .put("transaction_customer_uxid", "").put("transaction_customer_realname", o.optString("order_shipping_realname"))
                .put("transaction_value", value).put("transaction_total", total).put("transaction_payment_pay", paid).put("transaction_payment_change", 0)
                .put("transaction_payment_expired_timestamp", time + otl.optLong("transaction_limit_day", 30) * DAY).put("transaction_order_uxid", o.get("order_uxid")));
        for (String k : new String[]{"discount_type", "discount_value", "discount_price", "tax_percent", "tax_value", "shipping_cost", "shipping_realname",
                "shipping_company", "shipping_phone", "shipping_email", "shipping_address1", "shipping_address2", "shipping_address3", "shipping_address4",
                "shipping_address5"})
            t.put("transaction_" + k, o.opt("order_" + k) == null ? "" : o.get("order_" + k));
        for (Map.Entry<JSONObject, Double> m : moves.entrySet())
            Product.stockMove(r.db, m.getKey(), m.getValue(), "Order " + number).put("stock_transaction_uxid", uxid);
        if (paid > 0) Cashflow.add(r.db, id, box.getString("cashbox_uxid"), time, paid, "Penjualan order " + number, "sell", uxid)
                .put("cashflow_transaction_uxid", uxid);
        o.put("order_transaction_uxid", uxid).put("order_payment_status", paid >= total ? "PAID" : "UNPAID");
        return step(r, o, step, "Order " + number + " telah disimpan ke transaksi");
    }

    /** Deletes an expired bill with its items. */
    private static JSONObject delete(Req r) throws JSONException {
        JSONObject o = order(r, "TAGIHAN");
        if (!view(o).optString("order_expired_status").equals("1")) return Req.fail("Order belum kadaluarsa");
        r.db.all("item").removeAll(items(r.db, o));
        r.db.all("order").remove(o);
        return Req.ok("Order " + o.optString("order_number") + " telah dihapus");
    }

    private static JSONObject address(Req r) throws JSONException {
        JSONObject o = order(r, "MENUNGGU", "TAGIHAN", "DIKIRIM");
        if (r.p("order_shipping_realname").trim().isEmpty()) return Req.fail("Nama penerima tidak boleh kosong");
        for (String k : new String[]{"realname", "phone", "email", "address1", "address2", "address3", "address4", "address5"})
            o.put("order_shipping_" + k, r.p("order_shipping_" + k).trim());
        return change(r, o);
    }

    private static JSONObject discount(Req r) throws JSONException {
        JSONObject o = order(r, EDIT);
        boolean percentage = r.p("order_discount_type").equals("PERCENTAGE");
        return change(r, o.put("order_discount_type", percentage ? "PERCENTAGE" : "MONEY")
                .put("order_discount_value", percentage ? percent(r, "order_discount_value") : money(r, "order_discount_value")));
    }

    // ---- items

    private static JSONObject item(Req r) {
        JSONObject i = Product.find(r, "item", "item_uxid", r.p("item_uxid"));
        if (i == null) throw new No("Produk order tidak ditemukan");
        r.params.put("order_uxid", i.optString("item_order_uxid"));
        return i;
    }

    private static JSONObject itemUpdate(Req r) throws JSONException {
        JSONObject i = item(r), o = order(r, EDIT);
        double amount = money(r, "item_amount"), price = money(r, "item_price");
        if (amount == 0) return Req.fail("Jumlah harus lebih dari 0");
        i.put("item_amount", amount).put("item_price", price).put("item_total", amount * price);
        return change(r, o);
    }

    private static JSONObject itemDelete(Req r) throws JSONException {
        JSONObject i = item(r), o = order(r, EDIT);
        r.db.all("item").remove(i);
        total(r.db, o);
        return answer(r, o, i.optString("item_product_name") + " telah dihapus dari order");
    }
}
