// Replaces the backend's "point" module: point items exchanged for a customer's points (see Trans for the common actions).
package server;

import com.gentatekno.myutils.StringFunc;

import org.json.JSONException;
import org.json.JSONObject;

/** POINT products (priced in points) leave stock; the customer's points (point_value) pay for them. */
class Point extends Trans {
    Point() {
        super("point", "customer", -1, 0, false, "TP", "Penukaran Poin", null, "POINT");
    }

    @Override
    void closing(Req r, JSONObject t) throws JSONException {
        JSONObject customer = customer(r, t);
        long points = Math.round(t.optDouble("transaction_total"));
        if (customer == null) throw new No("Pilih customer yang menukar poin");
        if (customer.optLong("point_value") < points)
            throw new No("Poin " + customer.optString("customer_realname") + " tidak cukup (" + StringFunc.toRupiah(customer.optLong("point_value")) + ")");
        customer.put("point_value", customer.optLong("point_value") - points);
        t.put("transaction_point", points);
    }
}
