/*
 * Tests the forms that edit an open sale (note, discount, tax and a sale line) and the point
 * exchange. Each test types into a dialog and waits for the callback that delivers the saved
 * Transaction and, for some forms, its cart lines. Before each test a session is logged in and the
 * first outlet is kept. Sales come from RsellTest's sale and post helpers, and results are checked
 * both in the callback's values and in server.db.
 */
package com.peldetor.id.owner.controller;

import static com.peldetor.id.owner.activity.RsellTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.activity.RsellTest;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.Switch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.LinkedList;

/** The first-commit transaction forms on the open sale, and points earned by a sale and spent on a point exchange. */
public class TransactionFormsTest extends AppTest {

    /**
     * Set by each form's callback. save() clears it first, so its wait ends only on the new
     * answer.
     */
    Transaction shown;
    /**
     * The cart lines from callbacks that pass them, used to inspect the discount, tax and repriced
     * lines.
     */
    LinkedList<Cart> lines;
    JSONObject otl;

    @Before
    public void logIn() throws Exception {
        login();
        otl = server.db.all("otl").get(0);
    }

    /** The sale on screen with 2 Kopi at 15,000 (the sale helper's products, its sale closed first). */
    Transaction openSale() throws Exception {
        // After the helper's sale, two cart_add_product calls for kopi fill a new sale. The
        // transaction from the second call is returned.
        RsellTest.sale(server, activity);
        post(activity, "sell/cart_add_product/", "product_uxid", "kopi");
        return new Transaction(post(activity, "sell/cart_add_product/", "product_uxid", "kopi").getString("transaction"));
    }

    void save(int field, String text) throws Exception {
        shown = null;
        ((EditText) dialog().findViewById(field)).setText(text);
        dialog().positiveActionPerformClick();
        // Blocks until the form's callback has run and set shown.
        waitFor(() -> shown != null);
    }

    @Test
    public void noteDiscountAndTaxFormsSaveAndTheTotalFollows() throws Exception {
        Transaction sale = openSale();
        new TransactionSellNoteForm(activity).edit(sale, (t, c) -> shown = t);
        save(R.id.edtTransactionNote, "antar sore");
        assertEquals("antar sore", shown.getNote());

        new TransactionSellDiscountForm(activity).open(shown, (t, c) -> shown = t);
        ((Switch) dialog().findViewById(R.id.swTransactionDiscountType)).setChecked(true);
        save(R.id.edtTransactionDiscountValue, "10");
        new TransactionSellTaxForm(activity).open(shown, (t, c) -> {
            shown = t;
            lines = c;
        });
        save(R.id.edtTransactionTaxPercent, "10");

        // Value is 2 × 15,000 = 30,000. The 10 percent discount takes 3,000, giving 27,000. A 10
        // percent tax on that adds 2,700, so the total is 29,700.
        assertEquals(29700, shown.getTotal(), 0);
        assertEquals(30000, shown.getValue(), 0);
        // Discount and tax appear as extra cart lines after the Kopi line, at indexes 1 and 2.
        assertEquals("DSC", lines.get(1).getProductType());
        assertEquals(-3000, lines.get(1).getSaleValue(), 0);
        assertEquals("TAX", lines.get(2).getProductType());
        JSONObject stored = server.db.find("transaction", "transaction_uxid", shown.getUxid());
        assertEquals("antar sore", stored.getString("transaction_note"));
        assertEquals(29700, stored.getDouble("transaction_total"), 0);
    }

