/*
 * Robolectric tests that log in, seed products, a customer and two sales on the test server, then
 * put the report's transaction list fragments in the test activity and drive their rows. show()
 * must run first in each test, because it stores the fragment's view in screen, which rows() and
 * the search field lookup read. option() chains the row click, the sheet action and, for deletes,
 * the confirmation. Results are checked on screen (rows, toasts, started intents) and in server.db
 * records such as stock and cashflow.
 */
package com.peldetor.id.owner.fragment;

import static com.peldetor.id.owner.activity.RsellTest.post;
import static com.peldetor.id.owner.fragment.ReportTest.text;
import static com.peldetor.id.owner.fragment.ReportTest.trade;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.activity.BuyViewActivity;
import com.peldetor.id.owner.activity.SellActivity;
import com.gentatekno.mymaterial.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The report's transaction lists over transactions closed through the backend replacement: list, search, view, delete. */
public class TransactionListTest extends AppTest {

    /**
     * Sale records returned by trade() in setUp; tests use their transaction_uxid to find or check
     * the matching server records.
     */
    JSONObject first, second;
    View screen;

    /** Two sales of today: PJ-0001 (Kopi, 10,000, a minute ago) and PJ-0002 (Teh, 5,000, to Budi). */
    @Before
    public void setUp() throws Exception {
        login();
        ReportTest.products(server);
        ReportTest.contact(server, "customer", "budi", "Budi");
        first = trade(activity, server, "sell", "", "kopi");
        // Subtracts 60 from transaction_timestamp in the object trade() returned; every list below
        // expects PJ-0002 above PJ-0001.
        first.put("transaction_timestamp", first.getLong("transaction_timestamp") - 60);
        second = trade(activity, server, "sell", "budi", "teh");
    }

    /**
     * commitNow runs the transaction at once, so getView() already returns the inflated layout;
     * then the expected row count is awaited.
     */
    RecyclerView show(Fragment fragment, int rows) throws Exception {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        screen = fragment.getView();
        return rows(rows);
    }

    RecyclerView rows(int rows) throws Exception {
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Both counts are awaited because row() reads getChildAt, which sees only the rows the
        // RecyclerView has attached; an adapter that already holds the data is not enough.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        assertEquals(rows, list.getChildCount());
        return list;
    }

    /**
     * Empty views give empty fields, so a sale with no customer reads "PJ-0001 |  | 10.000 |
     * Owner", with two spaces between the bars.
     */
    static String row(RecyclerView list, int i) {
        View row = list.getChildAt(i);
        return text(row, R.id.txtTitle) + " | " + text(row, R.id.txtDetail) + " | " + text(row, R.id.txtValue) + " | " + text(row, R.id.txtInfo);
    }

    /**
     * Depth-first; a matching TextView returns its performClick result, so a match without a click
     * listener gives false and the search goes on through later siblings; false when nothing
     * matches.
     */
    static boolean tap(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    /** Taps the row, then the sheet's action; a delete is confirmed. */
    void option(RecyclerView list, int i, String action) {
        list.getChildAt(i).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action);
        // Read after the tap, since the delete action opens a confirmation that is now the latest
        // dialog.
        if (action.equals("Hapus transaksi")) ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
    }

    /**
     * 10,000 + 5,000 = 15,000 after setUp; 5,000 once PJ-0001 is deleted.
     */
    double cash() throws Exception {
        double sum = 0;
        for (JSONObject f : server.db.all("cashflow")) sum += f.getDouble("cashflow_value");
        return sum;
    }

    @Test
    public void theDaysSalesAreListedNewestFirstAndSearched() throws Exception {
        RecyclerView list = show(new FragmentReportTransactionSellListDay(), 2);
        assertEquals("PJ-0002 | Budi | 5.000 | Owner", row(list, 0));
        assertEquals("PJ-0001 |  | 10.000 | Owner", row(list, 1));

        ((EditText) screen.findViewById(R.id.edtSearch)).setText("budi");
        list = rows(1);
        assertEquals("PJ-0002 | Budi | 5.000 | Owner", row(list, 0));
    }

