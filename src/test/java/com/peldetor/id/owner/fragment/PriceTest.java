/*
 * Drives the discount, promo, price-level and price-history screens under Robolectric and checks
 * both what they show and what lands in server.db. Each test seeds records through the inherited
 * product helper or server.db.add and opens a fragment, activity or modal. It fills the form
 * through type and form, then waits for the list change or toast that follows. Refusals expected
 * at once are read straight from ShadowToast, and the rest go through waitForToast. salePriceFor
 * links the price rules to a sale: it adds the product to the cart, edits the line's amount and
 * reads back the unit price the line gets.
 */
package com.peldetor.id.owner.fragment;

import static com.peldetor.id.owner.activity.RsellTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.activity.DiscountCartActivity;
import com.peldetor.id.owner.controller.CartHistoryCustomerSelectModal;
import com.peldetor.id.owner.controller.CartHistorySupplierSelectModal;
import com.peldetor.id.owner.controller.PriceLevelSelectModal;
import com.peldetor.id.owner.controller.SellCartEditForm;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Level;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.Switch;
import com.rey.material.app.DatePickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** Shopping discounts, promos, price levels and price history (the price screens) against the backend replacement. */
public class PriceTest extends ProductTestBase {

    /**
     * Reads one TextView in a row. The row index counts laid-out children, not adapter positions,
     * so only rows on screen can be read. A missing row or id throws instead of returning null.
     */
    static String cell(ListView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }

    /**
     * setup() runs the activity through create, start and resume so its discount list can load
     * from the product passed as JSON in the product extra.
     */
    DiscountCartActivity discountScreen(JSONObject product) {
        return Robolectric.buildActivity(DiscountCartActivity.class,
                new Intent(activity, DiscountCartActivity.class).putExtra("product", product.toString())).setup().get();
    }

    /** Adds the product to the sale once, sets its line's amount in the line form and answers the unit price shown. */
    double salePriceFor(String amount) throws Exception {
        // The uxid is fixed to p899001, so the caller must have seeded the product with code
        // 899001. Each call posts another add, and the first entry of cart_list is taken as the
        // line to edit.
        Cart line = new Cart(post(activity, "sell/cart_add_product/", "product_uxid", "p899001").getJSONArray("cart_list").getString(0));
        // A one-element array lets the callback hand the edited line back from the lambda. Null
        // means the form has not answered yet.
        Cart[] shown = {null};
        new SellCartEditForm(activity).open(line, (transaction, carts) -> shown[0] = carts.get(0));
        type(R.id.edtCartAmount, amount);
        form().positiveActionPerformClick();
        // The callback only fires after the save completes, so reading the price straight after
        // the click would find null.
        waitFor(() -> shown[0] != null);
        return shown[0].getProductSalePrice();
    }

    @Test
    public void shoppingDiscountsAreAddedChangedAndDeleted() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        RecyclerView list = show(new FragmentProductDiscountCart(), 1);
        list.getChildAt(0).findViewById(R.id.card).performClick();
        // The card click is only recorded as an intent under Robolectric, so the test builds the
        // discount screen from that intent itself.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DiscountCartActivity.class.getName(), started.getComponent().getClassName());
        DiscountCartActivity screen = Robolectric.buildActivity(DiscountCartActivity.class, started).setup().get();
        ListView discounts = screen.findViewById(R.id.listView);

        screen.findViewById(R.id.buttonAdd).performClick();
        type(R.id.edtAmount, "10");
        type(R.id.edtValue, "1000");
        form().positiveActionPerformClick();
        waitFor(() -> discounts.getChildCount() == 1);
        assertEquals("JML >= 10 PCS", cell(discounts, 0, R.id.txtDetail));
        // The seeded sale price 15000 minus the 1000 money discount gives 14.000, with a dot as
        // the thousands separator.
        assertEquals("14.000", cell(discounts, 0, R.id.txtPrice));
        JSONObject stored = server.db.find("discount", "product_uxid", "p899001");
        assertEquals("MONEY", stored.getString("discount_type"));
        assertEquals(10, stored.getDouble("discount_amount"), 0);
        // Taking 10 units meets the JML >= 10 threshold, so the line's unit price is 14000 and its
        // value is 10 × 14000 = 140000.
        assertEquals(14000, salePriceFor("10"), 0);
        assertEquals(140000, server.db.find("cart", "cart_product_uxid", "p899001").getDouble("cart_sale_value"), 0);