    @Test
    public void aSaleLineEditedWithItsFormIsRepricedOnTheServer() throws Exception {
        openSale();
        // Setting the customer returns cart_list. Its first entry is the Kopi line, now carrying
        // customer budi.
        Cart kopi = new Cart(post(activity, "sell/customer_set/", "customer_uxid", "budi").getJSONArray("cart_list").getString(0));
        assertEquals("budi", kopi.getCustomerUxid());
        new SellCartEditForm(activity).open(kopi, (t, c) -> {
            shown = t;
            lines = c;
        });
        ((EditText) dialog().findViewById(R.id.edtCartProductSalePrice)).setText("14,000");
        save(R.id.edtCartAmount, "3");

        // 3 × 14,000 = 42,000, matching both the line's sale value and the sale total.
        assertEquals(42000, lines.get(0).getSaleValue(), 0);
        assertEquals(42000, shown.getTotal(), 0);
        JSONObject stored = server.db.find("cart", "cart_uxid", kopi.getUxid());
        assertEquals(3, stored.getDouble("cart_amount"), 0);
        assertEquals(30000, stored.getDouble("cart_base_total"), 0);
    }

    @Test
    public void aMoneyDiscountPerItemFollowsTheQuantityAfterLeavingPercentageMode() throws Exception {
        openSale();
        Cart kopi = new Cart(post(activity, "sell/transaction_load/").getJSONArray("cart_list").getString(0));
        // The line starts in PERCENTAGE, and unchecking the switch below takes the form out of
        // that mode.
        kopi.setDiscountType("PERCENTAGE");
        new SellCartEditForm(activity).open(kopi, (t, c) -> shown = t);
        ((Switch) dialog().findViewById(R.id.swCartDiscountType)).setChecked(false);
        ((EditText) dialog().findViewById(R.id.edtCartDiscountItemValue)).setText("1,000");
        dialog().findViewById(R.id.edtCartAmount).requestFocus();
        save(R.id.edtCartAmount, "3");

        // 1,000 per item × 3 items = 3,000, stored as the line's discount value.
        assertEquals(3000, server.db.find("cart", "cart_uxid", kopi.getUxid()).getDouble("cart_discount_value"), 0);
    }

    @Test
    public void aSaleEarnsPointsThatAPointExchangeSpends() throws Exception {
        // Points are enabled at 10 percent. The 3,000 points budi earns from the helper's sale
        // mean the sale counted 30,000.
        otl.put("point_enable", "1").put("point_percent", 10);
        RsellTest.sale(server, activity);
        JSONObject budi = server.db.find("customer", "customer_uxid", "budi");
        assertEquals(3000, budi.getLong("point_value"));
        JSONObject payung = server.db.add("product", new JSONObject().put("product_uxid", "payung").put("product_type", "POINT")
                .put("product_name", "Payung").put("product_sale_price", 2000).put("product_stock", 5).put("otl_uxid", otl.getString("otl_uxid")));
        post(activity, "point/customer_set/", "customer_uxid", "budi");
        JSONArray cart = post(activity, "point/cart_add_product/", "product_uxid", "payung").getJSONArray("cart_list");

        new PointCartEditForm(activity).open(new Cart(cart.getString(0)), new PointCartEditForm.OnEdit() {
            @Override
            public void onSave(Transaction transaction, LinkedList<Cart> cartList) {
                shown = transaction;
            }

            @Override
            public void onDelete(Transaction transaction, LinkedList<Cart> cartList) {
            }
        });
        // 2 × 2,000 = 4,000 points needed, against budi's 3,000.
        save(R.id.edtCartAmount, "2");
        assertEquals(4000, shown.getTotal(), 0);
        // Saving is refused and stock stays at 5, because 4,000 exceeds 3,000.
        assertEquals("Poin Budi tidak cukup (3.000)", post(activity, "point/transaction_save/").getString("message"));
        assertEquals(5, payung.getDouble("product_stock"), 0);

        // Lowering the amount to 1 spends 2,000 points, leaving 1,000, and takes stock from 5 to
        // 4.
        post(activity, "point/cart_simple_update/", "cart_uxid", new Cart(cart.getString(0)).getUxid(), "cart_amount", "1");
        JSONObject done = post(activity, "point/transaction_save/");
        assertEquals("OK", done.getJSONObject("transaction").getString("transaction_status"));
        assertEquals(1000, budi.getLong("point_value"));
        assertEquals(4, payung.getDouble("product_stock"), 0);
        // After the sale and the exchange, the table holds only one cashflow.
        assertTrue(server.db.all("cashflow").size() == 1);
    }
}
