/*
 * Drives the purchase screen and the purchase view through Robolectric by tapping buttons, popup
 * menus and dialog forms, then checks both the widgets and the server's stored records. Each test
 * starts from open, which logs in, stores Beras and Sinar, takes the cashbox sum and waits for the
 * first purchase number. The PurchaseScreens helpers chain taps, waits and form entries so each
 * step acts only once the dialog it needs is showing. The screen, the Beras record and the cash
 * sum are shared state, and assertions read stock and status straight from the stored records
 * after the app acts.
 */
package com.peldetor.id.owner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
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

/** The purchase screen and the purchase view against the backend replacement, with Beras (3 in stock) and the supplier Sinar. */
public class BuyTest extends PurchaseScreens {

    @Before
    public void openScreen() throws Exception {
        // Each test starts on PB-0001, the number the screen shows for the first purchase.
        open(BuyActivity.class, "PB-0001");
    }

    @Test
    public void aClosedPurchaseOfFiveRaisesStockByFiveAndLowersTheCashbox() throws Exception {
        // Ties Sinar to the purchase, so the stored record later carries the supplier's name.
        menu(R.id.buttonReference, "Pilih Supplier");
        pickFirst();
        waitFor(() -> text(R.id.txtTransactionCustomerRealname).equals("Sinar"));
        // Five Beras at 9,000 instead of the stored 10,000, so the line is worth 5 × 9,000 =
        // 45,000.
        addLine("5", "9,000");
        assertEquals(1, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());

        screen.findViewById(R.id.buttonPay).performClick();
        // The payment form is accepted as it opens, without typing an amount.
        form(R.id.edtPaymentPay).positiveActionPerformClick();
        assertEquals("Pembelian PB-0001 berhasil disimpan", waitForToast("Pembelian PB-0001 berhasil disimpan"));
        // Once the purchase is closed, the close button reads TUTUP instead of REFRESH, the label
        // an empty purchase shows.
        assertEquals("TUTUP", text(R.id.buttonClose));
        // Stock goes from 3 to 3 + 5 = 8, read from the stored Beras record after the server
        // acted.
        assertEquals(8, beras.getDouble("product_stock"), 0);
        // The cashbox sum drops by the 45,000 paid.
        assertEquals(cash - 45000, cash(), 0);
        JSONObject buy = server.db.find("transaction", "transaction_number", "PB-0001");
        assertEquals("closed", buy.getString("transaction_status"));
        assertEquals("Sinar", buy.getString("transaction_supplier_realname"));

        screen.findViewById(R.id.buttonClose).performClick();
        // Closing moves the screen to the next number, PB-0002, and no supplier carries over.
        waitFor(() -> text(R.id.txtTransactionNumber).equals("PB-0002"));
        assertEquals("", text(R.id.txtTransactionCustomerRealname));
    }

