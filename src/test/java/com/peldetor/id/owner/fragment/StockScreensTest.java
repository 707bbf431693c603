/*
 * Tests the stock screens: restock, stock data and history, opname, the period monitor, stock as
 * of a date, and expiry dates. move calls the server's static Product.stockMove by reflection to
 * record a movement, then shifts its timestamp back by whole days, so tests get history of chosen
 * ages. moves reads a product's stock records from the db. Each test mounts a fragment, acts
 * through its cards, forms and date pickers, and checks both the drawn rows and the db.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.TimeFunc;
import com.rey.material.app.DatePickerDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.util.List;

import server.Store;

/** The stock screens (Persediaan and Manajemen Stok) as NavActivity shows them, against the backend replacement. */
public class StockScreensTest extends ProductTestBase {
    /**
     * Seconds per day; stock_timestamp and TimeFunc timestamps here are shifted by it.
     */
    static final int DAY = 24 * 3600;

    /** A movement recorded by the server's Product.stockMove, dated days ago. */
    void move(JSONObject p, double amount, String note, int daysAgo) throws Exception {
        // invoke with a null receiver requires stockMove to be static; setAccessible lets it run
        // even when it is not public.
        Method stockMove = Class.forName("server.Product").getDeclaredMethod("stockMove", Store.class, JSONObject.class, double.class, String.class);
        stockMove.setAccessible(true);
        JSONObject s = (JSONObject) stockMove.invoke(null, server.db, p, amount, note);
        // Only the record's timestamp moves back; the product stock that stockMove changed stays
        // as it is.
        s.put("stock_timestamp", s.getLong("stock_timestamp") - (long) daysAgo * DAY);
    }

    List<JSONObject> moves(String product) {
        return server.db.where("stock", "stock_product_uxid", product);
    }

    void waitForRows(RecyclerView list, int rows) throws Exception {
        // Tests read laid-out rows with getChildAt, so the child count must match as well as the
        // adapter count.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
    }

    /** Picks the day of daysAgo in the date picker the button opens. */
    static void pickDate(android.view.View button, int daysAgo) {
        button.performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // A negative daysAgo picks a day in the future, as the expiry test does with -10.
        int day = TimeFunc.getTimestamp() - daysAgo * DAY;
        picker.date(TimeFunc.getDayInt(day), TimeFunc.getMonthIdx(day), TimeFunc.getYearInt(day));
        picker.findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
    }

    static String total(Fragment f) {
        return ((TextView) f.getView().findViewById(R.id.txtTotal)).getText().toString();
    }

    @Test
    public void restockListsRunOutStockAndRefillsIt() throws Exception {
        product("GOODS", "A1", "Apel", "", 0);
        product("GOODS", "B1", "Beras", "", 5);
        product("POINT", "C1", "Cangkir", "", 0);
        product("SERVICES", "D1", "Desain", "", 0);
        // Only the two items at 0 are listed: Beras still has 5 and Desain is a SERVICES item.
        RecyclerView list = show(new FragmentProductRestock(), 2);
        assertEquals("Apel | 0 PCS", row(list, 0));
        assertEquals("Cangkir | 0 PCS", row(list, 1));

        // Saving 4 for the first card refills Apel, so it leaves the list and the db gains stock 4
        // and a +4 movement.
        list.getChildAt(0).findViewById(R.id.card).performClick();
        type(R.id.edtAmount, "4");
        form().positiveActionPerformClick();

        waitForRows(list, 1);
        assertEquals("Cangkir | 0 PCS", row(list, 0));
        // The product coded A1 is looked up as pA1.
        assertEquals(4, server.db.find("product", "product_uxid", "pA1").getDouble("product_stock"), 0);
        assertEquals(4, moves("pA1").get(0).getDouble("stock_amount"), 0);
    }

    @Test
    public void dataAndHistoryShowAStockOut() throws Exception {
        JSONObject apel = product("GOODS", "A1", "Apel", "", 5);
        product("GOODS", "B1", "Beras", "", 2);
        // Apel: 5, then +5 and -3, leaves 7, worth 70,000 (10,000 each); with Beras at 2 (20,000)
        // the total is 9 and 90,000.
        move(apel, 5, "Beli", 0);
        move(apel, -3, "Rusak", 0);

        Fragment data = new FragmentProductStockData();
        RecyclerView list = show(data, 2);
        assertEquals("Apel | Nilai Rp 70.000 | 7 PCS", row(list, 0));
        assertEquals("Beras | Nilai Rp 20.000 | 2 PCS", row(list, 1));
        assertEquals("Stok 9   Nilai Rp 90.000", total(data));

        Fragment history = new FragmentProductStockHistory();
        RecyclerView moves = show(history, 2);
        // The later -3, leaving stock 7, is shown above the +5 that took stock to 10, and its code
        // line ends with the note.
        assertEquals("Apel | Stok 7 | -3", row(moves, 0));
        assertEquals("Apel | Stok 10 | +5", row(moves, 1));
        assertTrue(((TextView) moves.getChildAt(0).findViewById(R.id.txtCode)).getText().toString().endsWith(" · Rusak"));

        ((EditText) history.getView().findViewById(R.id.edtSearch)).setText("beli");
        waitForRows(moves, 1);
        assertEquals("Apel | Stok 10 | +5", row(moves, 0));
    }

