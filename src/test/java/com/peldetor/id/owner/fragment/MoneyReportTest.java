/*
 * Seeds four cash flows across two cashboxes, then shows each money report fragment and compares
 * its rows and total line with sums worked out by hand from those flows. show swaps the fragment
 * into the content frame. It waits until the total text is non-empty and the list has the
 * requested count of both adapter items and laid-out children. pick blanks the total before
 * changing the date, so the wait afterwards sees the new answer and not the old one. balanceRow
 * and flowRow join three text views of a row with " | " so that one string comparison checks a
 * whole row.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.controller.FinancialIncomeForm;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ListView;
import com.rey.material.app.DatePickerDialog;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;
import java.time.ZoneId;

/** The money reports, each figure summed by the server from the stored cash flows of the period the screen asks. */
public class MoneyReportTest extends AppTest {

    /**
     * Root view of the fragment last passed to show; pick and the total checks read from it.
     */
    View screen;

    /**
     * KAS: +100,000 on 2024-12-31, +20,000 income on 2025-05-01, -5,000 expense on 2025-05-31;
     * BANK: +1,000 income on 2025-06-01.
     */
    @Before
    public void setUp() throws Exception {
        login();
        // BANK is added here; KAS is looked up by name, so it must already exist for the outlet
        // after login.
        String otl = server.db.all("otl").get(0).getString("otl_uxid");
        server.db.add("cashbox", new JSONObject().put("cashbox_uxid", "bank").put("cashbox_name", "BANK").put("otl_uxid", otl));
        String kas = server.db.find("cashbox", "cashbox_name", "KAS").getString("cashbox_uxid");
        // The opening capital falls before every period the tests pick. In the month and year
        // reports it appears only inside Saldo awal.
        flow(otl, kas, "2024-12-31", 100000, "balance_add", "Modal");
        flow(otl, kas, "2025-05-01", 20000, "income", "Sewa");
        flow(otl, kas, "2025-05-31", -5000, "expense", "Listrik");
        flow(otl, "bank", "2025-06-01", 1000, "income", "Bunga");
    }

    void flow(String otl, String cashbox, String date, double value, String type, String detail) throws Exception {
        // The uxid is built from the date, so each seeded flow needs its own date. The timestamp
        // is noon in the system zone, which keeps the flow on its stated day in local time.
        server.db.add("cashflow", new JSONObject().put("cashflow_uxid", "cf" + date).put("otl_uxid", otl).put("cashflow_cashbox_uxid", cashbox)
                .put("cashflow_timestamp", LocalDate.parse(date).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond())
                .put("cashflow_value", value).put("cashflow_detail", detail).put("cashflow_type", type));
    }

    /** Shows the fragment as NavActivity does and waits for its answer (the total line) and this many rows. */
    ListView show(Fragment fragment, int rows) throws Exception {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        screen = fragment.getView();
        waitFor(() -> text(screen, R.id.txtTotal).length() > 0);
        return rows(screen, rows);
    }

    ListView rows(View view, int rows) throws Exception {
        ListView list = view.findViewById(R.id.listView);
        // Rows are read with getChildAt, so the wait covers laid-out children as well as the
        // adapter count.
        waitFor(() -> list.getAdapter().getCount() == rows && list.getChildCount() == rows);
        assertEquals(rows, list.getChildCount());
        return list;
    }

    /** Picks a day with the screen's calendar button, checks the period it shows and waits for the new answer. */
    ListView pick(int day, int month, int year, String label, int rows) throws Exception {
        ((TextView) screen.findViewById(R.id.txtTotal)).setText("");
        screen.findViewById(R.id.buttonCalendar).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so pick takes months 1 to 12 and subtracts one.
        picker.date(day, month - 1, year);
        picker.findViewById(Dialog.ACTION_POSITIVE).performClick();
        assertEquals(label, text(screen, R.id.buttonCalendar));
        // The total was blanked before the pick, so this wait ends on the reload for the new date.
        waitFor(() -> text(screen, R.id.txtTotal).length() > 0);
        return rows(screen, rows);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String balanceRow(ListView list, int i) {
        View row = list.getChildAt(i);
        return text(row, R.id.txtName) + " | " + text(row, R.id.txtFlow) + " | " + text(row, R.id.txtBalance);
    }

    static String flowRow(ListView list, int i) {
        View row = list.getChildAt(i);
        return text(row, R.id.txtDate) + " | " + text(row, R.id.txtDetail) + " | " + text(row, R.id.txtValue);
    }

    @Test
    public void incomeShowsInTodaysBalance() throws Exception {
        new FinancialIncomeForm(activity).open();
        Dialog form = dialog();
        ((EditText) form.findViewById(R.id.edtCashflowValue)).setText("10,000");
        form.positiveActionPerformClick();
        waitForToast("Pemasukan berhasil disimpan");

        ListView list = show(new FragmentBalanceDay(), 2);
        // Saldo awal sums every KAS flow before today: 100,000 + 20,000 - 5,000 = 115,000. Today's
        // 10,000 income brings KAS to 125,000. BANK's 1,000 is all opening balance, giving a total
        // of 126,000.
        assertEquals("KAS | Saldo awal 115.000   Masuk 10.000   Keluar 0 | Saldo 125.000", balanceRow(list, 0));
        assertEquals("BANK | Saldo awal 1.000   Masuk 0   Keluar 0 | Saldo 1.000", balanceRow(list, 1));
        assertEquals("Total Saldo 126.000", text(screen, R.id.txtTotal));

        // A tap lists the cashbox's flows of that day.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Tapping a row opens a dialog; its decor view holds the list of that cashbox's flows.
        ListView flows = rows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 1);
        assertEquals(LocalDate.now() + "  KAS | Pemasukan | +10.000", flowRow(flows, 0));
    }

