// Replaces the backend's "transaction" module: deleting a transaction of any kind (the reports' transaction lists).
package server;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * transaction_delete (transaction_uxid): the transaction goes with its cart lines and everything its closing and its
 * payments recorded: its "stock" movements (stock_transaction_uxid; the products' stock goes back), its "cashflow"
 * records (cashflow_transaction_uxid, and its payments' by their token), its "payment" records and the customer points
 * it gave (a sale) or spent (a point exchange). Refused while a return is tied to it, or when taking goods back out
 * would leave a product below zero stock (unless the outlet sells on empty stock).
 */
class Transaction implements StubServer.Module {

    @Override
    public Object call(String action, Req r) throws Exception {
        return action.equals("transaction_delete") ? delete(r) : null;
    }

    private static JSONObject delete(Req r) throws JSONException {
        JSONObject t = Product.find(r, "transaction", "transaction_uxid", r.p("transaction_uxid")), otl = r.otl(r.account());
        if (t == null) return Req.fail("Transaksi tidak ditemukan");
        String uxid = t.getString("transaction_uxid"), number = t.optString("transaction_number");
        if (!Product.mine(r, "transaction", o -> o.optString("transaction_return_uxid").equals(uxid)).isEmpty())
            return Req.fail("Transaksi " + number + " sudah memiliki retur, hapus returnya lebih dulu");
        List<JSONObject> moves = Product.mine(r, "stock", s -> s.optString("stock_transaction_uxid").equals(uxid));
        for (JSONObject s : moves) {
            JSONObject p = Product.find(r, "product", "product_uxid", s.optString("stock_product_uxid"));
            if (p != null && p.optDouble("product_stock", 0) - s.optDouble("stock_amount", 0) < 0 && !otl.optString("empty_stock_enable").equals("1"))
                return Req.fail("Stok " + p.optString("product_name") + " tidak cukup untuk menghapus transaksi " + number);
        }
        for (JSONObject s : moves) {
            JSONObject p = Product.find(r, "product", "product_uxid", s.optString("stock_product_uxid"));
            if (p != null) p.put("product_stock", p.optDouble("product_stock", 0) - s.optDouble("stock_amount", 0));
            r.db.all("stock").remove(s);
        }
        List<JSONObject> payments = Product.mine(r, "payment", p -> p.optString("payment_parent_uxid").equals(uxid));
        r.db.all("cashflow").removeIf(f -> f.optString("otl_uxid").equals(t.optString("otl_uxid")) && (f.optString("cashflow_transaction_uxid").equals(uxid)
                || payments.stream().anyMatch(p -> !p.optString("payment_token").isEmpty() && p.optString("payment_token").equals(f.optString("cashflow_token")))));
        r.db.all("payment").removeAll(payments);
        JSONObject customer = Product.find(r, "customer", "customer_uxid", t.optString("transaction_customer_uxid"));
        long points = t.optLong("transaction_point");
        if (customer != null && points != 0) {
            String type = t.optString("transaction_type");
            if (type.equals("sell")) customer.put("point_value", customer.optLong("point_value") - points);
            if (type.equals("point")) customer.put("point_value", customer.optLong("point_value") + points);
        }
        r.db.all("cart").removeIf(c -> c.optString("transaction_uxid").equals(uxid));
        r.db.all("transaction").remove(t);
        return Req.ok("Transaksi " + number + " berhasil dihapus");
    }
}
