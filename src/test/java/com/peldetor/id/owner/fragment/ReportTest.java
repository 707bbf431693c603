/*
 * Tests the day and period reports, the day's product-sales list and the staff list, and holds
 * static helpers that RankingTest also uses. products and contact write records straight into the
 * stub server's db. trade drives a whole transaction through post calls: it sets the contact, adds
 * each product, saves into KAS and closes, then returns the stored record. setUp lays down four
 * transactions for today before each test. show mounts a fragment synchronously, while text, row
 * and pick read views and drive the date picker.
 */
package com.peldetor.id.owner.fragment;

import static com.peldetor.id.owner.activity.RsellTest.post;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.activity.StafSalesMonthActivity;
import com.gentatekno.mymaterial.app.Dialog;
import com.rey.material.app.DatePickerDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;

import server.StubServer;

/** The general, product-sales and staff reports over transactions closed through the backend replacement's modules. */
public class ReportTest extends AppTest {

    /**
     * Stored record of setUp's anonymous Kopi sale, kept so the staff test can attach a worker to
     * it.
     */
    JSONObject kopiSale;

    /** Kopi (sold at 10,000, bought at 6,000) and Teh (5,000 / 3,000), 10 of each in stock. */
    static void products(StubServer server) throws Exception {
        // Reads the first outlet record, so this runs after login in both setUp methods; each
        // product is tied to that outlet.
        String otl = server.db.all("otl").get(0).getString("otl_uxid");
        // Each entry is {uxid, which doubles as the code, name, base price, sale price}.
        for (Object[] p : new Object[][]{{"kopi", "Kopi", 6000, 10000}, {"teh", "Teh", 3000, 5000}})
            server.db.add("product", new JSONObject().put("product_uxid", p[0]).put("product_type", "GOODS").put("product_code", p[0])
                    .put("product_name", p[1]).put("product_unit", "PCS").put("product_base_price", p[2]).put("product_sale_price", p[3])
                    .put("product_stock", 10).put("otl_uxid", otl));
    }

    /** A contact record of the outlet: kind customer, supplier or staf. */
    static void contact(StubServer server, String kind, String uxid, String name) throws Exception {
        // Field names are built from the kind, e.g. "customer" gives customer_uxid and
        // customer_realname.
        server.db.add(kind, new JSONObject().put(kind + "_uxid", uxid).put(kind + "_realname", name)
                .put("otl_uxid", server.db.all("otl").get(0).getString("otl_uxid")));
    }

    /** Closes a transaction of the module with one of each product (for the contact, if any), paid in full into KAS. */
    static JSONObject trade(Context context, StubServer server, String module, String contact, String... products) throws Exception {
        // A module ending in "buy" sets a supplier; any other, such as sell or rsell, sets a
        // customer.
        String kind = module.endsWith("buy") ? "supplier" : "customer";
        // An empty contact skips the set call, leaving the transaction without a contact.
        if (!contact.isEmpty()) post(context, module + "/" + kind + "_set/", kind + "_uxid", contact);
        for (String p : products) post(context, module + "/cart_add_product/", "product_uxid", p);
        // The save reply carries the new transaction's uxid, which the lookup after closing needs.
        JSONObject saved = post(context, module + "/transaction_save/", "cashbox_name", "KAS");
        post(context, module + "/transaction_close/");
        // Tests add fields such as the worker to the returned object before a report loads.
        return server.db.find("transaction", "transaction_uxid", saved.getJSONObject("transaction").getString("transaction_uxid"));
    }