    @Test
    public void monthBalanceOfAPickedMonth() throws Exception {
        show(new FragmentBalanceMonth(), 2);
        // Any day picks its whole month. KAS opens at 100,000, takes in 20,000 and pays out 5,000,
        // ending at 115,000. BANK's only flow falls after this month, so its row and the total add
        // nothing.
        ListView list = pick(15, 5, 2025, "MEI 2025", 2);
        assertEquals("KAS | Saldo awal 100.000   Masuk 20.000   Keluar 5.000 | Saldo 115.000", balanceRow(list, 0));
        assertEquals("BANK | Saldo awal 0   Masuk 0   Keluar 0 | Saldo 0", balanceRow(list, 1));
        assertEquals("Total Saldo 115.000", text(screen, R.id.txtTotal));

        list.performItemClick(list.getChildAt(0), 0, 0);
        // The two flows of the month are listed newest first.
        ListView flows = rows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), 2);
        assertEquals("2025-05-31  KAS | Listrik | -5.000", flowRow(flows, 0));
        assertEquals("2025-05-01  KAS | Sewa | +20.000", flowRow(flows, 1));
    }

    @Test
    public void yearBalanceOfAPickedYear() throws Exception {
        show(new FragmentBalanceYear(), 2);
        // Over the year, BANK's 1,000 now falls inside the period, so the total is 115,000 + 1,000
        // = 116,000.
        ListView list = pick(1, 1, 2025, "2025", 2);
        assertEquals("KAS | Saldo awal 100.000   Masuk 20.000   Keluar 5.000 | Saldo 115.000", balanceRow(list, 0));
        assertEquals("BANK | Saldo awal 0   Masuk 1.000   Keluar 0 | Saldo 1.000", balanceRow(list, 1));
        assertEquals("Total Saldo 116.000", text(screen, R.id.txtTotal));
    }

    @Test
    public void totalBalanceOfAllFlows() throws Exception {
        ListView list = show(new FragmentBalanceTotal(), 2);
        // The all-time report has no period to pick, so its calendar button is hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.buttonCalendar).getVisibility());
        // With no earlier period, Saldo awal is 0. The balance_add flow counts as money in:
        // 100,000 + 20,000 = 120,000.
        assertEquals("KAS | Saldo awal 0   Masuk 120.000   Keluar 5.000 | Saldo 115.000", balanceRow(list, 0));
        assertEquals("Total Saldo 116.000", text(screen, R.id.txtTotal));
    }

    @Test
    public void cashflowOfAPickedMonth() throws Exception {
        // The period shown first holds none of the seeded flows, so zero rows are awaited before a
        // month is picked.
        show(new FragmentCashflow(), 0);
        ListView list = pick(20, 5, 2025, "MEI 2025", 2);
        assertEquals("2025-05-31  KAS | Listrik | -5.000", flowRow(list, 0));
        assertEquals("2025-05-01  KAS | Sewa | +20.000", flowRow(list, 1));
        // The capital flow is outside the picked month, so Masuk is only the 20,000 income.
        assertEquals("Masuk 20.000   Keluar 5.000", text(screen, R.id.txtTotal));
    }

    @Test
    public void expenseAndIncomeReportsListOneKind() throws Exception {
        show(new FragmentFinancialOut(), 0);
        // The expense report keeps only expense flows, so the same month yields one row instead of
        // two.
        assertEquals("2025-05-31  KAS | Listrik | -5.000", flowRow(pick(20, 5, 2025, "MEI 2025", 1), 0));
        assertEquals("Masuk 0   Keluar 5.000", text(screen, R.id.txtTotal));

        show(new FragmentFinancialIn(), 0);
        // The income report for the next month finds only BANK's 1,000.
        assertEquals("2025-06-01  BANK | Bunga | +1.000", flowRow(pick(20, 6, 2025, "JUNI 2025", 1), 0));
        assertEquals("Masuk 1.000   Keluar 0", text(screen, R.id.txtTotal));
    }
}
