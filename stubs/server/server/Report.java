// Replaces the backend's "report" module: sales figures summed from the stored closed sales and their cart lines.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads "transaction" records (transaction_type "sell", transaction_status "closed", transaction_timestamp,
 * transaction_total, transaction_worker_uxid, transaction_customer_uxid) and their "cart" lines (transaction_uxid,
 * cart_product_uxid/_name/_unit, cart_amount, cart_sale_value, cart_base_total).
 */
class Report implements StubServer.Module {
    static final int PAGE = 20;

    @Override
    public Object call(String action, Req r) throws Exception {
        return switch (action) {
            case "worker_app_report_month_load" -> worker(r);
            case "sales_by_customer_all_load" -> products(r, sales(r, "transaction_customer_uxid", r.p("customer_uxid"), ""));
            case "sales_by_customer_month_load" -> products(r, sales(r, "transaction_customer_uxid", r.p("customer_uxid"), r.p("year") + "-" + r.p("month")));
            case "sales_by_customer_year_load" -> products(r, sales(r, "transaction_customer_uxid", r.p("customer_uxid"), r.p("year")));
            default -> null;
        };
    }

    /** The outlet's closed sales with key = value whose date (yyyy-MM-dd, server time zone) starts with period. */
    static List<JSONObject> sales(Req r, String key, String value, String period) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : r.db.where("transaction", "otl_uxid", r.otl(r.account()).getString("otl_uxid")))
            if (t.optString("transaction_type").equals("sell") && t.optString("transaction_status").equals("closed")
                    && t.optString(key).equals(value) && LocalDate.ofInstant(Instant.ofEpochSecond(t.optLong("transaction_timestamp")),
                    ZoneId.systemDefault()).toString().startsWith(period)) found.add(t);
        return found;
    }

    /** The cart lines of the sales summed per product (cart_uxid = the product's uxid), best selling first. */
    static List<JSONObject> perProduct(Req r, List<JSONObject> sales) throws JSONException {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject t : sales)
            for (JSONObject c : r.db.where("cart", "transaction_uxid", t.optString("transaction_uxid"))) {
                String product = c.optString("cart_product_uxid");
                JSONObject row = rows.get(product);
                if (row == null) rows.put(product, row = new JSONObject().put("cart_uxid", product).put("cart_product_uxid", product)
                        .put("cart_product_name", c.optString("cart_product_name")).put("cart_product_unit", c.optString("cart_product_unit")));
                for (String k : new String[]{"cart_amount", "cart_sale_value", "cart_base_total"})
                    row.put(k, row.optDouble(k, 0) + c.optDouble(k, 0));
            }
        List<JSONObject> list = new ArrayList<>(rows.values());
        list.sort(Comparator.comparingDouble((JSONObject c) -> c.optDouble("cart_sale_value")).reversed());
        return list;
    }

    private static JSONObject products(Req r, List<JSONObject> sales) throws JSONException {
        return new JSONObject().put("report_cart_list", page(r, perProduct(r, sales)));
    }

    private static JSONArray page(Req r, List<JSONObject> rows) {
        JSONArray list = new JSONArray();
        Double from = r.num("last_count");
        for (int i = from == null ? 0 : Math.max(0, from.intValue()); i < rows.size() && list.length() < PAGE; i++) list.put(rows.get(i));
        return list;
    }

    /** A staff member's sales of the month: how many, their total, the profit of their lines, and the products. */
    private static JSONObject worker(Req r) throws JSONException {
        List<JSONObject> sales = sales(r, "transaction_worker_uxid", r.p("worker_uxid"), r.p("year") + "-" + r.p("month"));
        List<JSONObject> products = perProduct(r, sales);
        double total = 0, profit = 0;
        for (JSONObject t : sales) total += t.optDouble("transaction_total", 0);
        for (JSONObject c : products) profit += c.optDouble("cart_sale_value") - c.optDouble("cart_base_total");
        return new JSONObject().put("transaction_sell_count", sales.size()).put("transaction_sell_total", total)
                .put("transaction_sell_profit", profit).put("report_cart_list", page(r, products));
    }
}
