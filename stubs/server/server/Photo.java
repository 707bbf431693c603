// Replaces the backend's "photo" module: the album of the outlet's uploaded images.
package server;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * "photo" records as their uploader (Product) stores them: photo_uxid, otl_uxid, photo_url (the file under /files/),
 * photo_image_url_filename, photo_reference_uxid (the product whose product_image may be this photo_url), ...
 */
class Photo implements StubServer.Module {
    @Override
    public Object call(String action, Req r) throws Exception {
        return switch (action) {
            case "photo_list" -> list(r);
            case "photo_delete" -> delete(r);
            default -> null;
        };
    }

    private static List<JSONObject> mine(Req r) {
        return r.db.where("photo", "otl_uxid", r.otl(r.account()).optString("otl_uxid"));
    }

    /** The outlet's photos, newest first. */
    private static JSONObject list(Req r) throws JSONException {
        List<JSONObject> newest = new ArrayList<>(mine(r));
        Collections.reverse(newest);
        JSONArray page = Otl.page(r, newest);
        for (int i = 0; i < page.length(); i++) {
            JSONObject copy = new JSONObject(page.getJSONObject(i).toString());
            copy.remove("otl_uxid");
            page.put(i, copy);
        }
        return new JSONObject().put("photo_list", page);
    }

    /** Deletes the outlet's photo; its file once no photo uses it; a product showing it takes its next photo as image. */
    private static JSONObject delete(Req r) throws JSONException {
        List<JSONObject> photos = mine(r);
        JSONObject p = null;
        for (JSONObject o : photos) if (o.optString("photo_uxid").equals(r.p("photo_uxid"))) p = o;
        if (p == null) return Req.fail("Gambar tidak ditemukan");
        r.db.all("photo").remove(p);
        photos.remove(p);
        String url = p.optString("photo_url"), files = r.base + "files/";
        if (r.db.find("photo", "photo_url", url) == null && url.startsWith(files)) {
            r.db.files.remove(url.substring(files.length()));
            File.dropped(r.db, url.substring(files.length()));
        }
        JSONObject product = r.db.find("product", "product_uxid", p.optString("photo_reference_uxid"));
        if (product != null && product.optString("product_image").equals(url)) {
            String next = "";
            for (JSONObject o : photos) if (o.optString("photo_reference_uxid").equals(product.optString("product_uxid"))) next = o.optString("photo_url");
            product.put("product_image", next);
        }
        return Req.ok("Gambar berhasil dihapus");
    }
}
