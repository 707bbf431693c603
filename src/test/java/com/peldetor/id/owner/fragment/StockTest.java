/*
 * Tests stock changes made through the point-product list's options: add, correct, reduce and
 * history. Each test creates one POINT product coded H1, stored as pH1, the uxid that moves reads.
 * It opens an option on its row, fills the form, and checks the row text, the product's stock and
 * its stock records.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Stock from the product screens (StockForm, StockEditForm, StockHistoryForm on point items) against the backend replacement. */
public class StockTest extends ProductTestBase {

    List<JSONObject> moves() {
        return server.db.where("stock", "stock_product_uxid", "pH1");
    }

    @Test
    public void addedStockShowsAndIsInItsHistory() throws Exception {
        product("POINT", "H1", "Payung", "", 0);
        RecyclerView list = show(new FragmentProductPoint(), 1);

        option(list, "Payung", "Tambah stok");
        type(R.id.edtAmount, "5");
        form().positiveActionPerformClick();

        waitFor(() -> row(list, 0).endsWith("| 5 PCS"));
        assertEquals("Payung | 15.000 Poin | 5 PCS", row(list, 0));
        assertEquals(5, moves().get(0).getDouble("stock_amount"), 0);

        option(list, "Payung", "Riwayat stok");
        ListView history = (ListView) form().findViewById(R.id.listView);
        waitFor(() -> history.getChildCount() == 1);
        // The history line ends with the signed amount, the resulting stock and the option name as
        // its note.
        assertTrue(((TextView) history.getChildAt(0)).getText().toString().endsWith("+5 PCS  (stok 5)  Tambah stok"));
    }

    @Test
    public void correctedStockRecordsTheDifference() throws Exception {
        product("POINT", "H1", "Payung", "", 5);
        RecyclerView list = show(new FragmentProductPoint(), 1);

        // This option takes the new count, not a change: 3 against 5 is stored as a -2 movement
        // with the note.
        option(list, "Payung", "Ubah stok");
        type(R.id.edtAmount, "3");
        type(R.id.edtNote, "Rusak 2");
        form().positiveActionPerformClick();

        waitFor(() -> row(list, 0).endsWith("| 3 PCS"));
        assertEquals(3, server.db.find("product", "product_uxid", "pH1").getDouble("product_stock"), 0);
        assertEquals(-2, moves().get(0).getDouble("stock_amount"), 0);
        assertEquals("Rusak 2", moves().get(0).getString("stock_note"));
    }

    @Test
    public void takingMoreThanTheStockOrNothingIsRefused() throws Exception {
        product("POINT", "H1", "Payung", "", 2);
        RecyclerView list = show(new FragmentProductPoint(), 1);
        option(list, "Payung", "Kurangi stok");

        // An empty amount is refused with a toast at once; 5 against a stock of 2 is refused after
        // the request, leaving stock 2 and no movement.
        form().positiveActionPerformClick();
        assertEquals("Silahkan isi jumlah stok", ShadowToast.getTextOfLatestToast());

        type(R.id.edtAmount, "5");
        form().positiveActionPerformClick();
        waitForToast("Stok Payung tidak cukup");
        assertEquals(2, server.db.find("product", "product_uxid", "pH1").getDouble("product_stock"), 0);
        assertTrue(moves().isEmpty());
    }
}