    @Test
    public void opnameSetsTheCountedStock() throws Exception {
        product("GOODS", "A1", "Apel", "", 10);
        RecyclerView list = show(new FragmentProductStockChecker(), 1);
        assertEquals("Apel | 10 PCS", row(list, 0));

        list.getChildAt(0).findViewById(R.id.card).performClick();
        // Opname enters the counted 8 against 10 on hand; the server stores the difference, -2,
        // with the typed note.
        type(R.id.edtAmount, "8");
        type(R.id.edtNote, "Opname Desember");
        form().positiveActionPerformClick();

        waitFor(() -> list.getChildCount() == 1 && row(list, 0).equals("Apel | 8 PCS"));
        assertEquals("Apel | 8 PCS", row(list, 0));
        assertEquals(8, server.db.find("product", "product_uxid", "pA1").getDouble("product_stock"), 0);
        assertEquals(-2, moves("pA1").get(0).getDouble("stock_amount"), 0);
        assertEquals("Opname Desember", moves("pA1").get(0).getString("stock_note"));
    }

    @Test
    public void monitorSumsThePeriodsMovesAndRefusesAReversedPeriod() throws Exception {
        JSONObject apel = product("GOODS", "A1", "Apel", "", 0);
        product("GOODS", "B1", "Beras", "", 2);
        // +10 five days ago, -3 today. By default the +10 counts as opening stock (Awal 10), and
        // Beras, with no moves, is not listed.
        move(apel, 10, "Beli", 5);
        move(apel, -3, "Jual", 0);
        Fragment monitor = new FragmentProductStockMonitor();
        RecyclerView list = show(monitor, 1);
        assertEquals("Apel | Awal 10  Masuk 0  Keluar 3 | 7 PCS", row(list, 0));

        // A start 10 days back brings the +10 inside the period: opening 0, in 10, out 3, closing
        // 7.
        pickDate(monitor.getView().findViewById(R.id.buttonFrom), 10);
        waitFor(() -> list.getChildCount() == 1 && row(list, 0).contains("Masuk 10"));
        assertEquals("Apel | Awal 0  Masuk 10  Keluar 3 | 7 PCS", row(list, 0));

        // An end 20 days back falls before the 10-day start, so a toast refuses it and the list
        // keeps its one row.
        pickDate(monitor.getView().findViewById(R.id.buttonTo), 20);
        waitForToast("Periode tidak valid");
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void stockDateWorksTheMovesBack() throws Exception {
        JSONObject apel = product("GOODS", "A1", "Apel", "", 10);
        // Apel at 10 with -3 two days ago stands at 7; a date three days back undoes that move and
        // shows 10 (100,000), while the stored stock stays 7.
        move(apel, -3, "Rusak", 2);
        Fragment date = new FragmentProductStockDate();
        RecyclerView list = show(date, 1);
        assertEquals("Apel | Nilai Rp 70.000 | 7 PCS", row(list, 0));

        pickDate(date.getView().findViewById(R.id.buttonTo), 3);
        waitFor(() -> list.getChildCount() == 1 && row(list, 0).endsWith("| 10 PCS"));
        assertEquals("Apel | Nilai Rp 100.000 | 10 PCS", row(list, 0));
        assertEquals("Stok 10   Nilai Rp 100.000", total(date));
        assertEquals(7, apel.getDouble("product_stock"), 0);
    }

    @Test
    public void expiryDatesAreSetShownAndRemoved() throws Exception {
        product("GOODS", "A1", "Apel", "", 0);
        // Beras expired three days ago and Apel has no expiry, so only Beras is listed, in red.
        product("GOODS", "B1", "Beras", "", 0).put("product_exp", TimeFunc.getTimestamp() - 3 * DAY);
        Fragment exp = new FragmentProductExpDate();
        RecyclerView list = show(exp, 1);
        assertEquals("Beras", row(list, 0));
        assertEquals(Color.RED, ((TextView) list.getChildAt(0).findViewById(R.id.txtName)).getCurrentTextColor());

        exp.getView().findViewById(R.id.fab_add).performClick();
        // The add form checks the code first, then the date, and only then is the product looked
        // up.
        form().positiveActionPerformClick();
        assertEquals("Silahkan isi kode atau nama produk", ShadowToast.getTextOfLatestToast());
        type(R.id.edtCode, "ZZ");
        form().positiveActionPerformClick();
        assertEquals("Silahkan pilih tanggal kedaluwarsa", ShadowToast.getTextOfLatestToast());
        // -10 days ago is ten days ahead.
        pickDate(form().findViewById(R.id.buttonDate), -10);
        form().positiveActionPerformClick();
        waitForToast("Produk ZZ tidak ditemukan");

        type(R.id.edtCode, "A1");
        form().positiveActionPerformClick();
        waitForToast("Tanggal kedaluwarsa Apel berhasil disimpan");
        waitForRows(list, 2);
        assertEquals("Apel", row(list, 1));
        // The future expiry is drawn blue and listed after Beras.
        assertEquals(Color.BLUE, ((TextView) list.getChildAt(1).findViewById(R.id.txtName)).getCurrentTextColor());
        int day = TimeFunc.getTimestamp() + 10 * DAY;
        assertEquals(TimeFunc.getDateInd(day), ((TextView) list.getChildAt(1).findViewById(R.id.txtDate)).getText().toString());
        // The expiry is stored as the start of the chosen day.
        assertEquals(TimeFunc.getTimestampEarlyOfDay(day), server.db.find("product", "product_uxid", "pA1").getLong("product_exp"));

        // Confirming on Beras's card deletes its product_exp field, so only Apel stays listed.
        list.getChildAt(0).findViewById(R.id.card).performClick();
        confirmYes();
        waitForRows(list, 1);
        assertEquals("Apel", row(list, 0));
        assertFalse(server.db.find("product", "product_uxid", "pB1").has("product_exp"));
    }
}
