// Replaces the backend's "product" module: categories, products (goods, services, packs, point items), pack contents,
// product images and photos, stock kept on the product with every movement recorded, the product library, discounts,
// price levels and price history.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

/**
 * Tables (each record with its outlet's otl_uxid): "category"; "product" (product_type GOODS, SERVICES, PACK or POINT,
 * product_category_name, product_stock, product_image ...); "pack" (one item of a PACK product: pack_product_uxid,
 * pack_item_product_uxid, pack_item_product_amount ...); "stock" (one movement: stock_product_uxid, stock_amount signed,
 * stock_balance after it, stock_note, stock_timestamp); "photo" (an uploaded product image, photo_reference_uxid = the
 * product, served under /files/product/; listed and deleted by the Photo module, kept when its product is deleted);
 * "lib" (the product library: common products the backend keeps for every outlet, no otl_uxid); "discount" (a product's
 * cart discounts and promo) and "level" (its price levels), both with product_uxid and deleted with their product.
 * Transactions move stock through stockMove; the sales module prices a line with price().
 */
class Product implements StubServer.Module {
    static final int PAGE = 20;

    @Override
    public Object call(String action, Req r) throws Exception {
        return switch (action) {
            case "category_list", "category_search" -> categories(r, c -> true);
            case "category_product_sell_list", "category_product_sell_search" -> categories(r, c -> !mine(r, "product",
                    p -> p.optString("product_category_name").equals(c.optString("category_name")) && !p.optString("product_type").equals("POINT")).isEmpty());
            case "category_save" -> categorySave(r, new JSONObject().put("category_uxid", Store.uxid()).put("otl_uxid", otl(r)));
            case "category_update" -> categorySave(r, find(r, "category", "category_uxid", r.p("category_uxid")));
            case "category_delete" -> categoryDelete(r);
            case "product_goods_list", "product_goods_search" -> products(r, p -> p.optString("product_type").equals("GOODS"));
            case "product_services_list", "product_services_search" -> products(r, p -> p.optString("product_type").equals("SERVICES"));
            case "product_pack_list", "product_pack_search" -> products(r, p -> p.optString("product_type").equals("PACK"));
            case "product_point_list", "product_point_search" -> products(r, p -> p.optString("product_type").equals("POINT"));
            case "product_sell_list", "product_sell_search" -> products(r, p -> !p.optString("product_type").equals("POINT"));
            case "product_save" -> productSave(r, new JSONObject().put("product_uxid", Store.uxid()).put("otl_uxid", otl(r))
                    .put("product_type", r.p("product_type")).put("product_stock", 0).put("product_image", "")
                    .put("product_timestamp", System.currentTimeMillis() / 1000));
            case "product_update" -> productSave(r, find(r, "product", "product_uxid", r.p("product_uxid")));
            case "product_delete" -> productDelete(r);
            case "product_image_upload" -> upload(r, "image", true);
            case "product_photo_upload" -> upload(r, "photo", false);
            case "product_photo_list" -> new JSONObject().put("photo_list", new JSONArray(mine(r, "photo", p -> p.optString("photo_reference_uxid").equals(r.p("product_uxid")))));
            case "product_photo_add_url" -> photoAddUrl(r);
            case "product_gimage_search" -> gimageSearch(r);
            case "product_stock_add" -> stockAdd(r);
            case "product_stock_edit" -> stockEdit(r);
            case "product_stock_history" -> stockHistory(r);
            case "pack_list" -> pack(r, find(r, "product", "product_uxid", r.p("product_uxid")));
            case "pack_add" -> packAdd(r);
            case "pack_update" -> packUpdate(r);
            case "product_lib_list", "product_lib_search" -> libList(r);
            case "product_lib_info" -> libInfo(r);
            case "discount_cart_open" -> discounts(r, find(r, "product", "product_uxid", r.p("product_uxid")), "");
            case "discount_cart_save" -> discountSave(r, find(r, "product", "product_uxid", r.p("product_uxid")), null);
            case "discount_cart_update", "discount_cart_delete" -> discountChange(r, action.endsWith("delete"));
            case "discount_promo_open", "discount_promo_save", "discount_promo_delete" -> promo(r, action.substring(15));
            case "level_list" -> levels(r, find(r, "product", "product_uxid", r.p("product_uxid")), "");
            case "level_save" -> levelSave(r);
            case "level_delete" -> levelDelete(r);
            case "product_price_history_customer" -> new JSONObject().put("cart_list", new JSONArray(history(r.db, otl(r), "sell",
                    "transaction_customer_uxid", r.p("customer_uxid"), r.p("product_uxid"))));
            case "product_price_history_supplier" -> new JSONObject().put("cart_list", new JSONArray(history(r.db, otl(r), "buy",
                    "transaction_supplier_uxid", r.p("supplier_uxid"), r.p("product_uxid"))));
            default -> null;
        };
    }

