/*
 * Covers the debt and receivable lists and the unpaid sale and purchase lists, checking remaining
 * amounts on screen and the cashflow rows that saves and payments write in the fake server. setUp
 * logs in and keeps the outlet id. transaction seeds closed sales or purchases with a total and an
 * amount already paid, while add and pay go through the real forms. Amounts are typed with comma
 * grouping ("20,000") and expected back with dot grouping ("20.000"). Most checks wait for the
 * confirmation toast and the refreshed row, since saving completes asynchronously.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.widget.EditText;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** Credit screens (debts, receivables, unpaid sales and purchases) and their payments, against the backend replacement. */
public class CreditTest extends AppTest {

    String otl;

    @Before
    public void setUp() throws Exception {
        login();
        otl = server.db.all("otl").get(0).getString("otl_uxid");
    }

    RecyclerView show(Fragment fragment, int rows) throws Exception {
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        // Commits synchronously so the fragment's view exists before the list is looked up.
        return rows(fragment.getView().findViewById(R.id.recyclerView), rows);
    }

    RecyclerView rows(RecyclerView list, int rows) throws Exception {
        // Both counts must match because the adapter can hold new items before their row views are
        // laid out.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        assertEquals(rows, list.getChildCount());
        return list;
    }

    /**
     * Always reads from the first row, so it suits lists of one row.
     */
    String text(RecyclerView list, int id) {
        return ((TextView) list.getChildAt(0).findViewById(id)).getText().toString();
    }

