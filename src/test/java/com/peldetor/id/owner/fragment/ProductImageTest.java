/*
 * Checks three ways a product gets an image: replacing the main image, managing a photo album, and
 * choosing from an image search. Each is opened from a product row's action sheet, and results are
 * checked as photo records and stored files in server.db. pickImage answers the picker intent with
 * a generated PNG, and action presses a dialog button by its id.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Product images (ProductImageForm, ProductAlbumForm, GoogleImageSearchForm) against the backend replacement. */
public class ProductImageTest extends ProductTestBase {

    void action(int which) {
        form().findViewById(which).performClick();
    }

    @Test
    public void uploadedMainImageIsKeptAsAPhoto() throws Exception {
        JSONObject product = product("GOODS", "899001", "Kopi Bubuk", "", 1);
        RecyclerView list = show(new FragmentProductGoods(), 1);

        // Saving with the neutral button before any image is chosen is refused at once. The
        // negative action opens the picker that pickImage then answers.
        option(list, "Kopi Bubuk", "Ganti gambar utama");
        action(com.rey.material.app.Dialog.ACTION_NEUTRAL);
        assertEquals("Silahkan pilih gambar dari kamera atau album", ShadowToast.getTextOfLatestToast());
        action(com.rey.material.app.Dialog.ACTION_NEGATIVE);
        pickImage();
        action(com.rey.material.app.Dialog.ACTION_NEUTRAL);

        waitForToast("Gambar produk berhasil disimpan");
        JSONObject photo = server.db.find("photo", "photo_reference_uxid", "p899001");
        // The product JSON seeded earlier must now hold the photo's URL, which relies on server.db
        // updating that object in place.
        assertEquals(photo.getString("photo_url"), product.getString("product_image"));
        // Uploaded bytes are kept under product/ followed by the photo's image name.
        assertTrue(server.db.files.containsKey("product/" + photo.getString("photo_image")));
    }

    @Test
    public void albumPhotosAreAddedAndDeleted() throws Exception {
        JSONObject product = product("GOODS", "899001", "Kopi Bubuk", "", 1);
        RecyclerView list = show(new FragmentProductGoods(), 1);

        option(list, "Kopi Bubuk", "Album foto");
        GridView grid = (GridView) form().findViewById(R.id.gridView);
        action(com.rey.material.app.Dialog.ACTION_NEGATIVE);
        pickImage();
        waitForToast("Foto berhasil ditambahkan");
        waitFor(() -> grid.getChildCount() == 1);
        assertEquals(1, server.db.all("photo").size());

        // Tapping a tile asks to delete it. Deleting removes both the record and the file, and the
        // product's main image stays the empty string it was seeded with.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        confirmYes();
        waitFor(() -> grid.getChildCount() == 0);
        assertTrue(server.db.all("photo").isEmpty());
        assertTrue(server.db.files.isEmpty());
        assertEquals("", product.getString("product_image"));
    }

    @Test
    public void imageSearchOffersThePhotosTheServerHolds() throws Exception {
        // The URL points at the test server's own port, so the grid can load the seeded bytes from
        // it.
        String url = "http://127.0.0.1:" + server.port() + "/files/product/kopi.png";
        server.db.files.put("product/kopi.png", new byte[]{1, 2, 3});
        server.db.add("photo", new JSONObject().put("photo_uxid", "ph1").put("photo_reference_uxid", "p899001").put("photo_title", "Kopi Bubuk")
                .put("photo_detail", "899001").put("photo_image", "kopi.png").put("photo_url", url).put("otl_uxid", otl));
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        JSONObject other = product("GOODS", "899002", "Kopi Susu", "", 1);
        RecyclerView list = show(new FragmentProductGoods(), 2);

        option(list, "Kopi Susu", "Cari gambar di Google");
        GridView grid = (GridView) form().findViewById(R.id.gridView);
        // The search field starts with the product's code, and replacing it with kopi runs a new
        // search.
        assertEquals("899002", ((EditText) form().findViewById(R.id.edtSearch)).getText().toString());
        ((EditText) form().findViewById(R.id.edtSearch)).setText("kopi");
        waitFor(() -> grid.getChildCount() == 1);
        grid.performItemClick(grid.getChildAt(0), 0, 0);

        waitForToast("Gambar produk berhasil disimpan");
        assertEquals(url, other.getString("product_image"));
        // Choosing the result adds a second photo record instead of reusing the seeded one.
        assertEquals(2, server.db.all("photo").size());
    }
}
