/*
 * Tests the ranking screens: each test seeds customers or suppliers on the stub server, closes
 * sell or buy transactions through the app's own requests, then mounts a ranking fragment and
 * checks its rows and total. setUp logs in and adds the two products before every test. show
 * mounts the fragment and hands off to rows, which waits until the list holds the expected count
 * and the total text is filled in. Only after that do the tests read rows and the total, sharing
 * the mounted view through the screen field.
 */
package com.peldetor.id.owner.fragment;

import static com.peldetor.id.owner.fragment.ReportTest.contact;
import static com.peldetor.id.owner.fragment.ReportTest.pick;
import static com.peldetor.id.owner.fragment.ReportTest.row;
import static com.peldetor.id.owner.fragment.ReportTest.text;
import static com.peldetor.id.owner.fragment.ReportTest.trade;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;

import org.junit.Before;
import org.junit.Test;

import java.time.LocalDate;

/** Customers, suppliers and staff ranked by the transactions closed through the backend replacement. */
public class RankingTest extends AppTest {

    /**
     * Root view of the fragment that show last mounted; rows reads from it, so show must run
     * first.
     */
    View screen;

    @Before
    public void setUp() throws Exception {
        login();
        ReportTest.products(server);
    }

    ListView show(FragmentRating fragment, int rows) throws Exception {
        // commitNow runs the replace synchronously, so getView on the next line already returns
        // the inflated view.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        screen = fragment.getView();
        return rows(rows);
    }

    ListView rows(int rows) throws Exception {
        ListView list = screen.findViewById(R.id.listView);
        // The wait also requires a non-empty total, so a matching row count alone cannot pass
        // before the total is drawn.
        waitFor(() -> list.getAdapter().getCount() == rows && text(screen, R.id.txtTotal).length() > 0);
        assertEquals(rows, list.getAdapter().getCount());
        return list;
    }

    @Test
    public void customersOfTheMonthHighestFirst() throws Exception {
        contact(server, "customer", "ani", "Ani");
        contact(server, "customer", "budi", "Budi");
        trade(activity, server, "sell", "ani", "kopi");
        trade(activity, server, "sell", "budi", "teh");
        trade(activity, server, "sell", "budi", "kopi");
        // A sale with no customer: the list still has only two rows and the total is 15,000 +
        // 10,000 = 25,000, so this 10,000 is left out.
        trade(activity, server, "sell", "", "kopi");
        ListView list = show(new FragmentRatingCustomerMonth(), 2);
        // Budi's Teh (5,000) plus Kopi (10,000) gives 2 transactions and 15,000, ranking above
        // Ani's single 10,000.
        assertEquals("Budi | 2 transaksi | 15.000", row(list, 0));
        assertEquals("Ani | 1 transaksi | 10.000", row(list, 1));
        assertEquals("Total 25.000", text(screen, R.id.txtTotal));

        ((android.widget.TextView) screen.findViewById(R.id.txtTotal)).setText("");
        // With the total blanked just above, rows(0) waits for a freshly drawn total rather than
        // passing on the old one; January 2020 has no transactions.
        pick(screen, R.id.buttonCalendar, LocalDate.of(2020, 1, 15));
        rows(0);
        assertEquals("JANUARI 2020", text(screen, R.id.buttonCalendar));
        assertEquals("Total 0", text(screen, R.id.txtTotal));
    }

    @Test
    public void suppliersOfTheYearHighestFirst() throws Exception {
        contact(server, "supplier", "makmur", "Makmur");
        contact(server, "supplier", "sumber", "Sumber");
        trade(activity, server, "buy", "makmur", "kopi");
        // Sumber's one purchase holds both products at base price, 6,000 + 3,000 = 9,000, so with
        // equal counts it ranks above Makmur's 6,000.
        trade(activity, server, "buy", "sumber", "kopi", "teh");
        ListView list = show(new FragmentRatingSupplierYear(), 2);
        assertEquals(String.valueOf(LocalDate.now().getYear()), text(screen, R.id.buttonCalendar));
        assertEquals("Sumber | 1 transaksi | 9.000", row(list, 0));
        assertEquals("Makmur | 1 transaksi | 6.000", row(list, 1));
    }

    @Test
    public void staffOfTheMonthByTheirSales() throws Exception {
        trade(activity, server, "sell", "", "kopi");
        trade(activity, server, "sell", "", "teh");
        // Giving the stored sale a worker after closing moves it to Andi; the two sales without
        // one, 10,000 + 5,000, are listed as Owner.
        trade(activity, server, "sell", "", "kopi").put("transaction_worker_uxid", "andi").put("transaction_worker_realname", "Andi");
        ListView list = show(new FragmentRatingStafMonth(), 2);
        assertEquals("Owner | 2 transaksi | 15.000", row(list, 0));
        assertEquals("Andi | 1 transaksi | 10.000", row(list, 1));
    }
}