    /**
     * Trace of the total: one Beras at 10,000 less a 1,000 discount is 9,000, 10% tax on 9,000
     * adds 900 for 9,900, and 2,000 shipping makes 11,900.
     */
    @Test
    public void theEditFormsSetDiscountTaxAndShippingIntoTheTotal() throws Exception {
        // A null price keeps the stored purchase price of 10,000.
        addLine("1", null);
        menu(R.id.buttonEdit, "Diskon Transaksi");
        set(form(R.id.edtTransactionDiscountValue), R.id.edtTransactionDiscountValue, "1,000").positiveActionPerformClick();
        // Amounts are typed with comma separators but shown with dots.
        waitFor(() -> text(R.id.txtTransactionTotal).equals("9.000"));
        menu(R.id.buttonEdit, "Pajak Transaksi");
        set(form(R.id.edtTransactionTaxPercent), R.id.edtTransactionTaxPercent, "10").positiveActionPerformClick();
        waitFor(() -> text(R.id.txtTransactionTotal).equals("9.900"));
        menu(R.id.buttonEdit, "Biaya Pengiriman");
        set(form(R.id.edtTransactionShippingCost), R.id.edtTransactionShippingCost, "2,000").positiveActionPerformClick();
        waitFor(() -> text(R.id.txtTransactionTotal).equals("11.900"));

        // Four list rows are expected after the three edits on a single product line.
        assertEquals(4, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        JSONObject buy = server.db.find("transaction", "transaction_number", "PB-0001");
        assertEquals(11900, buy.getDouble("transaction_total"), 0);
        assertEquals(2000, buy.getDouble("transaction_shipping_cost"), 0);
    }

    @Test
    public void aPurchaseKeptInTheQueueIsReopenedFromDataAntrian() throws Exception {
        // Two Beras at 10,000, a total of 20,000.
        addLine("2", null);
        menu(R.id.buttonSave, "Simpan ke Antrian");
        set(form(R.id.edtTransactionDraftName), R.id.edtTransactionDraftName, "Sinar pagi").positiveActionPerformClick();
        // Queuing stores the purchase and starts a fresh one, PB-0002.
        waitFor(() -> text(R.id.txtTransactionNumber).equals("PB-0002"));
        assertEquals("draft", server.db.find("transaction", "transaction_number", "PB-0001").getString("transaction_status"));

        menu(R.id.buttonReport, "Data Antrian");
        // Queue rows show the number and the draft name joined by a dash.
        assertEquals("PB-0001 - Sinar pagi", firstRow());
        pickFirst();
        waitFor(() -> text(R.id.txtTransactionNumber).equals("PB-0001"));
        assertEquals("20.000", text(R.id.txtTransactionTotal));
        // Reopening a queued purchase sets its status back from draft to open.
        assertEquals("open", server.db.find("transaction", "transaction_number", "PB-0001").getString("transaction_status"));
    }

    @Test
    public void anEmptyPurchaseCanNeitherBePaidNorQueued() throws Exception {
        // With no lines, the close button reads REFRESH and pay is hidden.
        assertEquals("REFRESH", text(R.id.buttonClose));
        assertTrue(screen.findViewById(R.id.buttonPay).getVisibility() != View.VISIBLE);
        menu(R.id.buttonSave, "Simpan ke Antrian");
        // The refusal toast is read at once, without waiting.
        assertEquals("Belum ada daftar produk", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPurchasePaidBelowItsTotalNeedsASupplier() throws Exception {
        addLine("1", null);
        screen.findViewById(R.id.buttonPay).performClick();
        // One Beras costs 10,000, so paying 4,000 with no supplier leaves 6,000 unpaid.
        Dialog pay = set(form(R.id.edtPaymentPay), R.id.edtPaymentPay, "4,000");
        pay.positiveActionPerformClick();

        assertEquals("Pilih supplier untuk pembayaran kredit", waitForToast("Pilih supplier untuk pembayaran kredit"));
        // The payment form stays open after the refusal.
        assertTrue(pay.isShowing());
        // Nothing was stored: stock stays 3 and the cashbox is unchanged.
        assertEquals(3, beras.getDouble("product_stock"), 0);
        assertEquals(cash, cash(), 0);
    }

    @Test
    public void theViewShowsAStoredPurchase() throws Exception {
        // The purchase is made through server calls rather than the screen, so only the view is
        // exercised here.
        String uxid = purchaseOfFive();
        // The view loads the purchase named by the transaction_uxid extra.
        Activity view = Robolectric.buildActivity(BuyViewActivity.class,
                new Intent(activity, BuyViewActivity.class).putExtra("transaction_uxid", uxid)).setup().get();
        waitFor(() -> ((TextView) view.findViewById(R.id.txtTransactionNumber)).getText().toString().equals("PB-0001"));

        assertEquals("Sinar", ((TextView) view.findViewById(R.id.txtTransactionCustomerRealname)).getText().toString());
        // 5 × 10,000 = 50,000.
        assertEquals("50.000", ((TextView) view.findViewById(R.id.txtTransactionTotal)).getText().toString());
        assertEquals(1, ((ListView) view.findViewById(R.id.listView)).getAdapter().getCount());
        assertTrue(view.findViewById(R.id.buttonPay).getVisibility() != View.VISIBLE);
    }

    @Test
    public void theViewRefusesAnUnknownPurchase() throws Exception {
        // A uxid with no stored purchase makes the view show a toast.
        Robolectric.buildActivity(BuyViewActivity.class, new Intent(activity, BuyViewActivity.class).putExtra("transaction_uxid", "nope")).setup();
        assertEquals("Transaksi tidak ditemukan", waitForToast("Transaksi tidak ditemukan"));
    }
}

/** What the purchase and purchase-return tests share: Beras, the supplier Sinar, the screen and its menus and forms. */
abstract class PurchaseScreens extends AppTest {
    /**
     * Stored Beras record; tests read its product_stock after the app acts.
     */
    JSONObject beras;
    /**
     * Cashbox sum taken at open, which RbuyTest takes again after its purchase; checks on cash()
     * compare against it.
     */
    double cash;
    Activity screen;

    /** Logs in, adds Beras (bought at 10,000, 3 in stock) and Sinar, and opens the screen as NavActivity does. */
    void open(Class<? extends Activity> screenClass, String number) throws Exception {
        login();
        // The product and supplier are tied to the first stored otl record.
        String otl = server.db.all("otl").get(0).getString("otl_uxid");
        beras = server.db.add("product", new JSONObject().put("product_uxid", "beras").put("product_type", "GOODS").put("product_code", "BRS01")
                .put("product_name", "Beras").put("product_unit", "KG").put("product_base_price", 10000).put("product_sale_price", 12000)
                .put("product_stock", 3).put("otl_uxid", otl));
        server.db.add("supplier", new JSONObject().put("supplier_uxid", "sinar").put("supplier_realname", "Sinar").put("otl_uxid", otl));
        // Taken before the screen opens, so the sum counts only the cashflow already stored.
        cash = cash();
        screen = Robolectric.buildActivity(screenClass, new Intent(activity, screenClass)).setup().get();
        // Waiting for the expected number ensures the screen has loaded its transaction before any
        // test taps it.
        waitFor(() -> text(R.id.txtTransactionNumber).equals(number));
    }

    /** A closed purchase of 5 Beras from Sinar, made through the server as the app does; answers its uxid. */
    String purchaseOfFive() throws Exception {
        // The cart update needs the cart_uxid from the add response, so these calls must run in
        // this order.
        RsellTest.post(activity, "buy/supplier_set/", "supplier_uxid", "sinar");
        JSONObject line = RsellTest.post(activity, "buy/cart_add_product/", "product_uxid", "beras").getJSONArray("cart_list").getJSONObject(0);
        // Amount 5 at 10,000 with no discount, so the saved total is 50,000.
        RsellTest.post(activity, "buy/cart_update/", "cart_uxid", line.getString("cart_uxid"), "cart_amount", "5", "cart_product_base_price", "10,000",
                "cart_discount_type", "MONEY", "cart_discount_value", "0", "cart_note", "");
        // Saving with cashbox KAS answers the transaction, whose uxid is kept for the caller.
        String uxid = RsellTest.post(activity, "buy/transaction_save/", "cashbox_name", "KAS").getJSONObject("transaction").getString("transaction_uxid");
        RsellTest.post(activity, "buy/transaction_close/");
        return uxid;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    double cash() throws Exception {
        double sum = 0;
        // Sums every cashflow row's value; with no rows the sum is 0.
        for (JSONObject f : server.db.all("cashflow")) sum += f.getDouble("cashflow_value");
        return sum;
    }

    /** Taps the screen's button, then the entry of its popup menu with this title. */
    void menu(int button, String title) {
        screen.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        // Every entry with a matching title is clicked through the popup's listener; if no title
        // matches, nothing happens.
        for (int i = 0; i < items.size(); i++)
            if (items.getItem(i).getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
    }

    /** The first line of the latest picker's first row, once it has rows. */
    String firstRow() throws Exception {
        ListView list = form(R.id.edtSearch).findViewById(R.id.listView);
        // The picker fills its list from a server answer, so its rows are waited for.
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Builds row 0's view from the adapter and reads its text1 line.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString();
    }

    void pickFirst() throws Exception {
        // Called only for its wait until the picker has rows.
        firstRow();
        ListView list = dialog().findViewById(R.id.listView);
        // Taps row 0 of the latest dialog's list, with position 0 and id 0.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /** Waits for a showing dialog holding the view to be the latest one. */
    Dialog form(int id) throws Exception {
        // All three checks are needed, because the latest dialog may be of another type, may lack
        // the view, or may not be showing yet.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog && dialog().findViewById(id) != null && dialog().isShowing());
        return dialog();
    }

    static Dialog set(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
        // Returns the dialog so the caller can chain positiveActionPerformClick.
        return dialog;
    }

    /** Picks Beras, which opens its line's edit form. */
    Dialog newLine() throws Exception {
        menu(R.id.buttonCart, "Pilih Produk");
        pickFirst();
        // The line's edit form is recognised by its price field.
        return form(R.id.edtCartProductSalePrice);
    }

    /** Adds Beras in this amount (at this price, or its purchase price), then closes the picker that opens again. */
    void addLine(String amount, String price) throws Exception {
        Dialog edit = set(newLine(), R.id.edtCartAmount, amount);
        // A null price leaves the prefilled price as it is.
        if (price != null) set(edit, R.id.edtCartProductSalePrice, price);
        edit.positiveActionPerformClick();
        // The product picker shows again after a line is saved, so it is dismissed to get back to
        // the screen.
        form(R.id.edtSearch).dismiss();
    }
}
