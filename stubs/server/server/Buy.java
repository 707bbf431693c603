// Replaces the backend's "buy" module: purchases from suppliers (see Trans for the common actions).
package server;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Goods come into stock at their purchase price (product_base_price), money goes out. transaction_detail
 * (transaction_uxid) answers one purchase of the outlet as it is stored, leaving the worker's screen as it is.
 */
class Buy extends Trans {
    Buy() {
        super("buy", "supplier", 1, -1, true, "PB", "Pembelian", null, "GOODS");
    }

    @Override
    Object action(String action, Req r) throws Exception {
        return switch (action) {
            case "discount_update" -> discount(r);
            case "tax_update" -> tax(r);
            case "shipping_address_update" -> shipping(r, ADDRESS);
            case "shipping_cost_update" -> shipping(r, "cost", "detail");
            case "transaction_detail" -> detail(r);
            default -> super.action(action, r);
        };
    }

    private JSONObject detail(Req r) throws JSONException {
        JSONObject t = find(r, "transaction", r.p("transaction_uxid"));
        if (t == null || !t.optString("transaction_type").equals(type)) throw new No("Transaksi tidak ditemukan");
        return answer(r, t);
    }
}
