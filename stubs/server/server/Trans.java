// Replaces the backend's transaction modules (sell, buy, rsell, rbuy, msi, mso, point): what they all share.
package server;

import com.gentatekno.myutils.StringFunc;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of every transaction module; module = sell, buy, rsell, rbuy, msi, mso or point. Each worker has one transaction
 * of each module on screen. Every answer showing it carries status (OK/ERROR), message, "transaction" (the Transaction
 * model's keys; transaction_status OPEN, DRAFT or OK = closed; transaction_customer_/_supplier_uxid and _realname,
 * transaction_value = sum of the lines, _discount_price, _tax_value, _total, _payment_pay, _payment_change,
 * _return_uxid/_number) and "cart_list" (its lines with the Cart model's keys, then summary rows of
 * cart_product_type DSC, TAX, SHIPPING whose cart_sale_value = cart_base_total = their amount). Common actions:
 * <pre>
 * transaction_load             -                       the transaction on screen (a new open one when there is none)
 * transaction_open             transaction_uxid        puts a draft (reopened) or a closed one (read only) on screen;
 *                                                      the open one it replaces becomes a draft if it has lines
 * transaction_close            -                       a closed one leaves the screen, an open one is cancelled
 *                                                      (deleted); answers the new open one
 * transaction_save             cashbox_name, payment_pay  closes the open one: stock, money, points (see save());
 *                                                      payment_pay is the cash handed over (default: the total)
 * cart_add_product             product_uxid            one more of it; answers message, and error NOT_FOUND
 * cart_add_barcode             product_code              when no product has the code
 * cart_update                  cart_uxid, cart_amount, cart_product_sale_price (cart_product_base_price for buy and
 *                              rbuy), cart_discount_type PERCENTAGE/MONEY, cart_discount_value (MONEY: of the whole
 *                              line), cart_note; a changed amount at the line's own price is priced as cart_add does
 * cart_simple_update           cart_uxid, cart_amount, cart_note
 * cart_delete                  cart_uxid
 * customer_set, customer_clear customer_uxid (sell, rsell, mso, point); supplier_set, supplier_clear (buy, rbuy, msi)
 * transaction_note_update      transaction_note
 * transaction_number_update    transaction_number
 * transaction_prefix_update    prefix_number           the outlet's prefix for the module; renumbers the open one
 * draft_save                   draft_name              keeps the open one as a draft and answers a new open one
 * draft_list, transaction_list search, last_count      -> transaction_list: drafts / closed ones, newest first, 20 a page
 * product_list                 search, category_name, last_count  -> product_list: the products the module takes (a
 *                                                      return tied to a transaction: the products of that transaction)
 * </pre>
 * Stored transaction_status is open, draft or closed. A closed sale to a customer adds points (point_value) to the
 * customer when the outlet's point_enable is "1"; a closed point exchange spends them. Numbers given with a form may be
 * formatted ("1,250.5"). Sell adds discount_update, tax_update and shipping_address/
 * _cost/_note_update, Buy the same but shipping_note, Mso shipping_address_update, Rsell and Rbuy transaction_return_set.
 * Tables: "transaction" and "cart" (lines, with transaction_uxid); stock moves through Product.stockMove, money through
 * Cashflow.add (both tagged with the transaction's uxid).
 */
abstract class Trans implements StubServer.Module {
    static final int PAGE = 20;

    /** A refusal: answered as status ERROR with the message. */
    static class No extends RuntimeException {
        No(String message) {
            super(message);
        }
    }

    final String type, contact, prefix, name, returns;
    /** Direction of stock and money on closing: 1 in, -1 out, 0 none. */
    final int stock, cash;
    /** Lines priced by product_base_price (and valued in cart_base_total) instead of product_sale_price (cart_sale_value). */
    final boolean cost;
    final List<String> types;

    Trans(String type, String contact, int stock, int cash, boolean cost, String prefix, String name, String returns, String... types) {
        this.type = type;
        this.contact = contact;
        this.stock = stock;
        this.cash = cash;
        this.cost = cost;
        this.prefix = prefix;
        this.name = name;
        this.returns = returns;
        this.types = List.of(types);
    }

    @Override
    public final Object call(String action, Req r) throws Exception {
        try {
            return action(action, r);
        } catch (No e) {
            return Req.fail(e.getMessage());
        }
    }

    /** The module's actions; subclasses add theirs and hand the rest on. */
    Object action(String action, Req r) throws Exception {
        if (action.equals(contact + "_set")) return contactSet(r, find(r, contact, r.p(contact + "_uxid")));
        if (action.equals(contact + "_clear")) return contactSet(r, null);
        return switch (action) {
            case "transaction_load" -> answer(r, current(r));
            case "transaction_open" -> open(r);
            case "transaction_close" -> close(r);
            case "transaction_save" -> save(r);
            case "cart_add_product" -> cartAdd(r, find(r, "product", r.p("product_uxid")));
            case "cart_add_barcode" -> cartAdd(r, barcode(r, r.p("product_code").trim()));
            case "cart_update" -> cartUpdate(r, true);
            case "cart_simple_update" -> cartUpdate(r, false);
            case "cart_delete" -> cartDelete(r);
            case "transaction_note_update" -> change(r, openTrans(r).put("transaction_note", r.p("transaction_note").trim()));
            case "transaction_number_update" -> number(r);
            case "transaction_prefix_update" -> prefix(r);
            case "draft_save" -> draft(r);
            case "draft_list" -> list(r, "draft");
            case "transaction_list" -> list(r, "closed");
            case "product_list" -> products(r);
            default -> null;
        };
    }

    // ---- records

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static JSONObject find(Req r, String table, String uxid) {
        return uxid.isEmpty() ? null : Product.find(r, table, table + "_uxid", uxid);
    }

    /** A formatted number of the form ("1,250.5"); refused when not a number or below zero. */
    static double money(Req r, String key) {
        try {
            double v = Double.parseDouble(r.p(key).replace(",", "").trim());
            if (v >= 0) return v;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new No("Nilai tidak valid");
    }

    /** The paging offset last_count. */
    static int from(Req r) {
        Double n = r.num("last_count");
        return n == null ? 0 : Math.max(0, n.intValue());
    }

    static List<JSONObject> lines(Req r, JSONObject t) {
        return r.db.where("cart", "transaction_uxid", t.optString("transaction_uxid"));
    }

    /** This module's transactions of the caller's outlet. */
    List<JSONObject> mine(Req r) {
        return Product.mine(r, "transaction", t -> t.optString("transaction_type").equals(type));
    }

    String number(String prefix, int seq) {
        return (prefix.isEmpty() ? "" : prefix + "-") + String.format("%04d", seq);
    }

    /** The worker's transaction on screen; a new open one when there is none. */
    JSONObject current(Req r) throws JSONException {
        JSONObject acc = r.account();
        for (JSONObject t : mine(r))
            if (t.optString("transaction_screen").equals("1") && t.optString("transaction_worker_uxid").equals(acc.optString("owner_uxid"))) return t;
        JSONObject otl = r.otl(acc);
        String prefix = otl.optString("transaction_" + type + "_prefix", this.prefix);
        int seq = 1;
        for (JSONObject t : mine(r)) seq = Math.max(seq, t.optInt("transaction_seq") + 1);
        JSONObject t = new JSONObject().put("transaction_uxid", Store.uxid()).put("otl_uxid", otl.getString("otl_uxid"))
                .put("transaction_type", type).put("transaction_status", "open").put("transaction_screen", "1")
                .put("transaction_seq", seq).put("transaction_number", number(prefix, seq)).put("transaction_timestamp", now())
                .put("transaction_worker_uxid", acc.get("owner_uxid")).put("transaction_worker_realname", acc.optString("owner_realname"))
                .put("transaction_" + contact + "_uxid", "").put("transaction_" + contact + "_realname", "")
                .put("transaction_discount_type", "MONEY").put("transaction_payment_pay", 0).put("transaction_payment_change", 0);
        return change(r, r.db.add("transaction", t), null);
    }

    /** The transaction on screen, which must still be open. */
    JSONObject openTrans(Req r) throws JSONException {
        JSONObject t = current(r);
        if (!t.optString("transaction_status").equals("open")) throw new No("Transaksi " + t.optString("transaction_number") + " sudah ditutup");
        return t;
    }

    // ---- sums and answers

    /** The line's value after its discount: a line of amount × price less the discount (a percentage, or money). */
    private void line(JSONObject c, JSONObject t) throws JSONException {
        double amount = c.optDouble("cart_amount", 0), gross = amount * c.optDouble(cost ? "cart_product_base_price" : "cart_product_sale_price", 0);
        double d = c.optDouble("cart_discount_value", 0);
        d = Math.min(gross, c.optString("cart_discount_type").equals("PERCENTAGE") ? Math.round(gross * d / 100) : d);
        c.put("cart_discount_price_unit", amount > 0 ? d / amount : 0).put(cost ? "cart_base_total" : "cart_sale_value", gross - d)
                .put(cost ? "cart_sale_value" : "cart_base_total", amount * c.optDouble(cost ? "cart_product_sale_price" : "cart_product_base_price", 0))
                .put("cart_customer_uxid", t.optString("transaction_customer_uxid")).put("cart_supplier_realname", t.optString("transaction_supplier_realname"));
    }

    /** Sums the lines into the transaction (value, discount, tax, total) and answers it with the message. */
    JSONObject change(Req r, JSONObject t, String message) throws JSONException {
        double value = 0;
        for (JSONObject c : lines(r, t)) {
            line(c, t);
            value += c.getDouble(cost ? "cart_base_total" : "cart_sale_value");
        }
        double d = t.optDouble("transaction_discount_value", 0);
        d = Math.min(value, t.optString("transaction_discount_type").equals("PERCENTAGE") ? Math.round(value * d / 100) : d);
        double tax = Math.round((value - d) * t.optDouble("transaction_tax_percent", 0) / 100);
        t.put("transaction_value", value).put("transaction_discount_price", d).put("transaction_tax_value", tax)
                .put("transaction_total", value - d + tax + t.optDouble("transaction_shipping_cost", 0));
        return message == null ? t : answer(r, t).put("message", message);
    }

    JSONObject change(Req r, JSONObject t) throws JSONException {
        return change(r, t, "");
    }

    static String status(JSONObject t) {
        return switch (t.optString("transaction_status")) {
            case "closed" -> "OK";
            case "draft" -> "DRAFT";
            default -> "OPEN";
        };
    }

    JSONObject answer(Req r, JSONObject t) throws JSONException {
        JSONArray cart = new JSONArray();
        for (JSONObject c : lines(r, t)) cart.put(c);
        double d = t.optDouble("transaction_discount_price", 0), tax = t.optDouble("transaction_tax_value", 0), ship = t.optDouble("transaction_shipping_cost", 0);
        String percent = t.optString("transaction_discount_type").equals("PERCENTAGE") ? " " + StringFunc.toRupiah(t.optDouble("transaction_discount_value")) + "%" : "";
        if (d > 0) cart.put(row(t, "DSC", "Diskon" + percent, -d));
        if (tax > 0) cart.put(row(t, "TAX", "Pajak " + StringFunc.toRupiah(t.optDouble("transaction_tax_percent")) + "%", tax));
        String detail = t.optString("transaction_shipping_detail");
        if (ship > 0) cart.put(row(t, "SHIPPING", detail.isEmpty() ? "Biaya Pengiriman" : detail, ship));
        return Req.ok("").put("transaction", new JSONObject(t.toString()).put("transaction_status", status(t))).put("cart_list", cart);
    }

    private static JSONObject row(JSONObject t, String type, String name, double value) throws JSONException {
        return new JSONObject().put("cart_uxid", type + "_" + t.optString("transaction_uxid")).put("cart_product_type", type)
                .put("cart_product_name", name).put("cart_sale_value", value).put("cart_base_total", value);
    }

    // ---- screen

    private JSONObject open(Req r) throws JSONException {
        JSONObject to = find(r, "transaction", r.p("transaction_uxid")), on = current(r);
        if (to == null || !to.optString("transaction_type").equals(type)) throw new No("Transaksi tidak ditemukan");
        if (to != on) {
            on.put("transaction_screen", "0");
            if (on.optString("transaction_status").equals("open")) {
                if (lines(r, on).isEmpty()) r.db.all("transaction").remove(on);
                else if (on.put("transaction_status", "draft").optString("transaction_draft_name").isEmpty())
                    on.put("transaction_draft_name", on.optString("transaction_number"));
            }
            if (to.optString("transaction_status").equals("draft")) to.put("transaction_status", "open");
            to.put("transaction_screen", "1");
        }
        return answer(r, to);
    }

    private JSONObject close(Req r) throws JSONException {
        JSONObject t = current(r);
        if (t.optString("transaction_status").equals("closed")) t.put("transaction_screen", "0");
        else {
            r.db.all("cart").removeAll(lines(r, t));
            r.db.all("transaction").remove(t);
        }
        return answer(r, current(r));
    }

    private JSONObject draft(Req r) throws JSONException {
        JSONObject t = openTrans(r);
        if (lines(r, t).isEmpty()) throw new No("Belum ada daftar produk");
        if (r.p("draft_name").trim().isEmpty()) throw new No("Nama antrian tidak boleh kosong");
        t.put("transaction_status", "draft").put("transaction_draft_name", r.p("draft_name").trim()).put("transaction_screen", "0");
        return answer(r, current(r)).put("message", "Transaksi " + t.optString("transaction_number") + " disimpan ke antrian");
    }

    private JSONObject list(Req r, String status) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : mine(r))
            if (t.optString("transaction_status").equals(status) && Product.matches(r.p("search"), t, "transaction_number",
                    "transaction_draft_name", "transaction_customer_realname", "transaction_supplier_realname")) l.add(t);
        l.sort(Comparator.comparingLong((JSONObject t) -> t.optLong("transaction_timestamp")).reversed());
        JSONArray list = new JSONArray();
        for (int i = from(r); i < l.size() && list.length() < PAGE; i++) list.put(new JSONObject(l.get(i).toString()).put("transaction_status", status(l.get(i))));
        return Req.ok("").put("transaction_list", list);
    }

    private JSONObject number(Req r) throws JSONException {
        JSONObject t = openTrans(r);
        String number = r.p("transaction_number").trim();
        if (number.isEmpty()) throw new No("Nomor transaksi tidak boleh kosong");
        for (JSONObject o : mine(r))
            if (o != t && o.optString("transaction_number").equals(number)) throw new No("Nomor " + number + " sudah dipakai");
        return change(r, t.put("transaction_number", number));
    }

    private JSONObject prefix(Req r) throws JSONException {
        JSONObject t = openTrans(r);
        String prefix = r.p("prefix_number").trim().toUpperCase();
        r.otl(r.account()).put("transaction_" + type + "_prefix", prefix);
        return change(r, t.put("transaction_number", number(prefix, t.optInt("transaction_seq"))));
    }

    private JSONObject contactSet(Req r, JSONObject c) throws JSONException {
        JSONObject t = openTrans(r);
        if (c == null && !r.p(contact + "_uxid").isEmpty()) throw new No("Data " + contact + " tidak ditemukan");
        t.put("transaction_" + contact + "_uxid", c == null ? "" : c.getString(contact + "_uxid"))
                .put("transaction_" + contact + "_realname", c == null ? "" : c.optString(contact + "_realname"));
        return change(r, t);
    }

    // ---- products and lines

    private JSONObject barcode(Req r, String code) {
        for (JSONObject p : Product.mine(r, "product", p -> p.optString("product_code").equalsIgnoreCase(code))) return p;
        return null;
    }

    /** The sold (or bought) transaction a return is tied to, null when it is not tied. */
    JSONObject returned(Req r, JSONObject t) {
        return returns == null ? null : find(r, "transaction", t.optString("transaction_return_uxid"));
    }

    private JSONObject products(Req r) throws JSONException {
        JSONObject sale = returned(r, current(r));
        List<String> sold = new ArrayList<>();
        if (sale != null) for (JSONObject c : lines(r, sale)) sold.add(c.optString("cart_product_uxid"));
        List<JSONObject> l = Product.byName(Product.mine(r, "product", p -> types.contains(p.optString("product_type"))
                && (sale == null || sold.contains(p.optString("product_uxid")))
                && (r.p("category_name").isEmpty() || p.optString("product_category_name").equals(r.p("category_name")))
                && Product.matches(r.p("search"), p, "product_code", "product_name")), "product_name");
        int start = Math.min(l.size(), from(r));
        return Req.ok("").put("product_list", new JSONArray(l.subList(start, Math.min(l.size(), start + PAGE))));
    }

    /** One more of the product (a new line of 1, or its line plus 1); a refusal still shows the transaction. */
    private JSONObject cartAdd(Req r, JSONObject p) throws JSONException {
        JSONObject t = openTrans(r);
        try {
            if (p == null) return answer(r, t).put("status", "ERROR").put("error", "NOT_FOUND").put("message", "Produk tidak ditemukan");
            String name = p.optString("product_name");
            if (!types.contains(p.optString("product_type"))) throw new No(name + " tidak dapat dipakai di " + this.name.toLowerCase());
            JSONObject c = null;
            for (JSONObject o : lines(r, t)) if (o.optString("cart_product_uxid").equals(p.optString("product_uxid"))) c = o;
            boolean added = c == null;
            if (added) {
                c = new JSONObject().put("cart_uxid", Store.uxid()).put("otl_uxid", t.get("otl_uxid")).put("transaction_uxid", t.get("transaction_uxid"))
                        .put("cart_timestamp", now()).put("cart_discount_type", "MONEY").put("cart_discount_value", 0).put("cart_note", "");
                for (String k : new String[]{"uxid", "code", "name", "type", "unit"}) c.put("cart_product_" + k, p.optString("product_" + k));
                for (String k : new String[]{"base_price", "sale_price"}) c.put("cart_product_" + k, p.optDouble("product_" + k, 0));
            }
            double amount = c.optDouble("cart_amount", 0) + 1;
            amount(r, t, c, amount);
            JSONObject sold = soldLine(r, t, p.optString("product_uxid"));
            String value = cost ? "cart_base_total" : "cart_sale_value";
            c.put(cost ? "cart_product_base_price" : "cart_product_sale_price",
                    sold != null ? sold.optDouble(value) / sold.optDouble("cart_amount", 1) : price(r, t, p, amount));
            if (added) r.db.add("cart", c);
            return change(r, t, name + " ditambahkan");
        } catch (No e) {
            return answer(r, t).put("status", "ERROR").put("message", e.getMessage());
        }
    }

    /** The unit price of a product added to the transaction in this amount: by default its purchase or sale price. */
    double price(Req r, JSONObject t, JSONObject p, double amount) throws JSONException {
        return p.optDouble(cost ? "product_base_price" : "product_sale_price", 0);
    }

    private JSONObject soldLine(Req r, JSONObject t, String product) {
        JSONObject from = returned(r, t);
        if (from != null) for (JSONObject c : lines(r, from)) if (c.optString("cart_product_uxid").equals(product)) return c;
        return null;
    }

    /** Sets the line's amount; a return tied to a transaction takes back no more than it holds and was not yet returned. */
    private void amount(Req r, JSONObject t, JSONObject c, double amount) throws JSONException {
        if (amount <= 0) throw new No("Jumlah harus lebih dari 0");
        JSONObject from = returned(r, t);
        if (from != null) {
            String product = c.optString("cart_product_uxid");
            double left = 0;
            for (JSONObject o : lines(r, from)) if (o.optString("cart_product_uxid").equals(product)) left += o.optDouble("cart_amount");
            for (JSONObject o : mine(r))
                if (o.optString("transaction_status").equals("closed") && o.optString("transaction_return_uxid").equals(from.optString("transaction_uxid")))
                    for (JSONObject l : lines(r, o)) if (l.optString("cart_product_uxid").equals(product)) left -= l.optDouble("cart_amount");
            if (left <= 0) throw new No(c.optString("cart_product_name") + " tidak ada di transaksi " + from.optString("transaction_number"));
            if (amount > left) throw new No("Jumlah retur " + c.optString("cart_product_name") + " melebihi sisa transaksi "
                    + from.optString("transaction_number") + " (" + StringFunc.toRupiah(left) + ")");
        }
        c.put("cart_amount", amount);
    }

    private JSONObject cart(Req r, JSONObject t) {
        for (JSONObject c : lines(r, t)) if (c.optString("cart_uxid").equals(r.p("cart_uxid"))) return c;
        throw new No("Produk tidak ditemukan di daftar");
    }

    private JSONObject cartUpdate(Req r, boolean full) throws JSONException {
        JSONObject t = openTrans(r), c = cart(r, t);
        String price = cost ? "cart_product_base_price" : "cart_product_sale_price";
        boolean percentage = r.p("cart_discount_type").equals("PERCENTAGE");
        double amount = money(r, "cart_amount"), unit = full ? money(r, price) : 0, discount = full ? money(r, "cart_discount_value") : 0;
        if (percentage && discount > 100) throw new No("Persentase diskon tidak valid");
        JSONObject p = find(r, "product", c.optString("cart_product_uxid"));
        if (full && p != null && returned(r, t) == null && amount != c.optDouble("cart_amount") && unit == c.optDouble(price, 0))
            unit = price(r, t, p, amount);
        amount(r, t, c, amount);
        if (full) c.put(price, unit).put("cart_discount_type", percentage ? "PERCENTAGE" : "MONEY").put("cart_discount_value", discount);
        c.put("cart_note", r.p("cart_note").trim());
        return change(r, t, c.optString("cart_product_name") + " diubah");
    }

    private JSONObject cartDelete(Req r) throws JSONException {
        JSONObject t = openTrans(r), c = cart(r, t);
        r.db.all("cart").remove(c);
        return change(r, t, c.optString("cart_product_name") + " dihapus");
    }

    // ---- the extra actions of some modules

    JSONObject returnSet(Req r) throws JSONException {
        JSONObject t = openTrans(r), from = find(r, "transaction", r.p("transaction_uxid"));
        if (from == null || !from.optString("transaction_type").equals(returns) || !from.optString("transaction_status").equals("closed"))
            throw new No("Transaksi tidak ditemukan");
        if (!lines(r, t).isEmpty() && !from.optString("transaction_uxid").equals(t.optString("transaction_return_uxid")))
            throw new No("Hapus daftar retur sebelum memilih transaksi");
        t.put("transaction_return_uxid", from.get("transaction_uxid")).put("transaction_return_number", from.optString("transaction_number"))
                .put("transaction_" + contact + "_uxid", from.optString("transaction_" + contact + "_uxid"))
                .put("transaction_" + contact + "_realname", from.optString("transaction_" + contact + "_realname"));
        return change(r, t, "Retur transaksi " + from.optString("transaction_number"));
    }

    JSONObject discount(Req r) throws JSONException {
        boolean percentage = r.p("discount_type").equals("PERCENTAGE");
        double value = money(r, "discount_value");
        if (percentage && value > 100) throw new No("Persentase diskon tidak valid");
        return change(r, openTrans(r).put("transaction_discount_type", percentage ? "PERCENTAGE" : "MONEY").put("transaction_discount_value", value));
    }

    JSONObject tax(Req r) throws JSONException {
        double percent = money(r, "tax_percent");
        if (percent > 100) throw new No("Persentase pajak tidak valid");
        return change(r, openTrans(r).put("transaction_tax_percent", percent));
    }

    /** Copies the sent shipping_ fields into the open transaction's transaction_shipping_ fields. */
    JSONObject shipping(Req r, String... keys) throws JSONException {
        JSONObject t = openTrans(r);
        for (String k : keys) t.put("transaction_shipping_" + k, k.equals("cost") ? money(r, "shipping_cost") : r.p("shipping_" + k).trim());
        return change(r, t);
    }

    static final String[] ADDRESS = {"realname", "code", "phone", "company", "email", "address1", "address2", "address3", "address4", "address5"};

    // ---- closing

    /**
     * Closes the open transaction: goods (GOODS and POINT products) move into or out of stock (out only as far as the
     * stock goes, unless the outlet sells on empty stock); money moves into or out of the cashbox_name up to the total,
     * the rest of payment_pay is change; a sale or purchase paid below its total stays pending as credit of its
     * customer or supplier. Then closing() adds the module's own effects.
     */
    private JSONObject save(Req r) throws JSONException {
        JSONObject t = openTrans(r), otl = r.otl(r.account());
        List<JSONObject> lines = lines(r, t);
        if (lines.isEmpty()) throw new No("Belum ada daftar produk");
        change(r, t, null);
        Map<JSONObject, Double> moves = new HashMap<>();
        for (JSONObject c : lines) {
            JSONObject p = find(r, "product", c.optString("cart_product_uxid"));
            if (p != null && stock != 0 && List.of("GOODS", "POINT").contains(p.optString("product_type")))
                moves.merge(p, stock * c.optDouble("cart_amount"), Double::sum);
        }
        for (Map.Entry<JSONObject, Double> m : moves.entrySet())
            if (m.getValue() < 0 && m.getKey().optDouble("product_stock", 0) + m.getValue() < 0 && !otl.optString("empty_stock_enable").equals("1"))
                throw new No("Stok " + m.getKey().optString("product_name") + " tidak cukup");
        double total = t.getDouble("transaction_total"), pay = 0, given = 0;
        JSONObject box = null;
        if (cash != 0) {
            given = r.p("payment_pay").isEmpty() ? total : money(r, "payment_pay");
            pay = Math.min(given, total);
            if (pay < total && !type.equals("sell") && !type.equals("buy")) throw new No("Pembayaran kurang dari total");
            if (pay < total && t.optString("transaction_" + contact + "_uxid").isEmpty()) throw new No("Pilih " + contact + " untuk pembayaran kredit");
            box = Product.find(r, "cashbox", "cashbox_name", r.p("cashbox_name"));
            if (pay > 0 && box == null) throw new No("Cashbox tidak ditemukan");
        }
        closing(r, t);
        long time = now();
        String number = t.optString("transaction_number"), uxid = t.getString("transaction_uxid");
        t.put("transaction_status", "closed").put("transaction_timestamp", time).put("transaction_payment_pay", pay)
                .put("transaction_payment_change", given - pay).put("transaction_payment_expired_timestamp", time + otl.optLong("transaction_limit_day", 30) * 86400);
        for (Map.Entry<JSONObject, Double> m : moves.entrySet())
            Product.stockMove(r.db, m.getKey(), m.getValue(), name + " " + number).put("stock_transaction_uxid", uxid);
        if (pay > 0) Cashflow.add(r.db, t.getString("otl_uxid"), box.getString("cashbox_uxid"), time, cash * pay, name + " " + number, type, uxid)
                .put("cashflow_transaction_uxid", uxid);
        return answer(r, t).put("message", name + " " + number + " berhasil disimpan");
    }

    /** The module's own checks and effects of closing; runs after every common check, before anything moves. */
    void closing(Req r, JSONObject t) throws JSONException {
    }

    /** The customer of the transaction, null when it has none. */
    JSONObject customer(Req r, JSONObject t) {
        return find(r, "customer", t.optString("transaction_customer_uxid"));
    }
}
