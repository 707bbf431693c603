/*
 * Covers taking products from the product library in two ways: picking one on the library screen,
 * or accepting a library look-up after a goods-screen barcode scan finds nothing. Both paths end
 * in a product form prefilled from the library entry, and its save is checked in server.db. Tests
 * also cover a code missing from the library and a code already used in the outlet.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** The product library (its screen, and the goods screen's look-up of an unknown barcode) against the backend replacement. */
public class ProductLibTest extends ProductTestBase {

    String field(int id) {
        return ((EditText) form().findViewById(id)).getText().toString();
    }

    /** The library screen in the content frame, once its ten seeded products have arrived (not all of them fit the screen). */
    RecyclerView library(FragmentProductLib fragment) throws Exception {
        // Placed in the content frame and committed at once so getView() is ready on the next
        // line.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // Only the adapter count is awaited, because the RecyclerView lays out only the rows that
        // fit and its child count stays below ten.
        waitFor(() -> list.getAdapter().getItemCount() == 10);
        return list;
    }

    @Test
    public void libraryProductIsTakenIntoTheOutlet() throws Exception {
        FragmentProductLib fragment = new FragmentProductLib();
        RecyclerView list = library(fragment);
        assertEquals(10, list.getAdapter().getItemCount());
        // The category filter button is hidden on the library screen.
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.buttonCategory).getVisibility());

        ((EditText) fragment.getView().findViewById(R.id.edtSearch)).setText("gula");
        waitFor(() -> list.getChildCount() == 1);
        // The first 27 characters are name, separator and price (15 + 3 + 9), and whatever follows
        // is cut off.
        assertEquals("Gula Pasir 1 kg | Rp 17.500", row(list, 0).substring(0, 27));
        list.getChildAt(0).findViewById(R.id.card).performClick();
        assertEquals("8990000000035", field(R.id.edtCode));
        assertEquals("KG", field(R.id.edtUnit));
        // Saving copies the library entry into the signed-in outlet, keeping the library's sale
        // and base prices.
        form().positiveActionPerformClick();

        waitForToast("Produk Gula Pasir 1 kg berhasil disimpan");
        JSONObject stored = server.db.find("product", "product_code", "8990000000035");
        assertEquals(otl, stored.getString("otl_uxid"));
        assertEquals(17500, stored.getDouble("product_sale_price"), 0);
        assertEquals(15000, stored.getDouble("product_base_price"), 0);
    }

    void scan(FragmentProductGoods fragment, String code) {
        // The barcode button opens an AlertDialog whose custom view is a plain EditText. The code
        // is typed there and confirmed with the positive button.
        fragment.getView().findViewById(R.id.buttonBarcode).performClick();
        AlertDialog scanner = (AlertDialog) ShadowDialog.getLatestDialog();
        ((android.widget.EditText) shadowOf(scanner).getView()).setText(code);
        scanner.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void unknownBarcodeIsLookedUpInTheLibrary() throws Exception {
        FragmentProductGoods fragment = new FragmentProductGoods();
        // Starts from an empty goods list, so the scanned code matches no product.
        show(fragment, 0);

        scan(fragment, "8990000000011");
        waitFor(() -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Barcode tidak ditemukan, Cari di Pustaka Produk?") != null);
        confirmYes();
        waitFor(() -> form() != null);
        assertEquals("Air Mineral 600 ml", field(R.id.edtName));
        form().positiveActionPerformClick();
        waitForToast("Produk Air Mineral 600 ml berhasil disimpan");
        // The unit is taken from the library entry.
        assertEquals("BTL", server.db.find("product", "product_code", "8990000000011").getString("product_unit"));
    }

    @Test
    public void barcodeMissingFromTheLibraryOrCodeTakenIsRefused() throws Exception {
        // Seeds an outlet product that already uses the code of the library's Gula Pasir entry.
        product("GOODS", "8990000000035", "Gula Lama", "", 1);
        FragmentProductGoods goods = new FragmentProductGoods();
        show(goods, 1);
        scan(goods, "12345");
        waitFor(() -> text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Barcode tidak ditemukan, Cari di Pustaka Produk?") != null);
        confirmYes();
        // 12345 is missing from the library too, so the look-up ends in a refusal toast.
        waitForToast("Kode 12345 tidak ada di Pustaka Produk");

        RecyclerView list = library(new FragmentProductLib());
        // Clicks every visible row that starts with Gula Pasir on the library screen, which has
        // replaced the goods screen in the content frame.
        for (int i = 0; i < list.getChildCount(); i++)
            if (row(list, i).startsWith("Gula Pasir")) list.getChildAt(i).findViewById(R.id.card).performClick();
        form().positiveActionPerformClick();
        waitForToast("Kode 8990000000035 sudah dipakai Gula Lama");
        assertTrue(form().isShowing());
        assertEquals(1, server.db.all("product").size());
    }
}