    static String otl(Req r) {
        return r.otl(r.account()).optString("otl_uxid");
    }

    /** The caller's outlet's records of the table that pass the test. */
    static List<JSONObject> mine(Req r, String table, Predicate<JSONObject> test) {
        String otl = otl(r);
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : r.db.all(table)) if (o.optString("otl_uxid").equals(otl) && test.test(o)) out.add(o);
        return out;
    }

    static JSONObject find(Req r, String table, String key, String value) {
        List<JSONObject> l = mine(r, table, o -> o.optString(key).equals(value));
        return l.isEmpty() ? null : l.get(0);
    }

    /** True when every word of the search is found in one of the keys' values (case-insensitive). */
    static boolean matches(String search, JSONObject o, String... keys) {
        StringBuilder text = new StringBuilder();
        for (String k : keys) text.append(o.optString(k)).append(' ');
        String t = text.toString().toLowerCase(Locale.ROOT);
        for (String word : search.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!t.contains(word)) return false;
        return true;
    }

    static List<JSONObject> byName(List<JSONObject> l, String key) {
        l.sort(Comparator.comparing(o -> o.optString(key).toLowerCase(Locale.ROOT)));
        return l;
    }

    // ---- categories

    private static JSONObject categories(Req r, Predicate<JSONObject> test) throws JSONException {
        return new JSONObject().put("category_list", new JSONArray(byName(mine(r, "category",
                c -> test.test(c) && matches(r.p("search"), c, "category_name")), "category_name")));
    }

    private static JSONObject categorySave(Req r, JSONObject c) throws JSONException {
        if (c == null) return Req.fail("Kategori tidak ditemukan");
        String name = r.p("category_name").trim().toUpperCase(Locale.ROOT);
        if (name.isEmpty()) return Req.fail("Nama kategori tidak boleh kosong");
        JSONObject same = find(r, "category", "category_name", name);
        if (same != null && same != c) return Req.fail("Kategori " + name + " sudah ada");
        if (!c.has("category_name")) r.db.add("category", c);
        else for (JSONObject p : mine(r, "product", p -> p.optString("product_category_name").equals(c.optString("category_name"))))
            p.put("product_category_name", name);
        c.put("category_name", name);
        return Req.ok("Kategori " + name + " berhasil disimpan").put("category", c);
    }

    private static JSONObject categoryDelete(Req r) throws JSONException {
        JSONObject c = find(r, "category", "category_uxid", r.p("category_uxid"));
        if (c == null) return Req.fail("Kategori tidak ditemukan");
        for (JSONObject p : mine(r, "product", p -> p.optString("product_category_name").equals(c.optString("category_name"))))
            p.put("product_category_name", "");
        r.db.all("category").remove(c);
        return Req.ok("Kategori " + c.optString("category_name") + " telah dihapus");
    }

    // ---- products

    /** One page of the products that pass the test, by name, in category_name and matching search. */
    private static JSONObject products(Req r, Predicate<JSONObject> test) throws JSONException {
        return page(r, "product_list", byName(mine(r, "product", p -> test.test(p)
                && (r.p("category_name").isEmpty() || p.optString("product_category_name").equals(r.p("category_name")))
                && matches(r.p("search"), p, "product_code", "product_name")), "product_name"));
    }

    /** The PAGE records after last_count, as the list under key. */
    static JSONObject page(Req r, String key, List<JSONObject> l) throws JSONException {
        int from = Math.min(l.size(), Math.max(0, r.num("last_count") == null ? 0 : r.num("last_count").intValue()));
        return new JSONObject().put(key, new JSONArray(l.subList(from, Math.min(l.size(), from + PAGE))));
    }

    private static JSONObject productSave(Req r, JSONObject p) throws JSONException {
        if (p == null) return Req.fail("Produk tidak ditemukan");
        String name = r.p("product_name").trim(), code = r.p("product_code").trim(), category = r.p("product_category_name").trim();
        if (!List.of("GOODS", "SERVICES", "PACK", "POINT").contains(p.optString("product_type"))) return Req.fail("Jenis produk tidak valid");
        if (name.isEmpty()) return Req.fail("Nama produk tidak boleh kosong");
        if (!code.isEmpty()) {
            JSONObject same = find(r, "product", "product_code", code);
            if (same != null && same != p) return Req.fail("Kode " + code + " sudah dipakai " + same.optString("product_name"));
        }
        if (!category.isEmpty() && find(r, "category", "category_name", category) == null) return Req.fail("Kategori tidak ditemukan");
        boolean added = !p.has("product_name");
        p.put("product_name", name).put("product_code", code).put("product_category_name", category)
                .put("product_unit", r.p("product_unit").trim()).put("product_sale_price", r.num("product_sale_price") == null ? 0 : r.num("product_sale_price"));
        if (!p.optString("product_type").equals("PACK")) p.put("product_base_price", r.num("product_base_price") == null ? 0 : r.num("product_base_price"));
        else if (added) p.put("product_base_price", 0);
        if (added) r.db.add("product", p);
        for (JSONObject item : mine(r, "pack", k -> k.optString("pack_item_product_uxid").equals(p.optString("product_uxid"))))
            item.put("pack_item_product_name", name).put("pack_item_product_unit", p.optString("product_unit"));
        return Req.ok("Produk " + name + " berhasil disimpan").put("product", p);
    }

    private static JSONObject productDelete(Req r) throws JSONException {
        JSONObject p = find(r, "product", "product_uxid", r.p("product_uxid"));
        if (p == null) return Req.fail("Produk tidak ditemukan");
        String uxid = p.optString("product_uxid");
        r.db.all("product").remove(p);
        r.db.all("discount").removeIf(d -> d.optString("product_uxid").equals(uxid));
        r.db.all("level").removeIf(l -> l.optString("product_uxid").equals(uxid));
        for (JSONObject k : mine(r, "pack", k -> k.optString("pack_product_uxid").equals(uxid) || k.optString("pack_item_product_uxid").equals(uxid))) {
            r.db.all("pack").remove(k);
            JSONObject pack = find(r, "product", "product_uxid", k.optString("pack_product_uxid"));
            if (pack != null) packPrice(r, pack);
        }
        return Req.ok("Produk " + p.optString("product_name") + " telah dihapus");
    }

    // ---- images and photos

    /** Keeps an uploaded image as a photo of the product; the main image (or a product without one) takes it as product_image. */
    private static JSONObject upload(Req r, String field, boolean main) throws JSONException {
        JSONObject p = find(r, "product", "product_uxid", r.p("product_uxid"));
        Req.Upload file = r.files.get(field);
        if (p == null) return Req.fail("Produk tidak ditemukan");
        if (file == null || file.data().length == 0) return Req.fail("Gambar belum dipilih");
        String name = Store.uxid() + "_" + file.name().replaceAll("[^A-Za-z0-9._-]", "_");
        r.db.files.put("product/" + name, file.data());
        File.stored(r.db, otl(r), "product/" + name, "product/" + file.name(), file.data().length, null);
        JSONObject photo = addPhoto(r, p, name);
        if (main || p.optString("product_image").isEmpty()) p.put("product_image", photo.getString("photo_url"));
        return Req.ok(main ? "Gambar produk berhasil disimpan" : "Foto berhasil ditambahkan").put("product", p).put("photo", photo);
    }

    private static JSONObject addPhoto(Req r, JSONObject p, String file) throws JSONException {
        return r.db.add("photo", new JSONObject().put("photo_uxid", Store.uxid()).put("photo_type", "PRODUCT")
                .put("photo_reference_uxid", p.getString("product_uxid")).put("photo_title", p.optString("product_name"))
                .put("photo_detail", p.optString("product_code")).put("photo_image", file).put("photo_image_url_filename", file)
                .put("photo_host", r.base + "files/product/").put("photo_url", r.base + "files/product/" + file)
                .put("photo_timestamp", System.currentTimeMillis() / 1000).put("otl_uxid", otl(r)));
    }

    /** Takes an image the server holds (one the image search offered) as the product's new main image and photo. */
    private static JSONObject photoAddUrl(Req r) throws JSONException {
        JSONObject p = find(r, "product", "product_uxid", r.p("product_uxid"));
        if (p == null) return Req.fail("Produk tidak ditemukan");
        String prefix = r.base + "files/product/", url = r.p("image_url");
        if (!url.startsWith(prefix) || !r.db.files.containsKey("product/" + url.substring(prefix.length())))
            return Req.fail("Gambar tidak ditemukan");
        addPhoto(r, p, url.substring(prefix.length()));
        p.put("product_image", url);
        return Req.ok("Gambar produk berhasil disimpan").put("product", p);
    }

    /** The outlet's photos whose product name or code matches the query, one per image file. */
    private static JSONObject gimageSearch(Req r) throws JSONException {
        JSONArray list = new JSONArray();
        List<String> seen = new ArrayList<>();
        for (JSONObject photo : mine(r, "photo", o -> matches(r.p("search"), o, "photo_title", "photo_detail")))
            if (!seen.contains(photo.optString("photo_url"))) {
                seen.add(photo.optString("photo_url"));
                list.put(new JSONObject().put("gimage_uxid", photo.get("photo_uxid")).put("gimage_url", photo.get("photo_url")));
            }
        return new JSONObject().put("gimage_list", list);
    }

    // ---- stock

    /** Moves the product's stock by amount (negative takes out) and records the movement; returns the "stock" record. */
    static JSONObject stockMove(Store db, JSONObject p, double amount, String note) throws JSONException {
        double balance = p.optDouble("product_stock", 0) + amount;
        p.put("product_stock", balance);
        return db.add("stock", new JSONObject().put("stock_uxid", Store.uxid()).put("stock_product_uxid", p.get("product_uxid"))
                .put("stock_product_name", p.optString("product_name")).put("stock_amount", amount).put("stock_balance", balance)
                .put("stock_note", note).put("stock_timestamp", System.currentTimeMillis() / 1000).put("otl_uxid", p.get("otl_uxid")));
    }

    private static JSONObject stockAdd(Req r) throws JSONException {
        JSONObject p = find(r, "product", "product_uxid", r.p("product_uxid"));
        Double amount = r.num("stock_amount");
        if (p == null) return Req.fail("Produk tidak ditemukan");
        if (amount == null || amount == 0) return Req.fail("Jumlah stok harus diisi");
        if (p.optDouble("product_stock", 0) + amount < 0) return Req.fail("Stok " + p.optString("product_name") + " tidak cukup");
        stockMove(r.db, p, amount, r.p("stock_note").trim().isEmpty() ? (amount > 0 ? "Tambah stok" : "Kurangi stok") : r.p("stock_note").trim());
        return Req.ok("Stok " + p.optString("product_name") + " berhasil disimpan").put("product", p);
    }

    private static JSONObject stockEdit(Req r) throws JSONException {
        JSONObject p = find(r, "product", "product_uxid", r.p("product_uxid"));
        Double stock = r.num("product_stock");
        if (p == null) return Req.fail("Produk tidak ditemukan");
        if (stock == null || stock < 0) return Req.fail("Stok tidak valid");
        double change = stock - p.optDouble("product_stock", 0);
        if (change != 0) stockMove(r.db, p, change, r.p("stock_note").trim().isEmpty() ? "Koreksi stok" : r.p("stock_note").trim());
        return Req.ok("Stok " + p.optString("product_name") + " berhasil disimpan").put("product", p);
    }

    /** The product's movements, newest first, one page after last_count. */
    private static JSONObject stockHistory(Req r) throws JSONException {
        List<JSONObject> l = mine(r, "stock", s -> s.optString("stock_product_uxid").equals(r.p("product_uxid")));
        Collections.reverse(l);
        int from = Math.min(l.size(), Math.max(0, r.num("last_count") == null ? 0 : r.num("last_count").intValue()));
        return new JSONObject().put("stock_list", new JSONArray(l.subList(from, Math.min(l.size(), from + PAGE))));
    }

    // ---- pack contents

    /** The pack product (its base price the sum of its items) and its items. */
    private static JSONObject pack(Req r, JSONObject pack) throws JSONException {
        if (pack == null) return Req.fail("Produk paket tidak ditemukan");
        return Req.ok("").put("product", pack).put("pack_list", new JSONArray(packPrice(r, pack)));
    }

    private static List<JSONObject> packPrice(Req r, JSONObject pack) throws JSONException {
        List<JSONObject> items = mine(r, "pack", k -> k.optString("pack_product_uxid").equals(pack.optString("product_uxid")));
        double total = 0;
        for (JSONObject k : items) total += k.optDouble("pack_item_product_value", 0);
        pack.put("product_base_price", total);
        return items;
    }

    private static JSONObject packAdd(Req r) throws JSONException {
        JSONObject pack = find(r, "product", "product_uxid", r.p("product_uxid")), item = find(r, "product", "product_uxid", r.p("item_product_uxid"));
        if (pack == null || item == null) return Req.fail("Produk tidak ditemukan");
        if (!item.optString("product_type").equals("GOODS")) return Req.fail("Isi paket hanya produk barang");
        JSONObject k = null;
        for (JSONObject o : mine(r, "pack", o -> o.optString("pack_product_uxid").equals(pack.optString("product_uxid"))
                && o.optString("pack_item_product_uxid").equals(item.optString("product_uxid")))) k = o;
        if (k == null) k = r.db.add("pack", new JSONObject().put("pack_uxid", Store.uxid()).put("pack_product_uxid", pack.get("product_uxid"))
                .put("pack_item_product_uxid", item.get("product_uxid")).put("pack_item_product_name", item.optString("product_name"))
                .put("pack_item_product_unit", item.optString("product_unit")).put("pack_item_product_amount", 0).put("otl_uxid", otl(r)));
        double amount = k.optDouble("pack_item_product_amount", 0) + 1, price = item.optDouble("product_base_price", 0);
        k.put("pack_item_product_price", price).put("pack_item_product_amount", amount).put("pack_item_product_value", price * amount);
        return pack(r, pack);
    }

    /** Sets an item's amount; an amount of 0 takes the item out of the pack. */
    private static JSONObject packUpdate(Req r) throws JSONException {
        JSONObject k = find(r, "pack", "pack_uxid", r.p("pack_uxid"));
        Double amount = r.num("pack_item_product_amount");
        if (k == null) return Req.fail("Item paket tidak ditemukan");
        if (amount == null || amount < 0) return Req.fail("Jumlah tidak valid");
        if (amount == 0) r.db.all("pack").remove(k);
        else k.put("pack_item_product_amount", amount).put("pack_item_product_value", k.optDouble("pack_item_product_price", 0) * amount);
        return pack(r, find(r, "product", "product_uxid", k.optString("pack_product_uxid")));
    }

    // ---- product library

    /** The seeded catalogue: code, name, unit, buying and selling price. */
    private static final String[][] LIB = {
            {"8990000000011", "Air Mineral 600 ml", "BTL", "2500", "3500"},
            {"8990000000028", "Beras Premium 5 kg", "KARUNG", "62000", "70000"},
            {"8990000000035", "Gula Pasir 1 kg", "KG", "15000", "17500"},
            {"8990000000042", "Minyak Goreng 1 L", "BTL", "16000", "18500"},
            {"8990000000059", "Mi Instan Goreng", "PCS", "2800", "3500"},
            {"8990000000066", "Kopi Bubuk 165 g", "PCS", "12000", "14500"},
            {"8990000000073", "Teh Celup isi 25", "BOX", "6000", "7500"},
            {"8990000000080", "Sabun Mandi 85 g", "PCS", "3500", "4500"},
            {"8990000000097", "Susu UHT 200 ml", "KOTAK", "4500", "6000"},
            {"8990000000103", "Telur Ayam 1 kg", "KG", "26000", "29000"}};

    /** The library's records (product_ keys) that pass the test; the catalogue is filled the first time it is read. */
    static List<JSONObject> lib(Store db, Predicate<JSONObject> test) throws JSONException {
        if (db.all("lib").isEmpty()) for (String[] p : LIB)
            db.add("lib", new JSONObject().put("product_uxid", "lib" + p[0]).put("product_code", p[0]).put("product_name", p[1])
                    .put("product_type", "GOODS").put("product_unit", p[2]).put("product_base_price", Double.parseDouble(p[3]))
                    .put("product_sale_price", Double.parseDouble(p[4])).put("product_category_name", "").put("product_image", ""));
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject p : db.all("lib")) if (test.test(p)) out.add(p);
        return out;
    }

    private static JSONObject libList(Req r) throws JSONException {
        r.account();
        return page(r, "product_list", byName(lib(r.db, p -> matches(r.p("search"), p, "product_code", "product_name")), "product_name"));
    }

    /** The library product with this code, which the app offers to add to the outlet. */
    private static JSONObject libInfo(Req r) throws JSONException {
        r.account();
        String code = r.p("code").trim();
        List<JSONObject> l = lib(r.db, p -> !code.isEmpty() && p.optString("product_code").equalsIgnoreCase(code));
        if (l.isEmpty()) return Req.fail("Kode " + code + " tidak ada di Pustaka Produk");
        return Req.ok(l.get(0).getString("product_name") + " ditemukan di Pustaka Produk").put("product_info", l.get(0));
    }

    // ---- discounts: discount_type PERCENTAGE or MONEY (per unit) of discount_value; a cart discount holds from discount_amount
    // on, the product's promo (discount_end above 0) between discount_start and discount_end (unix seconds)

    static double discounted(double price, JSONObject d) {
        double value = d.optDouble("discount_value", 0);
        return Math.max(0, d.optString("discount_type").equals("PERCENTAGE") ? price - price * value / 100 : price - value);
    }

    private static List<JSONObject> discountsOf(Req r, JSONObject p, boolean promo) {
        return mine(r, "discount", d -> d.optString("product_uxid").equals(p.optString("product_uxid")) && (d.optLong("discount_end") > 0) == promo);
    }

    private static JSONObject priced(JSONObject p, JSONObject d) throws JSONException {
        return d.put("discount_product_unit", p.optString("product_unit")).put("discount_price_after_discount", discounted(p.optDouble("product_sale_price", 0), d));
    }

    /** The product and its cart discounts by amount, priced from its sale price now. */
    private static JSONObject discounts(Req r, JSONObject p, String message) throws JSONException {
        if (p == null) return Req.fail("Produk tidak ditemukan");
        List<JSONObject> l = discountsOf(r, p, false);
        l.sort(Comparator.comparingDouble(d -> d.optDouble("discount_amount")));
        for (JSONObject d : l) priced(p, d);
        return Req.ok(message).put("product", p).put("discount_list", new JSONArray(l));
    }

    /** The refusal of the sent discount_value for the product, or null when it holds. */
    private static JSONObject badValue(Req r, JSONObject p) throws JSONException {
        Double value = r.num("discount_value");
        if (value == null || value <= 0) return Req.fail("Nilai diskon harus diisi");
        if (value > (r.p("discount_type").equals("PERCENTAGE") ? 100 : p.optDouble("product_sale_price", 0))) return Req.fail("Diskon melebihi harga jual");
        return null;
    }

    /** d, or a new discount of the product when null, with the sent discount_type and discount_value. */
    private static JSONObject setValue(Req r, JSONObject p, JSONObject d) throws JSONException {
        if (d == null) d = r.db.add("discount", new JSONObject().put("discount_uxid", Store.uxid()).put("product_uxid", p.get("product_uxid"))
                .put("discount_amount", 0).put("discount_start", 0).put("discount_end", 0).put("otl_uxid", otl(r)));
        return d.put("discount_type", r.p("discount_type").equals("PERCENTAGE") ? "PERCENTAGE" : "MONEY").put("discount_value", r.num("discount_value").doubleValue());
    }

    /** Adds (d null) or changes a cart discount; one per minimum amount. */
    private static JSONObject discountSave(Req r, JSONObject p, JSONObject d) throws JSONException {
        if (p == null) return Req.fail("Produk tidak ditemukan");
        Double amount = r.num("discount_amount");
        if (amount == null || amount <= 0) return Req.fail("Jumlah minimal harus diisi");
        for (JSONObject o : discountsOf(r, p, false))
            if (o != d && o.optDouble("discount_amount") == amount) return Req.fail("Diskon untuk jumlah " + num(amount) + " sudah ada");
        JSONObject refused = badValue(r, p);
        if (refused != null) return refused;
        setValue(r, p, d).put("discount_amount", amount.doubleValue());
        return discounts(r, p, "Diskon berhasil disimpan");
    }

    private static JSONObject discountChange(Req r, boolean delete) throws JSONException {
        JSONObject d = find(r, "discount", "discount_uxid", r.p("discount_uxid"));
        JSONObject p = d == null ? null : find(r, "product", "product_uxid", d.optString("product_uxid"));
        if (p == null) return Req.fail("Diskon tidak ditemukan");
        if (!delete) return discountSave(r, p, d);
        r.db.all("discount").remove(d);
        return discounts(r, p, "Diskon telah dihapus");
    }

    /** Opens, saves or deletes the product's promo. */
    private static JSONObject promo(Req r, String action) throws JSONException {
        JSONObject p = find(r, "product", "product_uxid", r.p("product_uxid"));
        if (p == null) return Req.fail("Produk tidak ditemukan");
        List<JSONObject> l = discountsOf(r, p, true);
        JSONObject d = l.isEmpty() ? null : l.get(0), answer = Req.ok("").put("product", p);
        if (action.equals("delete")) {
            if (d == null) return Req.fail(p.optString("product_name") + " tidak punya promo");
            r.db.all("discount").remove(d);
            return answer.put("message", "Promo " + p.optString("product_name") + " telah dihapus");
        }
        if (action.equals("save")) {
            Double start = r.num("discount_start"), end = r.num("discount_end");
            JSONObject refused = badValue(r, p);
            if (refused != null) return refused;
            if (start == null || end == null || end <= 0) return Req.fail("Periode promo harus diisi");
            if (end < start) return Req.fail("Tanggal akhir promo sebelum tanggal mulai");
            d = setValue(r, p, d).put("discount_start", start.longValue()).put("discount_end", end.longValue());
            answer.put("message", "Promo " + p.optString("product_name") + " berhasil disimpan");
        }
        return d == null ? answer : answer.put("discount", priced(p, d));
    }

    // ---- price levels: level_name, level_price from level_amount on (a level of amount 0 is only picked by hand)

    private static JSONObject levels(Req r, JSONObject p, String message) throws JSONException {
        if (p == null) return Req.fail("Produk tidak ditemukan");
        List<JSONObject> l = mine(r, "level", o -> o.optString("product_uxid").equals(p.optString("product_uxid")));
        l.sort(Comparator.comparingDouble(o -> o.optDouble("level_amount")));
        return Req.ok(message).put("product", p).put("level_list", new JSONArray(l));
    }

    private static JSONObject levelSave(Req r) throws JSONException {
        JSONObject p = find(r, "product", "product_uxid", r.p("product_uxid"));
        String name = r.p("level_name").trim().toUpperCase(Locale.ROOT);
        Double amount = r.num("level_amount"), price = r.num("level_price");
        if (p == null) return Req.fail("Produk tidak ditemukan");
        if (name.isEmpty()) return Req.fail("Nama level harus diisi");
        if (price == null || price <= 0) return Req.fail("Harga level harus diisi");
        if (amount == null || amount < 0) return Req.fail("Jumlah minimal tidak valid");
        for (JSONObject o : mine(r, "level", o -> o.optString("product_uxid").equals(p.optString("product_uxid"))))
            if (o.optString("level_name").equals(name)) return Req.fail("Level " + name + " sudah ada");
        r.db.add("level", new JSONObject().put("level_uxid", Store.uxid()).put("product_uxid", p.get("product_uxid")).put("level_name", name)
                .put("level_amount", amount.doubleValue()).put("level_price", price.doubleValue()).put("otl_uxid", otl(r)));
        return levels(r, p, "Level " + name + " berhasil disimpan");
    }

    private static JSONObject levelDelete(Req r) throws JSONException {
        JSONObject l = find(r, "level", "level_uxid", r.p("level_uxid"));
        if (l == null) return Req.fail("Level tidak ditemukan");
        r.db.all("level").remove(l);
        return levels(r, find(r, "product", "product_uxid", l.optString("product_uxid")), "Level " + l.optString("level_name") + " telah dihapus");
    }

    // ---- prices for the sales module

    /**
     * Copies of the product's lines ("cart") in the outlet's closed transactions of the type whose party key equals uxid (""
     * any), newest first, at most PAGE; each with cart_customer_uxid and cart_supplier_realname of its transaction.
     */
    static List<JSONObject> history(Store db, String otl, String type, String key, String uxid, String productUxid) throws JSONException {
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject t : db.where("transaction", "otl_uxid", otl))
            if (t.optString("transaction_type").equals(type) && t.optString("transaction_status").equals("closed") && (uxid.isEmpty() || t.optString(key).equals(uxid)))
                for (JSONObject c : db.where("cart", "transaction_uxid", t.optString("transaction_uxid")))
                    if (c.optString("cart_product_uxid").equals(productUxid))
                        l.add(new JSONObject(c.toString()).put("cart_customer_uxid", t.optString("transaction_customer_uxid"))
                                .put("cart_supplier_realname", t.optString("transaction_supplier_realname")));
        l.sort(Comparator.comparingLong((JSONObject c) -> c.optLong("cart_timestamp")).reversed());
        return new ArrayList<>(l.subList(0, Math.min(l.size(), PAGE)));
    }

    /**
     * The unit price of the product sold in this amount to the customer (uxid or ""): the price the customer paid last when the
     * outlet has price_history_customer_enable "1" and there is one, else the price level of the highest minimum amount reached,
     * else the sale price; less the best discount in force (a cart discount whose amount is reached, or a running promo).
     */
    static double price(Store db, JSONObject otl, JSONObject product, double amount, String customerUxid) throws JSONException {
        String o = otl.optString("otl_uxid"), id = product.optString("product_uxid");
        double price = product.optDouble("product_sale_price", 0), reached = 0;
        List<JSONObject> paid = otl.optString("price_history_customer_enable").equals("1") && !customerUxid.isEmpty()
                ? history(db, o, "sell", "transaction_customer_uxid", customerUxid, id) : List.of();
        if (!paid.isEmpty()) price = paid.get(0).optDouble("cart_product_sale_price", price);
        else for (JSONObject l : db.where("level", "product_uxid", id))
            if (l.optString("otl_uxid").equals(o) && l.optDouble("level_amount", 0) > reached && l.optDouble("level_amount", 0) <= amount) {
                reached = l.optDouble("level_amount");
                price = l.optDouble("level_price", price);
            }
        long now = System.currentTimeMillis() / 1000;
        double best = price;
        for (JSONObject d : db.where("discount", "product_uxid", id))
            if (d.optString("otl_uxid").equals(o) && (d.optLong("discount_end") == 0 ? amount >= d.optDouble("discount_amount")
                    : d.optLong("discount_start") <= now && now <= d.optLong("discount_end")))
                best = Math.min(best, discounted(price, d));
        return best;
    }

    static String num(double v) {
        return new DecimalFormat("0.##").format(v);
    }
}
