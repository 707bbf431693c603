/*
 * Drives AlbumModal against data seeded in server.db. Two product photos are stored, each with
 * file bytes. The delete action is tried first with nothing chosen, then on a chosen photo after
 * the yes/no confirmation. The assertions read back the list, the photo table and the stored
 * files, and check that the product pointing at the deleted photo now points at the remaining one.
 */
package com.peldetor.id.owner.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Photo;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The album lists the outlet's product photos and deletes the chosen one. */
public class AlbumModalTest extends AppTest {

    private JSONObject photo(String uxid, String file) throws Exception {
        String otl = server.db.find("owner", "owner_email", "owner@example.com").getString("otl_uxid");
        server.db.files.put("product/" + file, new byte[]{1, 2, 3});
        String url = "http://127.0.0.1:" + server.port() + "/files/product/" + file;
        return server.db.add("photo", new JSONObject().put("photo_uxid", uxid).put("otl_uxid", otl).put("photo_type", "PRODUCT")
                .put("photo_reference_uxid", "P1").put("photo_title", "Kopi").put("photo_image", file)
                .put("photo_image_url_filename", file).put("photo_url", url).put("photo_timestamp", 1700000000));
    }

    @Test
    public void deletesTheChosenPhotoAndItsFile() throws Exception {
        login();
        JSONObject first = photo("A", "a.jpg");
        photo("B", "b.jpg");
        JSONObject product = server.db.add("product", new JSONObject().put("product_uxid", "P1").put("otl_uxid", first.get("otl_uxid"))
                .put("product_image", first.get("photo_url")));

        new AlbumModal(activity).open();
        Dialog album = dialog();
        album.findViewById(com.rey.material.app.Dialog.ACTION_NEUTRAL).performClick();
        assertEquals("Silahkan pilih gambar terlebih dahulu", ShadowToast.getTextOfLatestToast());

        ListView list = (ListView) album.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // A sits at index 1 although it was added first, so the list is not in insertion order.
        // With two rows, B is at index 0.
        assertEquals("A", ((Photo) list.getAdapter().getItem(1)).getUxid());
        list.performItemClick(null, 1, 1);
        album.findViewById(com.rey.material.app.Dialog.ACTION_NEUTRAL).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        waitForToast("Gambar berhasil dihapus");

        assertEquals(1, list.getAdapter().getCount());
        assertEquals(1, server.db.all("photo").size());
        // Only the chosen photo's file is gone from the server's file map. The other photo's file
        // is kept.
        assertFalse(server.db.files.containsKey("product/a.jpg"));
        assertTrue(server.db.files.containsKey("product/b.jpg"));
        // The product still holds the record the server edited, so its image has moved from a.jpg
        // to the remaining b.jpg.
        assertTrue(product.getString("product_image").endsWith("/files/product/b.jpg"));
    }
}