    /** Shows the fragment as NavActivity does. */
    <F extends Fragment> F show(F fragment) {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** "name | amount | value" of the report list's row. */
    static String row(ListView list, int i) {
        // A fresh row view built with a null convertView reads the adapter's data for index i,
        // whatever the ListView has laid out.
        View row = list.getAdapter().getView(i, null, list);
        return text(row, R.id.txtProductName) + " | " + text(row, R.id.txtAmount) + " | " + text(row, R.id.txtValue);
    }

    /** Picks a day with the screen's calendar button (or its second one). */
    static void pick(View screen, int button, LocalDate day) {
        screen.findViewById(button).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker takes a zero-based month, so January is passed as 0.
        picker.date(day.getDayOfMonth(), day.getMonthValue() - 1, day.getYear());
        // The date only applies once the positive action is pressed.
        picker.findViewById(Dialog.ACTION_POSITIVE).performClick();
    }

    /** Today: sales of 10,000 (Kopi) and 5,000 (Teh, to Budi), a purchase of Kopi (6,000), a return of Teh (5,000). */
    @Before
    public void setUp() throws Exception {
        login();
        products(server);
        contact(server, "customer", "budi", "Budi");
        kopiSale = trade(activity, server, "sell", "", "kopi");
        trade(activity, server, "sell", "budi", "teh");
        trade(activity, server, "buy", "", "kopi");
        trade(activity, server, "rsell", "", "teh");
    }

    @Test
    public void theDaysReportSumsItsTransactionsAndMoney() throws Exception {
        View screen = show(new FragmentReportDay()).getView();
        // Waits on the two sales, 10,000 + 5,000; the purchase and the return are not part of this
        // figure.
        waitFor(() -> text(screen, R.id.txtSell).equals("15.000"));
        assertEquals(LocalDate.now().toString(), text(screen, R.id.buttonCalendar));
        assertEquals("2", text(screen, R.id.txtSellCount));
        assertEquals("5.000", text(screen, R.id.txtRsell));
        assertEquals("6.000", text(screen, R.id.txtBuy));
        assertEquals("0", text(screen, R.id.txtRbuy));
        // (10,000 - 6,000) + (5,000 - 3,000) sold, less the Teh returned (5,000 - 3,000)
        assertEquals("4.000", text(screen, R.id.txtProfit));
        // Cash in is the two sales (15,000); cash out is the 6,000 purchase plus the 5,000 Teh
        // return, 11,000.
        assertEquals("15.000", text(screen, R.id.txtCashIn));
        assertEquals("11.000", text(screen, R.id.txtCashOut));
    }

    @Test
    public void aPeriodEndingBeforeItStartsIsRefused() throws Exception {
        View screen = show(new FragmentReportPeriod()).getView();
        waitFor(() -> text(screen, R.id.txtSell).equals("15.000"));
        // The period report has a second, end-date button.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.buttonCalendarTo).getVisibility());
        LocalDate tomorrow = LocalDate.now().plusDays(1);

        // A start of tomorrow against an end still at today makes a reversed period, which is
        // refused with a toast.
        pick(screen, R.id.buttonCalendar, tomorrow);
        waitFor(() -> "Periode tidak valid".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Periode tidak valid", ShadowToast.getTextOfLatestToast());

        // Moving the end to tomorrow as well gives a valid one-day period with no transactions, so
        // every sum drops to 0.
        pick(screen, R.id.buttonCalendarTo, tomorrow);
        waitFor(() -> text(screen, R.id.txtSell).equals("0"));
        assertEquals(tomorrow + " | " + tomorrow, text(screen, R.id.buttonCalendar) + " | " + text(screen, R.id.buttonCalendarTo));
        assertEquals("0", text(screen, R.id.txtCashIn));
    }

    @Test
    public void theDaysProductSalesAreSummedPerProduct() throws Exception {
        // A second Kopi sale makes Kopi 2 PCS at 20,000 and Teh 1 at 5,000, 25,000 in all; the
        // bought Kopi and returned Teh do not count.
        trade(activity, server, "sell", "", "kopi");
        View screen = show(new FragmentProductSellDay()).getView();
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Kopi | 2 PCS | 20.000", row(list, 0));
        assertEquals("Teh | 1 PCS | 5.000", row(list, 1));
        assertEquals("Total Penjualan 25.000", text(screen, R.id.txtTotal));
    }

    @Test
    public void staffDataShowsEachMembersSalesAndOpensThem() throws Exception {
        contact(server, "staf", "andi", "Andi");
        contact(server, "staf", "citra", "Citra");
        // Only the Kopi sale gets a worker, so Andi has 10,000, and Citra, with no sales, is still
        // listed at 0.
        kopiSale.put("transaction_worker_uxid", "andi").put("transaction_worker_realname", "Andi");
        View screen = show(new FragmentReportStaf()).getView();
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("Andi | 1 transaksi | 10.000", row(list, 0));
        assertEquals("Citra | 0 transaksi | 0", row(list, 1));
        assertEquals("Total 10.000", text(screen, R.id.txtTotal));

        // The click is checked through the next started intent: its target class and the staf_uxid
        // inside the staf_info JSON extra.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(StafSalesMonthActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("andi", new JSONObject(started.getStringExtra("staf_info")).getString("staf_uxid"));
    }
}
