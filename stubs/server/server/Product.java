// Replaces the backend's "product" module: categories, products (goods, services, packs, point items), pack contents,
// product images and photos, and stock kept on the product with every movement recorded.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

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
 * product, served under /files/product/; listed and deleted by the Photo module, kept when its product is deleted).
 * Further product actions (product library, discounts, price levels, price history) join the switch in call() and can use
 * otl/mine/find/matches; transactions move stock through stockMove.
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
            case "product_goods_list", "product_goods_search" -> products(r, "GOODS");
            case "product_services_list", "product_services_search" -> products(r, "SERVICES");
            case "product_pack_list", "product_pack_search" -> products(r, "PACK");
            case "product_point_list", "product_point_search" -> products(r, "POINT");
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

    /** One page (PAGE rows after last_count) of the type's products, by name, in category_name and matching search. */
    private static JSONObject products(Req r, String type) throws JSONException {
        List<JSONObject> l = byName(mine(r, "product", p -> p.optString("product_type").equals(type)
                && (r.p("category_name").isEmpty() || p.optString("product_category_name").equals(r.p("category_name")))
                && matches(r.p("search"), p, "product_code", "product_name")), "product_name");
        int from = Math.min(l.size(), Math.max(0, r.num("last_count") == null ? 0 : r.num("last_count").intValue()));
        return new JSONObject().put("product_list", new JSONArray(l.subList(from, Math.min(l.size(), from + PAGE))));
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
}
