// Replaces the backend's "sell" module: sales at the till (see Trans for the common actions).
package server;

import org.json.JSONException;
import org.json.JSONObject;

/** Goods leave stock, money comes in; a sale to a customer earns points when the outlet's point setting is on. */
class Sell extends Trans {
    Sell() {
        super("sell", "customer", -1, 1, false, "PJ", "Penjualan", null, "GOODS", "SERVICES", "PACK");
    }

    @Override
    Object action(String action, Req r) throws Exception {
        return switch (action) {
            case "discount_update" -> discount(r);
            case "tax_update" -> tax(r);
            case "shipping_address_update" -> shipping(r, ADDRESS);
            case "shipping_cost_update" -> shipping(r, "cost", "detail");
            case "shipping_note_update" -> shipping(r, "note");
            default -> super.action(action, r);
        };
    }

    /** Levels, the customer's last price and discounts in force (see Product.price). */
    @Override
    double price(Req r, JSONObject t, JSONObject p, double amount) throws JSONException {
        return Product.price(r.db, r.otl(r.account()), p, amount, t.optString("transaction_customer_uxid"));
    }

    /** point_percent of the total, rounded down, as points (point_value) of the customer. */
    @Override
    void closing(Req r, JSONObject t) throws JSONException {
        JSONObject otl = r.otl(r.account()), customer = customer(r, t);
        if (customer == null || !otl.optString("point_enable").equals("1")) return;
        long points = (long) Math.floor(t.optDouble("transaction_total") * otl.optDouble("point_percent", 0) / 100);
        customer.put("point_value", customer.optLong("point_value") + points);
        t.put("transaction_point", points);
    }
}