    @Test
    public void deletingASaleGivesBackItsStockAndMoney() throws Exception {
        // Kopi's stock after the setUp sale; deleting that sale must bring it back to 10 and take
        // its 10,000 out of cash.
        assertEquals(9, server.db.find("product", "product_uxid", "kopi").getDouble("product_stock"), 0);
        assertEquals(15000, cash(), 0);
        RecyclerView list = show(new FragmentReportTransactionSellListMonth(), 2);

        // Row 1 of the newest-first list is PJ-0001.
        option(list, 1, "Hapus transaksi");
        waitForToast("Transaksi PJ-0001 berhasil dihapus");
        list = rows(1);
        assertEquals("PJ-0002 | Budi | 5.000 | Owner", row(list, 0));
        assertNull(server.db.find("transaction", "transaction_uxid", first.getString("transaction_uxid")));
        assertEquals(10, server.db.find("product", "product_uxid", "kopi").getDouble("product_stock"), 0);
        assertEquals(5000, cash(), 0);
    }

    @Test
    public void aReturnedSaleAndAPurchaseWhoseGoodsAreGoneStay() throws Exception {
        // Gives PJ-0002 a return, after which deleting the sale must be refused.
        post(activity, "rsell/transaction_return_set/", "transaction_uxid", second.getString("transaction_uxid"));
        trade(activity, server, "rsell", "", "teh");
        RecyclerView list = show(new FragmentReportTransactionSellListDay(), 2);
        option(list, 0, "Hapus transaksi");
        waitForToast("Transaksi PJ-0002 sudah memiliki retur, hapus returnya lebih dulu");
        assertEquals(2, rows(2).getChildCount());

        String purchase = trade(activity, server, "buy", "", "kopi").getString("transaction_uxid");
        // Sets kopi's stock to 0 directly in the server record, so the purchase's goods count as
        // gone.
        server.db.find("product", "product_uxid", "kopi").put("product_stock", 0);
        list = show(new FragmentReportTransactionBuyListMonth(), 1);
        option(list, 0, "Hapus transaksi");
        waitForToast("Stok Kopi tidak cukup untuk menghapus transaksi PB-0001");
        assertEquals(1, rows(1).getChildCount());
        assertEquals("closed", server.db.find("transaction", "transaction_uxid", purchase).getString("transaction_status"));
        assertEquals(0, server.db.find("product", "product_uxid", "kopi").getDouble("product_stock"), 0);
    }

    @Test
    public void viewOpensAPurchaseInItsViewerAndASaleOnTheSalesScreen() throws Exception {
        ReportTest.contact(server, "supplier", "sinar", "Sinar");
        JSONObject purchase = trade(activity, server, "buy", "sinar", "kopi");
        RecyclerView list = show(new FragmentReportTransactionBuyListDay(), 1);
        assertEquals("PB-0001 | Sinar | 6.000 | Owner", row(list, 0));
        option(list, 0, "Lihat transaksi");
        // getNextStartedActivity removes the intent it returns, so the peek below sees only what
        // the sale's view starts.
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuyViewActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(purchase.getString("transaction_uxid"), viewer.getStringExtra("transaction_uxid"));

        list = show(new FragmentReportTransactionSellListDay(), 2);
        option(list, 1, "Lihat transaksi");
        // The sales screen may start after the click returns, hence the wait.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent sales = shadowOf(activity).getNextStartedActivity();
        assertEquals(SellActivity.class.getName(), sales.getComponent().getClassName());
        SellActivity sell = Robolectric.buildActivity(SellActivity.class, sales).setup().get();
        waitFor(() -> ((TextView) sell.findViewById(R.id.txtTransactionNumber)).getText().toString().equals("PJ-0001"));
        assertEquals("10.000", ((TextView) sell.findViewById(R.id.txtTransactionTotal)).getText().toString());
        // Reads the sale now loaded on the backend through sell/transaction_load/.
        assertEquals("OK", new JSONObject(post(activity, "sell/transaction_load/").getString("transaction")).getString("transaction_status"));
    }
}