        // The row click opens a menu dialog whose entries are found and tapped by their text.
        discounts.performItemClick(discounts.getChildAt(0), 0, 0);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ubah diskon");
        ((Switch) form().findViewById(R.id.swDiscountType)).setChecked(true);
        type(R.id.edtValue, "10");
        form().positiveActionPerformClick();
        waitFor(() -> cell(discounts, 0, R.id.txtPrice).equals("13.500"));
        assertEquals("10%", cell(discounts, 0, R.id.txtDiscountValue));
        // stored is the object fetched before the change, so this check relies on server.db
        // updating that record in place.
        assertEquals("PERCENTAGE", stored.getString("discount_type"));

        discounts.performItemClick(discounts.getChildAt(0), 0, 0);
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Hapus diskon");
        confirmYes();
        waitFor(() -> discounts.getChildCount() == 0);
        assertTrue(server.db.all("discount").isEmpty());
    }

    /**
     * Seeds a discount for amount 10 worth 500. It then tries three bad entries on one open form:
     * no amount, the taken amount 10, and a 20000 discount above the 15000 sale price.
     */
    @Test
    public void discountWithoutAmountForATakenAmountOrAbovePriceIsRefused() throws Exception {
        JSONObject product = product("GOODS", "899001", "Kopi Bubuk", "", 1);
        server.db.add("discount", new JSONObject().put("discount_uxid", "d10").put("product_uxid", "p899001").put("discount_type", "MONEY")
                .put("discount_amount", 10).put("discount_value", 500).put("discount_end", 0).put("otl_uxid", otl));
        DiscountCartActivity screen = discountScreen(product);
        ListView discounts = screen.findViewById(R.id.listView);
        waitFor(() -> discounts.getChildCount() == 1);

        screen.findViewById(R.id.buttonAdd).performClick();
        type(R.id.edtValue, "500");
        form().positiveActionPerformClick();
        // Read without waiting, because a missing amount is refused as soon as the button is
        // pressed.
        assertEquals("Silahkan isi jumlah minimal", ShadowToast.getTextOfLatestToast());

        type(R.id.edtAmount, "10");
        form().positiveActionPerformClick();
        // Fields keep their values between tries, so edtValue still holds 500 here and only the
        // amount has changed.
        waitForToast("Diskon untuk jumlah 10 sudah ada");

        type(R.id.edtAmount, "5");
        type(R.id.edtValue, "20000");
        form().positiveActionPerformClick();
        waitForToast("Diskon melebihi harga jual");
        // After each refusal the form stays open and only the seeded discount is stored.
        assertTrue(form().isShowing());
        assertEquals(1, server.db.all("discount").size());
    }

    /** Picks the day that many days from today in the date picker the button opens. */
    void pickDay(int id, int days) {
        form().findViewById(id).performClick();
        // The target is today plus days, so a negative count lands in the past.
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The date goes in as day, month, year, with the month passed as Calendar gives it,
        // zero-based.
        picker.date(day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH), day.get(Calendar.YEAR));
        picker.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
    }

    @Test
    public void promoIsSavedForItsDaysAndDeleted() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        RecyclerView list = show(new FragmentProductDiscountPromo(), 1);
        list.getChildAt(0).findViewById(R.id.card).performClick();
        // The card click opens the promo form without showing it at once, so the test waits until
        // form() finds it.
        waitFor(() -> form() != null);

        ((Switch) form().findViewById(R.id.swDiscountType)).setChecked(true);
        type(R.id.edtValue, "20");
        // Only the end date is set, six days ahead, and the start is left as the form fills it.
        pickDay(R.id.buttonEnd, 6);
        form().positiveActionPerformClick();
        waitForToast("Promo Kopi Bubuk berhasil disimpan");
        JSONObject promo = server.db.find("discount", "product_uxid", "p899001");
        assertEquals("PERCENTAGE", promo.getString("discount_type"));
        assertEquals(20, promo.getDouble("discount_value"), 0);
        // The expected span 7 × 86400 − 1 = 6 × 86400 + 86399 matches a start at midnight today
        // and an end at 23:59:59 six days later. The delta allows 3600 seconds either way.
        assertEquals(7 * 86400 - 1, promo.getLong("discount_end") - promo.getLong("discount_start"), 3600);
        // Promo timestamps are epoch seconds, hence dividing the millisecond clock by 1000.
        assertTrue(promo.getLong("discount_start") <= System.currentTimeMillis() / 1000);

        list.getChildAt(0).findViewById(R.id.card).performClick();
        waitFor(() -> form() != null);
        assertEquals("20", ((EditText) form().findViewById(R.id.edtValue)).getText().toString());
        // In the promo form the negative action deletes the saved promo.
        form().findViewById(com.rey.material.app.Dialog.ACTION_NEGATIVE).performClick();
        waitForToast("Promo Kopi Bubuk telah dihapus");
        assertNull(server.db.find("discount", "product_uxid", "p899001"));
    }

    @Test
    public void promoWithoutValueOrEndingBeforeItStartsIsRefused() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        RecyclerView list = show(new FragmentProductDiscountPromo(), 1);
        list.getChildAt(0).findViewById(R.id.card).performClick();
        waitFor(() -> form() != null);

        form().positiveActionPerformClick();
        // An empty value is refused at once, before any date check.
        assertEquals("Silahkan isi nilai diskon", ShadowToast.getTextOfLatestToast());

        type(R.id.edtValue, "1000");
        // Today stays as the start and the end is put one day earlier.
        pickDay(R.id.buttonEnd, -1);
        form().positiveActionPerformClick();
        waitForToast("Tanggal akhir promo sebelum tanggal mulai");
        assertTrue(form().isShowing());
        assertTrue(server.db.all("discount").isEmpty());
    }

    @Test
    public void priceLevelsAreAddedPickedForASaleAndDeleted() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        RecyclerView list = show(new FragmentProductPriceLevel(), 1);
        list.getChildAt(0).findViewById(R.id.card).performClick();
        // The level list lives inside the form dialog, and levels are added with its buttonAdd,
        // not its positive action.
        ListView levels = (ListView) form().findViewById(R.id.listView);

        type(R.id.edtName, "grosir");
        type(R.id.edtAmount, "12");
        type(R.id.edtPrice, "13000");
        form().findViewById(R.id.buttonAdd).performClick();
        waitFor(() -> levels.getChildCount() == 1);
        // The typed name is shown upper-cased with its threshold, and the two spaces before the
        // bracket are part of the text.
        assertEquals("GROSIR  (JML >= 12)", cell(levels, 0, R.id.txtName));
        assertEquals("Rp 13.000", cell(levels, 0, R.id.txtValue));
        assertEquals(13000, server.db.find("level", "product_uxid", "p899001").getDouble("level_price"), 0);
        // Taking exactly 12 units reaches the level's threshold, so the line is priced 13000
        // instead of the seeded 15000.
        assertEquals(13000, salePriceFor("12"), 0);

        final Level[] picked = {null};
        // pick waits for the modal's list, then taps the row whose text matches, which hands that
        // Level to onClick.
        new PriceLevelSelectModal(activity).open("p899001", new PriceLevelSelectModal.OnSelect() {
            public void onClick(Level level) { picked[0] = level; }
        });
        pick("GROSIR  (JML >= 12)");
        assertEquals(13000, picked[0].getPrice(), 0);

        // Tapping a level row goes straight to a delete confirmation.
        levels.performItemClick(levels.getChildAt(0), 0, 0);
        confirmYes();
        waitFor(() -> levels.getChildCount() == 0);
        assertTrue(server.db.all("level").isEmpty());
    }

    @Test
    public void priceLevelWithoutNameOrWithATakenNameIsRefused() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        server.db.add("level", new JSONObject().put("level_uxid", "l1").put("product_uxid", "p899001").put("level_name", "GROSIR")
                .put("level_amount", 12).put("level_price", 13000).put("otl_uxid", otl));
        // edit opens the level editor for the single stored product, rebuilt from its JSON.
        new PriceLevelSelectModal(activity).edit(new com.peldetor.id.owner.model.Product(server.db.all("product").get(0).toString()));
        ListView levels = (ListView) form().findViewById(R.id.listView);
        waitFor(() -> levels.getChildCount() == 1);

        type(R.id.edtPrice, "12000");
        form().findViewById(R.id.buttonAdd).performClick();
        assertEquals("Silahkan isi nama level", ShadowToast.getTextOfLatestToast());

        // The price 12000 is still typed. Grosir differs from the seeded GROSIR only in case, yet
        // it is refused as taken.
        type(R.id.edtName, "Grosir");
        form().findViewById(R.id.buttonAdd).performClick();
        waitForToast("Level GROSIR sudah ada");
        assertEquals(1, server.db.all("level").size());
    }

    /** A transaction of the type with one line of the product at that price, bought or sold at that time. */
    void trx(String type, String status, String party, long time, double price) throws Exception {
        // Both uxids come from time, so the times in one test must differ or records would share
        // ids. Only the party field matching the type is filled, while the supplier real name is
        // set on every transaction.
        server.db.add("transaction", new JSONObject().put("transaction_uxid", "t" + time).put("transaction_type", type)
                .put("transaction_status", status).put("transaction_customer_uxid", type.equals("sell") ? party : "")
                .put("transaction_supplier_uxid", type.equals("buy") ? party : "").put("transaction_supplier_realname", "CV Sumber")
                .put("transaction_timestamp", time).put("otl_uxid", otl));
        // Sell lines carry a sale price and buy lines a base price, each for 2 PCS.
        server.db.add("cart", new JSONObject().put("cart_uxid", "c" + time).put("transaction_uxid", "t" + time).put("cart_product_uxid", "p899001")
                .put(type.equals("sell") ? "cart_product_sale_price" : "cart_product_base_price", price).put("cart_amount", 2)
                .put("cart_product_unit", "PCS").put("cart_timestamp", time).put("otl_uxid", otl));
    }

    @Test
    public void priceHistoryShowsWhatTheCustomerPaidAndTheSupplierCharged() throws Exception {
        product("GOODS", "899001", "Kopi Bubuk", "", 1);
        // Of the four sells, only the two closed ones for cust1 should be listed. The cust2 sale
        // and the draft are filtered out, and the buy appears only in the supplier history.
        trx("sell", "closed", "cust1", 1_700_000_000L, 15000);
        trx("sell", "closed", "cust1", 1_700_100_000L, 14000);
        trx("sell", "closed", "cust2", 1_700_200_000L, 13000);
        trx("sell", "draft", "cust1", 1_700_300_000L, 12000);
        trx("buy", "closed", "sup1", 1_700_050_000L, 9000);
        final Cart[] picked = {null};

        new CartHistoryCustomerSelectModal(activity).open("p899001", "cust1", new CartHistoryCustomerSelectModal.OnSelect() {
            public void onClick(Cart cart) { picked[0] = cart; }
        });
        ListView paid = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Two rows, newest first: the line at 1_700_100_000 (14000) comes before the one at
        // 1_700_000_000 (15000).
        waitFor(() -> paid.getChildCount() == 2);
        assertEquals("14.000", cell(paid, 0, R.id.txtValue));
        assertEquals("15.000", cell(paid, 1, R.id.txtValue));
        assertTrue(cell(paid, 0, R.id.txtName).endsWith("2 PCS"));
        // Clicking a row passes its Cart to the callback, which overwrites picked.
        paid.performItemClick(paid.getChildAt(0), 0, 0);
        assertEquals(14000, picked[0].getProductSalePrice(), 0);

        new CartHistorySupplierSelectModal(activity).open("p899001", "sup1", new CartHistorySupplierSelectModal.OnSelect() {
            public void onClick(Cart cart) { picked[0] = cart; }
        });
        ListView charged = (ListView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        waitFor(() -> charged.getChildCount() == 1);
        // Supplier rows end with a dash and the transaction's supplier real name.
        assertTrue(cell(charged, 0, R.id.txtName).endsWith(" - CV Sumber"));
        assertEquals("9.000", cell(charged, 0, R.id.txtValue));
    }
}
