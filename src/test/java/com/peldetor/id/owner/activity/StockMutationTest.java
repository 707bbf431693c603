/*
 * Drives the stock-out (MsoActivity) and stock-in (MsiActivity) screens through taps and dialogs,
 * then reads the results back from the test server's in-memory tables. Each test first logs in and
 * seeds one product. A screen is then opened and the test waits for its transaction number to
 * appear, adds cart lines through the search and line dialogs, and saves through the confirmation
 * dialog. Assertions cover the shown totals and button labels, the toasts, the product's stock,
 * the stock movement rows and the stored transaction's status and fields.
 */
package com.peldetor.id.owner.activity;

import static com.peldetor.id.owner.activity.RsellTest.tapText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** The stock-out and stock-in screens as NavActivity starts them, against the backend replacement, with Kopi (10 in stock, 15,000). */
public class StockMutationTest extends AppTest {

    /**
     * The row object returned by server.db.add; the tests read product_stock from it after a save,
     * so they expect the server to update this same object.
     */
    JSONObject kopi;
    StockMutationActivity screen;

    @Before
    public void seed() throws Exception {
        login();
        // `get(0)` requires at least one otl row to exist by this point, which is why login() runs
        // first. Stock 10 and sale price 15000 are the numbers that every later total and stock
        // assertion is built on.
        kopi = server.db.add("product", new JSONObject().put("product_uxid", "kopi").put("product_type", "GOODS").put("product_code", "KOPI01")
                .put("product_name", "Kopi").put("product_unit", "PCS").put("product_base_price", 10000).put("product_sale_price", 15000)
                .put("product_stock", 10).put("otl_uxid", server.db.all("otl").get(0).getString("otl_uxid")));
    }

