/*
 * Tests the purchase-return screen with the PurchaseScreens helpers. Setup opens the screen first
 * and then makes the closed purchase that returns can be tied to. tie picks that purchase from the
 * transaction picker, and the tests check stock, cash and the limits on returned amounts.
 */
package com.peldetor.id.owner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** The purchase-return screen, with a closed purchase of 5 Beras from Sinar (stock 8) to return goods from. */
public class RbuyTest extends PurchaseScreens {
    String purchase;

    @Before
    public void openScreen() throws Exception {
        open(RbuyActivity.class, "RPB-0001");
        purchase = purchaseOfFive();
        // Taken again so the purchase's own cashflow is left out of the return checks.
        cash = cash();
    }

    /** Ties the return to the purchase, picked from the closed purchases. */
    void tie() throws Exception {
        menu(R.id.buttonReference, "Pilih Transaksi");
        assertEquals("PB-0001 - Sinar", firstRow());
        pickFirst();
        waitFor(() -> text(R.id.txtTransactionCustomerRealname).equals("Sinar"));
    }

    @Test
    public void aReturnOfTwoLowersStockByTwoAndBringsTheMoneyBack() throws Exception {
        // 3 in stock plus 5 bought = 8.
        assertEquals(8, beras.getDouble("product_stock"), 0);
        tie();
        addLine("2", null);
        // 2 × 10,000 = 20,000.
        waitFor(() -> text(R.id.txtTransactionTotal).equals("20.000"));

        screen.findViewById(R.id.buttonPay).performClick();
        form(R.id.edtPaymentPay).positiveActionPerformClick();
        assertEquals("Retur Pembelian RPB-0001 berhasil disimpan", waitForToast("Retur Pembelian RPB-0001 berhasil disimpan"));
        assertEquals(6, beras.getDouble("product_stock"), 0);
        // The return brings 20,000 back into the cashbox.
        assertEquals(cash + 20000, cash(), 0);
        JSONObject back = server.db.find("transaction", "transaction_number", "RPB-0001");
        assertEquals("closed", back.getString("transaction_status"));
        assertEquals(purchase, back.getString("transaction_return_uxid"));
    }

    @Test
    public void aReturnTakesBackNoMoreThanWasBought() throws Exception {
        tie();
        // 6 is more than the 5 bought in PB-0001.
        Dialog edit = set(newLine(), R.id.edtCartAmount, "6");
        edit.positiveActionPerformClick();

        assertEquals("Jumlah retur Beras melebihi sisa transaksi PB-0001 (5)", waitForToast("Jumlah retur Beras melebihi sisa transaksi PB-0001 (5)"));
        assertTrue(edit.isShowing());
        // The total still reflects the one Beras added when it was picked, 10,000.
        assertEquals("10.000", text(R.id.txtTransactionTotal));
    }

    @Test
    public void anUntiedReturnTakesNoMoreThanTheStock() throws Exception {
        // Untied to any purchase, 9 exceeds the 8 in stock, and the check comes only at payment.
        addLine("9", null);
        screen.findViewById(R.id.buttonPay).performClick();
        form(R.id.edtPaymentPay).positiveActionPerformClick();

        assertEquals("Stok Beras tidak cukup", waitForToast("Stok Beras tidak cukup"));
        assertEquals(8, beras.getDouble("product_stock"), 0);
        assertEquals(cash, cash(), 0);
    }
}
