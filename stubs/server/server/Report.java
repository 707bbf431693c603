// Replaces the backend's "report" module: every figure summed from the stored closed transactions, their cart lines
// and the cash flows.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads "transaction" records (transaction_type sell/buy/rsell/rbuy, transaction_status "closed",
 * transaction_timestamp, transaction_total, _value, _discount_price, transaction_worker_/_customer_/_supplier_uxid and
 * _realname), their "cart" lines (transaction_uxid, cart_product_uxid/_name/_unit, cart_amount, cart_sale_value,
 * cart_base_total) and "cashflow" records. A period comes as day, month, year (a day, month or year) or date_from and
 * date_to ("yyyy-MM-dd", server time zone); lists are paged from last_count, 20 rows a page.
 * <pre>
 * transaction_&lt;type&gt;_&lt;day|month&gt;_load, _search (search)  -> report_transaction_list, newest first
 * general_report_&lt;day|month|year|period&gt;_load            -> the period's sums (see general())
 * product_sell_&lt;day|month|year&gt;_load                     -> report_cart_list per product, report_total
 * rating_&lt;customer|supplier|staf&gt;_&lt;month|year&gt;_load       -> rating_list per contact or worker, report_total
 * staf_report_month_load                                   -> rating_list of every staff member, by name
 * </pre>
 */
class Report implements StubServer.Module {
    static final int PAGE = 20;
    private static final Pattern LIST = Pattern.compile("transaction_(sell|buy|rsell|rbuy)_(day|month)_(load|search)"),
            GENERAL = Pattern.compile("general_report_(day|month|year|period)_load"), PRODUCT = Pattern.compile("product_sell_(day|month|year)_load"),
            RATING = Pattern.compile("rating_(customer|supplier|staf)_(month|year)_load");

    @Override
    public Object call(String action, Req r) throws Exception {
        Matcher m;
        if ((m = LIST.matcher(action)).matches()) return list(r, m.group(1), when(r, m.group(2)), m.group(3).equals("search") ? r.p("search") : "");
        if ((m = GENERAL.matcher(action)).matches()) return general(r, when(r, m.group(1)));
        if ((m = PRODUCT.matcher(action)).matches()) {
            List<JSONObject> rows = perProduct(r, closed(r, "sell", when(r, m.group(1))));
            return new JSONObject().put("report_cart_list", page(r, rows)).put("report_total", sum(rows, "cart_sale_value"));
        }
        if ((m = RATING.matcher(action)).matches()) {
            String who = m.group(1);
            return rating(r, who.equals("supplier") ? "buy" : "sell", who.equals("staf") ? "worker" : who, when(r, m.group(2)));
        }
        return switch (action) {
            case "worker_app_report_month_load" -> worker(r);
            case "sales_by_customer_all_load" -> products(r, sales(r, "transaction_customer_uxid", r.p("customer_uxid"), ""));
            case "sales_by_customer_month_load" -> products(r, sales(r, "transaction_customer_uxid", r.p("customer_uxid"), r.p("year") + "-" + r.p("month")));
            case "sales_by_customer_year_load" -> products(r, sales(r, "transaction_customer_uxid", r.p("customer_uxid"), r.p("year")));
            case "staf_report_month_load" -> stafs(r, when(r, "month"));
            default -> null;
        };
    }

    private static String two(String n) {
        try {
            return String.format("%02d", Integer.parseInt(n.trim()));
        } catch (NumberFormatException e) {
            return n;
        }
    }

    /** The dates ("yyyy-MM-dd") of the period asked; null when date_from and date_to make no period. */
    static Predicate<String> when(Req r, String period) {
        if (period.equals("period")) {
            try {
                String from = LocalDate.parse(r.p("date_from")).toString(), to = LocalDate.parse(r.p("date_to")).toString();
                return from.compareTo(to) > 0 ? null : d -> d.compareTo(from) >= 0 && d.compareTo(to) <= 0;
            } catch (DateTimeParseException e) {
                return null;
            }
        }
        String prefix = r.p("year").trim() + (period.equals("year") ? "" : "-" + two(r.p("month"))) + (period.equals("day") ? "-" + two(r.p("day")) : "");
        return d -> d.startsWith(prefix);
    }

    static String date(long timestamp) {
        return LocalDate.ofInstant(Instant.ofEpochSecond(timestamp), ZoneId.systemDefault()).toString();
    }

    /** The outlet's closed transactions of the type dated in the period. */
    static List<JSONObject> closed(Req r, String type, Predicate<String> when) {
        return Product.mine(r, "transaction", t -> t.optString("transaction_type").equals(type) && t.optString("transaction_status").equals("closed")
                && when.test(date(t.optLong("transaction_timestamp"))));
    }

    /** The outlet's closed sales with key = value whose date starts with period. */
    static List<JSONObject> sales(Req r, String key, String value, String period) {
        List<JSONObject> l = closed(r, "sell", d -> d.startsWith(period));
        l.removeIf(t -> !t.optString(key).equals(value));
        return l;
    }

    static List<JSONObject> lines(Req r, JSONObject t) {
        return r.db.where("cart", "transaction_uxid", t.optString("transaction_uxid"));
    }