    /**
     * The number appears asynchronously once the screen has loaded, so waiting for it, for example
     * SK-0001 on an empty table, makes sure the screen is ready before any tap.
     */
    void open(Class<? extends StockMutationActivity> screenClass, String number) throws Exception {
        Intent intent = new Intent(activity, screenClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        screen = Robolectric.buildActivity(screenClass, intent).setup().get();
        waitFor(() -> text(R.id.txtTransactionNumber).equals(number));
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Calls the popup's click listener directly for each item whose title matches; if no title
     * matches, nothing happens and no error is raised.
     */
    void menu(int button, String title) {
        screen.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        for (int i = 0; i < items.size(); i++)
            if (items.getItem(i).getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
    }

    /**
     * The list lives inside the search dialog that holds edtSearch. The test waits for the adapter
     * to fill, then clicks row 0 with a view taken from that adapter.
     */
    void pickFirst() throws Exception {
        ListView list = form(R.id.edtSearch).findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /**
     * The check requires the latest dialog to be a mymaterial Dialog that holds this id and is
     * showing, so an earlier dialog that is still tracked is not mistaken for the one expected.
     */
    Dialog form(int id) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog && dialog().findViewById(id) != null && dialog().isShowing());
        return dialog();
    }

    void fill(Dialog form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /** Picks Kopi on the screen and gives its line this amount in the line form. */
    void addKopi(String amount) throws Exception {
        screen.findViewById(R.id.buttonCart).performClick();
        pickFirst();
        Dialog line = form(R.id.edtCartAmount);
        fill(line, R.id.edtCartAmount, amount);
        line.positiveActionPerformClick();
        // Waiting for the line form to close makes the next step act on the screen rather than on
        // the dialog.
        waitFor(() -> !line.isShowing());
    }

    /** SIMPAN, then YA in the confirmation. */
    void save() {
        screen.findViewById(R.id.buttonPay).performClick();
        // Taps the view labelled YA in the confirmation dialog that buttonPay just opened.
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "YA");
    }

    List<JSONObject> moves() {
        return server.db.where("stock", "stock_product_uxid", "kopi");
    }

    JSONObject stored(String type) {
        // `get(0)` throws if no transaction of this type has been stored yet.
        return server.db.where("transaction", "transaction_type", type).get(0);
    }

    @Test
    public void aStockOutOfThreeToAnAddressLeavesStock() throws Exception {
        open(MsoActivity.class, "SK-0001");
        addKopi("3");
        // 3 × 15,000 = 45,000, shown with a dot as the thousands separator.
        assertEquals("45.000", text(R.id.txtTransactionTotal));
        menu(R.id.buttonEdit, "Edit Alamat Pengiriman");
        Dialog address = form(R.id.edtTransactionShippingRealname);
        fill(address, R.id.edtTransactionShippingRealname, "Toko Budi");
        fill(address, R.id.edtTransactionShippingAddress1, "Jl. Mawar 1");
        address.positiveActionPerformClick();
        waitFor(() -> !address.isShowing());

        save();
        assertEquals("Stok Keluar SK-0001 berhasil disimpan", waitForToast("Stok Keluar SK-0001 berhasil disimpan"));
        assertEquals("TUTUP", text(R.id.buttonClose));
        // 10 in stock minus 3 sent out leaves 7; the matching movement row records −3, so
        // stock-out amounts are stored as negative.
        assertEquals(7, kopi.getDouble("product_stock"), 0);
        assertEquals(1, moves().size());
        assertEquals(-3, moves().get(0).getDouble("stock_amount"), 0);
        assertEquals("Stok Keluar SK-0001", moves().get(0).getString("stock_note"));
        JSONObject out = stored("mso");
        assertEquals("closed", out.getString("transaction_status"));
        assertEquals("Jl. Mawar 1", out.getString("transaction_shipping_address1"));
        // A stock-out creates no cashflow rows.
        assertTrue(server.db.all("cashflow").isEmpty());

        // After a save, the close button (now TUTUP) opens the next number, SK-0002, and its label
        // changes to REFRESH.
        screen.findViewById(R.id.buttonClose).performClick();
        waitFor(() -> text(R.id.txtTransactionNumber).equals("SK-0002"));
        assertEquals("REFRESH", text(R.id.buttonClose));
    }

    @Test
    public void aStockInOfFourKeptInTheQueueIsReopenedAndRaisesStock() throws Exception {
        open(MsiActivity.class, "SM-0001");
        addKopi("4");
        menu(R.id.buttonEdit, "Edit Catatan Transaksi");
        Dialog note = form(R.id.edtTransactionNote);
        fill(note, R.id.edtTransactionNote, "dari gudang");
        note.positiveActionPerformClick();
        waitFor(() -> !note.isShowing());
        // buttonSave keeps the transaction as a named draft in the queue: the stored status
        // becomes draft and the screen moves on to SM-0002.
        screen.findViewById(R.id.buttonSave).performClick();
        Dialog draft = form(R.id.edtTransactionDraftName);
        fill(draft, R.id.edtTransactionDraftName, "Gudang");
        draft.positiveActionPerformClick();
        waitFor(() -> text(R.id.txtTransactionNumber).equals("SM-0002"));
        assertEquals("draft", stored("msi").getString("transaction_status"));

        // Reopening the draft from the queue brings back SM-0001 and its line. The total is 4 ×
        // 15,000 = 60,000, because the sale price is used here too.
        menu(R.id.buttonReport, "Data Antrian");
        pickFirst();
        waitFor(() -> text(R.id.txtTransactionNumber).equals("SM-0001"));
        assertEquals("60.000", text(R.id.txtTransactionTotal));
        save();
        assertEquals("Stok Masuk SM-0001 berhasil disimpan", waitForToast("Stok Masuk SM-0001 berhasil disimpan"));

        // 10 + 4 = 14, and the movement row holds +4. The note typed before the draft was queued
        // survives the reopen and the save.
        assertEquals(14, kopi.getDouble("product_stock"), 0);
        assertEquals(4, moves().get(0).getDouble("stock_amount"), 0);
        assertEquals("closed", stored("msi").getString("transaction_status"));
        assertEquals("dari gudang", stored("msi").getString("transaction_note"));
    }

    @Test
    public void anEmptyOneOrMoreThanTheStockIsNotSaved() throws Exception {
        open(MsoActivity.class, "SK-0001");
        // With an empty cart, buttonPay only shows a toast, and buttonSave opens no mymaterial
        // Dialog.
        screen.findViewById(R.id.buttonPay).performClick();
        assertEquals("Belum ada daftar produk", ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.buttonSave).performClick();
        assertTrue(!(ShadowDialog.getLatestDialog() instanceof Dialog));

        // The line form accepts 11 even though only 10 are in stock; the stock check happens only
        // at save time.
        addKopi("11");
        ListView lines = screen.findViewById(R.id.listView);
        // Tapping the cart line reopens its line form. An amount of 0 is refused with a toast, and
        // the form stays open.
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
        Dialog line = form(R.id.edtCartAmount);
        fill(line, R.id.edtCartAmount, "0");
        line.positiveActionPerformClick();
        assertEquals("Jumlah harus lebih dari 0", waitForToast("Jumlah harus lebih dari 0"));
        assertTrue(line.isShowing());
        // Closing the form without confirming keeps the line at 11.
        line.dismiss();

        // The save is refused because 11 is more than 10. Stock, movements and the open status of
        // the stored transaction are left unchanged, and the close button still reads BATAL.
        save();
        assertEquals("Stok Kopi tidak cukup", waitForToast("Stok Kopi tidak cukup"));
        assertEquals(10, kopi.getDouble("product_stock"), 0);
        assertTrue(moves().isEmpty());
        assertEquals("open", stored("mso").getString("transaction_status"));
        assertEquals("BATAL", text(R.id.buttonClose));
    }
}
