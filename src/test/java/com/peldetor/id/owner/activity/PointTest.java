/*
 * Runs the point exchange screen in Robolectric, picking a customer and a point item through popup
 * menus and pickers. exchange adds a line and taps pay, and each test then accepts the
 * confirmation dialog that follows. The tests check the stored customer points, item stock,
 * cashflow rows and transaction status. It borrows menu, text and shows from SellTest.
 */
package com.peldetor.id.owner.activity;

import static com.peldetor.id.owner.activity.SellTest.menu;
import static com.peldetor.id.owner.activity.SellTest.shows;
import static com.peldetor.id.owner.activity.SellTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The point exchange as NavActivity starts it: Budi holds 3,000 points, the point item Payung costs 2,000 (5 in stock). */
public class PointTest extends AppTest {

    /**
     * Stored records whose point_value and product_stock the tests read after an exchange.
     */
    JSONObject payung, budi;
    PointActivity screen;

    @Before
    public void openScreen() throws Exception {
        login();
        String otl = server.db.all("otl").get(0).getString("otl_uxid");
        payung = server.db.add("product", new JSONObject().put("product_uxid", "payung").put("product_type", "POINT").put("product_code", "PAYUNG")
                .put("product_name", "Payung").put("product_unit", "PCS").put("product_sale_price", 2000).put("product_stock", 5).put("otl_uxid", otl));
        budi = server.db.add("customer", new JSONObject().put("customer_uxid", "budi").put("customer_realname", "Budi").put("point_value", 3000).put("otl_uxid", otl));
        screen = Robolectric.buildActivity(PointActivity.class, new Intent(activity, PointActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)).setup().get();
        // TP-0001 shows the screen has loaded its first exchange.
        waitFor(() -> text(screen, R.id.txtTransactionNumber).equals("TP-0001"));
    }

    Dialog form(int id) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog && dialog().findViewById(id) != null && dialog().isShowing());
        return dialog();
    }

    void pickFirst() throws Exception {
        // Waits for any showing dialog that holds a list, then for that list's rows.
        ListView list = form(R.id.listView).findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /** Adds Payung in this amount through the picker and PointCartEditForm, then asks to exchange. */
    void exchange(String amount, String total) throws Exception {
        menu(screen, R.id.buttonCart, "Pilih Produk");
        pickFirst();
        Dialog edit = form(R.id.edtCartAmount);
        ((EditText) edit.findViewById(R.id.edtCartAmount)).setText(amount);
        edit.positiveActionPerformClick();
        // Waiting for the total before dismissing the picker ensures the line is saved first; 1
        // Payung gives 2.000 and 2 give 4.000.
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals(total));
        form(R.id.edtSearch).dismiss();
        // Pay opens a confirmation dialog, whose positive action the callers tap.
        screen.findViewById(R.id.buttonPay).performClick();
    }

    @Test
    public void anExchangeTakesThePointsFromTheCustomerAndTheItemFromStock() throws Exception {
        // The point screen hides the edit button.
        assertTrue(screen.findViewById(R.id.buttonEdit).getVisibility() != View.VISIBLE);
        menu(screen, R.id.buttonReference, "Pilih Customer");
        pickFirst();
        waitFor(() -> text(screen, R.id.txtTransactionCustomerRealname).equals("Budi"));
        exchange("1", "2.000");
        // The confirmation names the points taken, 1 × 2,000.
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Tukar 2.000 poin Budi ?"));
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        waitForToast("Penukaran Poin TP-0001 berhasil disimpan");

        assertEquals("TUTUP", text(screen, R.id.buttonClose));
        // Points drop from 3,000 to 3,000 − 2,000 = 1,000, and stock drops from 5 to 5 − 1 = 4.
        assertEquals(1000, budi.getLong("point_value"));
        assertEquals(4, payung.getDouble("product_stock"), 0);
        // An exchange writes no cashflow.
        assertEquals(0, server.db.all("cashflow").size());
        assertEquals("closed", server.db.where("transaction", "transaction_type", "point").get(0).getString("transaction_status"));
    }

    @Test
    public void anExchangeNeedsACustomerWithEnoughPoints() throws Exception {
        // No customer is chosen yet, so confirming is refused.
        exchange("2", "4.000");
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        waitForToast("Pilih customer yang menukar poin");

        menu(screen, R.id.buttonReference, "Pilih Customer");
        pickFirst();
        waitFor(() -> text(screen, R.id.txtTransactionCustomerRealname).equals("Budi"));
        screen.findViewById(R.id.buttonPay).performClick();
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        // Two Payung need 4,000 points but Budi holds 3,000, so the exchange is refused.
        waitForToast("Poin Budi tidak cukup (3.000)");

        // The close button still reads BATAL, and points, stock and status are untouched.
        assertEquals("BATAL", text(screen, R.id.buttonClose));
        assertEquals(3000, budi.getLong("point_value"));
        assertEquals(5, payung.getDouble("product_stock"), 0);
        assertEquals("open", server.db.where("transaction", "transaction_type", "point").get(0).getString("transaction_status"));
    }
}