    /**
     * Writes into the most recently opened dialog, so the target form must be the latest one.
     */
    void type(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    /** Adds a debt or receivable through the fragment's menu and its form; returns the form. */
    Dialog add(FragmentDebt fragment, String name, String value, String message) throws Exception {
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        Dialog form = dialog();
        type(R.id.edtDebtValue, value);
        type(R.id.edtDebtRealname, name);
        type(R.id.edtDebtDetail, "Pinjaman");
        form.positiveActionPerformClick();
        // The expected message may also be a refusal toast, so the helper serves failed saves too;
        // the returned form lets the caller check it stayed open.
        waitForToast(message);
        return form;
    }

    void pay(RecyclerView list, String value) {
        // Clicking a row's card opens its payment form, confirmed with the positive action.
        list.getChildAt(0).findViewById(R.id.card).performClick();
        type(R.id.edtPaymentValue, value);
        dialog().positiveActionPerformClick();
    }

    double cash(String type) throws Exception {
        double sum = 0;
        // Adds cashflow_value over every row of one type; with no such rows the sum is 0.
        for (JSONObject f : server.db.where("cashflow", "cashflow_type", type)) sum += f.getDouble("cashflow_value");
        return sum;
    }

    /**
     * contactKey picks the name field, customer for sales and supplier for purchases; paid goes to
     * transaction_payment_pay, so total minus paid is what is still due.
     */
    JSONObject transaction(String type, String contactKey, String contact, double total, double paid) throws Exception {
        return server.db.add("transaction", new JSONObject().put("transaction_uxid", "T" + server.db.all("transaction").size())
                .put("otl_uxid", otl).put("transaction_type", type).put("transaction_status", "closed").put("transaction_number", type + "-1")
                .put(contactKey, contact).put("transaction_total", total).put("transaction_payment_pay", paid)
                .put("transaction_timestamp", System.currentTimeMillis() / 1000));
    }

    @Test
    public void aDebtPaidInPartShowsWhatIsLeft() throws Exception {
        FragmentDebt fragment = new FragmentDebt();
        RecyclerView list = show(fragment, 0);
        add(fragment, "Pak Budi", "20,000", "Hutang berhasil disimpan");
        rows(list, 1);
        assertEquals("Pak Budi", text(list, R.id.txtTitle));
        assertEquals("20.000", text(list, R.id.txtValue));

        // Paying 5,000 of 20,000 leaves 15.000, also shown as "20.000 - 5.000".
        pay(list, "5,000");

        waitForToast("Pembayaran berhasil disimpan");
        waitFor(() -> text(list, R.id.txtValue).equals("15.000"));
        assertEquals("15.000", text(list, R.id.txtValue));
        assertEquals("20.000 - 5.000", text(list, R.id.txtInfo));
        assertEquals(15000, server.db.all("debt").get(0).getDouble("debt_payment_pending"), 0);
        // A debt brings money in (+20000) and its payment takes it out (-5000), drawn from the
        // cashbox named KAS.
        assertEquals(20000, cash("debt"), 0);
        assertEquals(-5000, cash("debt_payment"), 0);
        assertEquals(server.db.find("cashbox", "cashbox_name", "KAS").getString("cashbox_uxid"),
                server.db.find("cashflow", "cashflow_type", "debt_payment").getString("cashflow_cashbox_uxid"));
    }

    @Test
    public void aReceivableTakesMoneyOutAndItsPaymentBringsItBack() throws Exception {
        FragmentReceivable fragment = new FragmentReceivable();
        RecyclerView list = show(fragment, 0);
        // add takes a FragmentDebt, so FragmentReceivable is a subclass and shares the same form.
        add(fragment, "Bu Ani", "50,000", "Piutang berhasil disimpan");
        rows(list, 1);

        pay(list, "50,000");

        waitForToast("Pembayaran berhasil disimpan");
        waitFor(() -> text(list, R.id.txtValue).equals("LUNAS"));
        assertEquals("LUNAS", text(list, R.id.txtValue));
        assertEquals("PAID", server.db.all("debt").get(0).getString("debt_payment_status"));
        // A receivable mirrors a debt: -50000 when lent and +50000 when repaid in full, after
        // which the row reads LUNAS and the status is PAID.
        assertEquals(-50000, cash("receivable"), 0);
        assertEquals(50000, cash("receivable_payment"), 0);
    }

    @Test
    public void anUnpaidSaleIsPaidOffAndLeavesTheList() throws Exception {
        // Only Budi's sale should be listed: the purchase belongs to the other list and the third
        // sale is paid in full; Budi owes 100000 - 40000 = 60.000.
        JSONObject sale = transaction("sell", "transaction_customer_realname", "Budi", 100000, 40000);
        transaction("buy", "transaction_supplier_realname", "CV Maju", 70000, 0);
        transaction("sell", "transaction_customer_realname", "Lunas", 30000, 30000);
        RecyclerView list = show(new FragmentPendingPaymentSales(), 1);
        assertEquals("Budi", text(list, R.id.txtTitle));
        assertEquals("60.000", text(list, R.id.txtValue));

        pay(list, "60,000");

        waitForToast("Pembayaran berhasil disimpan");
        waitFor(() -> list.getChildCount() == 0);
        assertEquals(0, list.getChildCount());
        // Paying the 60,000 left raises the paid amount to 100000, and the sale drops from the
        // list.
        assertEquals(100000, sale.getDouble("transaction_payment_pay"), 0);
        assertEquals(60000, cash("sell_payment"), 0);

        RecyclerView purchases = show(new FragmentPendingPaymentPurchase(), 1);
        assertEquals("CV Maju", text(purchases, R.id.txtTitle));
    }

    @Test
    public void aPaymentAboveWhatIsLeftIsRefused() throws Exception {
        // 70000 - 20000 leaves 50000 due, so a payment of 60,000 exceeds it and must be refused
        // with no cashflow row written.
        transaction("buy", "transaction_supplier_realname", "CV Maju", 70000, 20000);
        RecyclerView list = show(new FragmentPendingPaymentPurchase(), 1);

        pay(list, "60,000");

        assertEquals("Nilai pembayaran tidak boleh melebihi Kekurangan Pembayaran", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
        assertTrue(server.db.all("cashflow").isEmpty());
    }

    @Test
    public void aDebtIntoAnUnknownCashboxIsRefused() throws Exception {
        // The outlet's default cashbox becomes BANK, a name no cashbox has here; login runs again
        // after the change so the session is expected to carry it.
        server.db.all("otl").get(0).put("cashbox_default", "BANK");
        login();
        FragmentDebt fragment = new FragmentDebt();
        show(fragment, 0);

        // add waits for the refusal toast instead of the success one.
        Dialog form = add(fragment, "Pak Budi", "20,000", "Cashbox tidak ditemukan");

        assertTrue(form.isShowing());
        assertTrue(server.db.all("debt").isEmpty());
    }

    @Test
    public void aDebtNeedsAValue() throws Exception {
        FragmentDebt fragment = new FragmentDebt();
        show(fragment, 0);
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        // Submitting the form empty is refused at once, so the toast is read without waiting.
        dialog().positiveActionPerformClick();

        assertEquals("Silakan isi nilai", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing());
    }
}