    /** The cart lines of the sales summed per product (cart_uxid = the product's uxid), best selling first. */
    static List<JSONObject> perProduct(Req r, List<JSONObject> sales) throws JSONException {
        Map<String, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject t : sales)
            for (JSONObject c : lines(r, t)) {
                String product = c.optString("cart_product_uxid");
                JSONObject row = rows.get(product);
                if (row == null) rows.put(product, row = new JSONObject().put("cart_uxid", product).put("cart_product_uxid", product)
                        .put("cart_product_name", c.optString("cart_product_name")).put("cart_product_unit", c.optString("cart_product_unit")));
                for (String k : new String[]{"cart_amount", "cart_sale_value", "cart_base_total"})
                    row.put(k, row.optDouble(k, 0) + c.optDouble(k, 0));
            }
        return sorted(new ArrayList<>(rows.values()), "cart_sale_value");
    }

    private static List<JSONObject> sorted(List<JSONObject> rows, String key) {
        rows.sort(Comparator.comparingDouble((JSONObject c) -> c.optDouble(key)).reversed());
        return rows;
    }

    private static double sum(List<JSONObject> rows, String key) {
        double sum = 0;
        for (JSONObject o : rows) sum += o.optDouble(key, 0);
        return sum;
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
        double profit = 0;
        for (JSONObject c : products) profit += c.optDouble("cart_sale_value") - c.optDouble("cart_base_total");
        return new JSONObject().put("transaction_sell_count", sales.size()).put("transaction_sell_total", sum(sales, "transaction_total"))
                .put("transaction_sell_profit", profit).put("report_cart_list", page(r, products));
    }

    /** The closed transactions of the type in the period matching the search, newest first. */
    private static JSONObject list(Req r, String type, Predicate<String> when, String search) throws JSONException {
        if (when == null) return Req.fail("Periode tidak valid");
        List<JSONObject> l = closed(r, type, when);
        l.removeIf(t -> !Product.matches(search, t, "transaction_number", "transaction_customer_realname", "transaction_supplier_realname",
                "transaction_worker_realname"));
        l.sort(Comparator.comparingLong((JSONObject t) -> t.optLong("transaction_timestamp")).reversed());
        JSONArray rows = page(r, l);
        for (int i = 0; i < rows.length(); i++) rows.put(i, new JSONObject(rows.getJSONObject(i).toString()).put("transaction_status", "OK"));
        return new JSONObject().put("report_transaction_list", rows);
    }

    /** What a sale (or a sales return) is worth above its purchase price: its value after the discount less its lines' cost. */
    private static double margin(Req r, JSONObject t) {
        double margin = t.optDouble("transaction_value", 0) - t.optDouble("transaction_discount_price", 0);
        for (JSONObject c : lines(r, t)) margin -= c.optDouble("cart_base_total", 0);
        return margin;
    }

    /**
     * The period's sales (how many, total), sales returns, purchases and purchase returns (totals), the gross profit
     * (sales' margin less the returns'), and the money into and out of the cashboxes (moves between cashboxes left out).
     */
    private static JSONObject general(Req r, Predicate<String> when) throws JSONException {
        if (when == null) return Req.fail("Periode tidak valid");
        JSONObject answer = new JSONObject();
        double profit = 0, in = 0, out = 0;
        for (String type : new String[]{"sell", "rsell", "buy", "rbuy"}) {
            List<JSONObject> l = closed(r, type, when);
            answer.put("transaction_" + type + "_total", sum(l, "transaction_total"));
            if (type.equals("sell")) answer.put("transaction_sell_count", l.size());
            for (JSONObject t : l) profit += type.equals("sell") ? margin(r, t) : type.equals("rsell") ? -margin(r, t) : 0;
        }
        for (JSONObject f : Product.mine(r, "cashflow", f -> !f.optString("cashflow_type").equals("transfer")
                && when.test(date(f.optLong("cashflow_timestamp"))))) {
            double v = f.optDouble("cashflow_value", 0);
            if (v > 0) in += v;
            else out -= v;
        }
        return answer.put("transaction_sell_profit", profit).put("cashflow_in", in).put("cashflow_out", out);
    }

    /** A row of a ranking: the contact or worker, how many transactions and their total. */
    private static JSONObject row(String uxid, String realname, List<JSONObject> transactions) throws JSONException {
        return new JSONObject().put("rating_uxid", uxid).put("rating_realname", realname).put("rating_count", transactions.size())
                .put("rating_total", sum(transactions, "transaction_total"));
    }

    /** The period's closed transactions of the type per transaction_&lt;who&gt;_uxid (none left out), highest total first. */
    private static JSONObject rating(Req r, String type, String who, Predicate<String> when) throws JSONException {
        Map<String, List<JSONObject>> by = new LinkedHashMap<>();
        for (JSONObject t : closed(r, type, when)) {
            String uxid = t.optString("transaction_" + who + "_uxid");
            if (!uxid.isEmpty()) by.computeIfAbsent(uxid, u -> new ArrayList<>()).add(t);
        }
        List<JSONObject> rows = new ArrayList<>();
        for (Map.Entry<String, List<JSONObject>> e : by.entrySet())
            rows.add(row(e.getKey(), e.getValue().get(0).optString("transaction_" + who + "_realname"), e.getValue()));
        return new JSONObject().put("rating_list", page(r, sorted(rows, "rating_total"))).put("report_total", sum(rows, "rating_total"));
    }

    /** Every staff member of the outlet, by name, with their sales of the period. */
    private static JSONObject stafs(Req r, Predicate<String> when) throws JSONException {
        List<JSONObject> sales = closed(r, "sell", when), rows = new ArrayList<>();
        for (JSONObject s : Product.byName(Product.mine(r, "staf", s -> true), "staf_realname")) {
            String uxid = s.optString("staf_uxid");
            rows.add(row(uxid, s.optString("staf_realname"), sales.stream().filter(t -> t.optString("transaction_worker_uxid").equals(uxid)).toList()));
        }
        return new JSONObject().put("rating_list", page(r, rows)).put("report_total", sum(rows, "rating_total"));
    }
}
