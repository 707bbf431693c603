// Replaces the backend's "stock" module: the stock screens' lists and figures, read from the products' product_stock
// and the "stock" movements that Product.stockMove records; products' expiry dates.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

/**
 * Stocked products are GOODS and POINT items. Dates come as date_from / date_to ("yyyy-MM-dd", server time zone); the
 * stock at a moment is product_stock less the movements after it. An expiry date is product_exp (unix seconds) on the
 * product record; exp_list answers it as "exp_" rows whose exp_uxid is the product's uxid.
 */
class Stock implements StubServer.Module {

    @Override
    public Object call(String action, Req r) throws Exception {
        return switch (action) {
            case "stock_restock" -> page(r, "stock_list", stocked(r, p -> p.optDouble("product_stock", 0) <= 0), Req.ok(""));
            case "stock_data" -> data(r, Long.MAX_VALUE);
            case "stock_date" -> data(r, end(r.p("date_to")));
            case "stock_monitor" -> monitor(r);
            case "stock_history" -> history(r);
            case "exp_list" -> exps(r);
            case "exp_save" -> expSave(r);
            case "exp_delete" -> expDelete(r);
            default -> null;
        };
    }

    /** The outlet's GOODS and POINT products passing the test and the search, by name. */
    private static List<JSONObject> stocked(Req r, Predicate<JSONObject> test) {
        return Product.byName(Product.mine(r, "product", p -> List.of("GOODS", "POINT").contains(p.optString("product_type"))
                && test.test(p) && Product.matches(r.p("search"), p, "product_code", "product_name")), "product_name");
    }

    /** The page of rows after last_count under the list key, with the answer's other keys. */
    private static JSONObject page(Req r, String key, List<JSONObject> l, JSONObject answer) throws JSONException {
        int from = Math.min(l.size(), Math.max(0, r.num("last_count") == null ? 0 : r.num("last_count").intValue()));
        return answer.put(key, new JSONArray(l.subList(from, Math.min(l.size(), from + Product.PAGE))));
    }

    /** The last second of the day ("yyyy-MM-dd"); -1 when the text is no date. */
    private static long end(String date) {
        try {
            return LocalDate.parse(date).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond() - 1;
        } catch (DateTimeParseException e) {
            return -1;
        }
    }

    private static long start(String date) {
        long end = end(date);
        return end < 0 ? -1 : end + 1 - 24 * 3600;
    }

    /** The product's movements with a timestamp in [from, to]. */
    private static List<JSONObject> moves(Req r, JSONObject p, long from, long to) {
        return Product.mine(r, "stock", s -> s.optString("stock_product_uxid").equals(p.optString("product_uxid"))
                && s.optLong("stock_timestamp") >= from && s.optLong("stock_timestamp") <= to);
    }

    /** The product's stock at the end of second at: its stock now less what moved after. */
    private static double stockAt(Req r, JSONObject p, long at) {
        double stock = p.optDouble("product_stock", 0);
        for (JSONObject s : moves(r, p, at + 1, Long.MAX_VALUE)) stock -= s.optDouble("stock_amount", 0);
        return stock;
    }

    /** Copies of the products with product_stock as it was at that second; stock_total and stock_value of them all. */
    private static JSONObject data(Req r, long at) throws JSONException {
        if (at < 0) return Req.fail("Tanggal tidak valid");
        List<JSONObject> rows = new ArrayList<>();
        double total = 0, value = 0;
        for (JSONObject p : stocked(r, p -> true)) {
            double stock = at == Long.MAX_VALUE ? p.optDouble("product_stock", 0) : stockAt(r, p, at);
            rows.add(new JSONObject(p.toString()).put("product_stock", stock));
            total += stock;
            value += stock * p.optDouble("product_base_price", 0);
        }
        return page(r, "stock_list", rows, Req.ok("").put("stock_total", total).put("stock_value", value));
    }

    /** The products that moved in the period: stock_start, stock_in, stock_out (a positive sum) and product_stock at its end. */
    private static JSONObject monitor(Req r) throws JSONException {
        long from = start(r.p("date_from")), to = end(r.p("date_to"));
        if (from < 0 || to < 0 || from > to) return Req.fail("Periode tidak valid");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : stocked(r, p -> true)) {
            List<JSONObject> moves = moves(r, p, from, to);
            if (moves.isEmpty()) continue;
            double in = 0, out = 0, end = stockAt(r, p, to);
            for (JSONObject s : moves) {
                double amount = s.optDouble("stock_amount", 0);
                if (amount > 0) in += amount;
                else out -= amount;
            }
            rows.add(new JSONObject(p.toString()).put("product_stock", end).put("stock_in", in).put("stock_out", out)
                    .put("stock_start", end - in + out));
        }
        return page(r, "stock_list", rows, Req.ok(""));
    }

    /** Every movement of the outlet, newest first, matching the search in product name or note. */
    private static JSONObject history(Req r) throws JSONException {
        List<JSONObject> l = Product.mine(r, "stock", s -> Product.matches(r.p("search"), s, "stock_product_name", "stock_note"));
        Collections.reverse(l);
        return page(r, "stock_list", l, Req.ok(""));
    }

    // ---- expiry dates

    /** Products with an expiry date (the day's start), soonest first: RED once the day has passed, BLUE within 30 days. */
    private static JSONObject exps(Req r) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject p : Product.mine(r, "product", p -> p.optLong("product_exp") > 0
                && Product.matches(r.p("search"), p, "product_code", "product_name"))) {
            long exp = p.optLong("product_exp");
            // ExpDateRecyclerAdapter hands the image to Picasso unchecked, which refuses an empty path: a product without
            // an image gets the image host's default.png, which no upload fills, so the app shows its product_default.
            String image = p.optString("product_image").isEmpty() ? r.base + "files/product/default.png" : p.optString("product_image");
            rows.add(new JSONObject().put("exp_uxid", p.get("product_uxid")).put("exp_product_image", image)
                    .put("exp_product_name", p.optString("product_name")).put("exp_product_code", p.optString("product_code"))
                    .put("exp_color", exp + 24 * 3600 <= now ? "RED" : exp < now + 30 * 24 * 3600 ? "BLUE" : "").put("exp_timestamp", exp));
        }
        rows.sort(Comparator.comparingLong(o -> o.optLong("exp_timestamp")));
        return page(r, "exp_list", rows, Req.ok(""));
    }

    /** Gives the product found by its code (or else its name) the expiry date exp_timestamp. */
    private static JSONObject expSave(Req r) throws JSONException {
        String code = r.p("product_code").trim();
        JSONObject p = code.isEmpty() ? null : Product.find(r, "product", "product_code", code);
        if (p == null) for (JSONObject o : Product.mine(r, "product", o -> o.optString("product_name").equalsIgnoreCase(code))) p = o;
        Double exp = r.num("exp_timestamp");
        if (p == null) return Req.fail("Produk " + code + " tidak ditemukan");
        if (exp == null || exp <= 0) return Req.fail("Tanggal kedaluwarsa belum dipilih");
        p.put("product_exp", exp.longValue());
        return Req.ok("Tanggal kedaluwarsa " + p.optString("product_name") + " berhasil disimpan");
    }

    private static JSONObject expDelete(Req r) throws JSONException {
        JSONObject p = Product.find(r, "product", "product_uxid", r.p("exp_uxid"));
        if (p == null || !p.has("product_exp")) return Req.fail("Tanggal kedaluwarsa tidak ditemukan");
        p.remove("product_exp");
        return Req.ok("Tanggal kedaluwarsa " + p.optString("product_name") + " telah dihapus");
    }
}
