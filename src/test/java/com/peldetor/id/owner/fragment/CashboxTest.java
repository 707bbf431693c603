/*
 * Tests cashbox listing, search, rename and delete in FragmentCashbox, plus the balance and
 * financial forms that write cashflows. Each test logs in and keeps the first outlet's uxid.
 * Helpers create cashboxes on demand and seed cashflows. A cashbox's balance is the sum of its
 * cashflow values in server.db, and every money assertion uses it. UI helpers attach the fragment,
 * read row names, tap a row and then a bottom-sheet entry by its text, and pick a cashbox in a
 * modal.
 */
package com.peldetor.id.owner.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.controller.BalanceAddForm;
import com.peldetor.id.owner.controller.BalanceReduceForm;
import com.peldetor.id.owner.controller.BalanceTransferForm;
import com.peldetor.id.owner.controller.FinancialExpenseForm;
import com.peldetor.id.owner.controller.FinancialIncomeForm;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ListView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Cashboxes (FragmentCashbox) and the forms that move money in them, against the backend replacement. */
public class CashboxTest extends AppTest {

    String otl;

    @Before
    public void setUp() throws Exception {
        login();
        otl = server.db.all("otl").get(0).getString("otl_uxid");
    }

    // --- helpers: the seeded data and what the screen shows ---

    String cashbox(String name) throws Exception {
        // Finds or creates a cashbox by name, so two calls for "BANK" return the same uxid. A new
        // box gets uxid "box" + name, such as boxBANK, in the test's outlet. A name that already
        // exists, like KAS, returns its stored uxid.
        JSONObject box = server.db.find("cashbox", "cashbox_name", name);
        if (box == null) box = server.db.add("cashbox", new JSONObject().put("cashbox_uxid", "box" + name).put("cashbox_name", name).put("otl_uxid", otl));
        return box.getString("cashbox_uxid");
    }

    void flow(String name, double value) throws Exception {
        // The uxid is "cf" plus the current cashflow count: the first is cf0, the next cf1. These
        // stay distinct as long as nothing is deleted in between. Each flow is timestamped an hour
        // back, and the named cashbox is created if it is missing.
        server.db.add("cashflow", new JSONObject().put("cashflow_uxid", "cf" + server.db.all("cashflow").size()).put("otl_uxid", otl)
                .put("cashflow_cashbox_uxid", cashbox(name)).put("cashflow_timestamp", System.currentTimeMillis() / 1000 - 3600)
                .put("cashflow_value", value).put("cashflow_detail", "Saldo awal").put("cashflow_type", "balance_add"));
    }

    double balance(String name) throws Exception {
        double sum = 0;
        // A plain sum: a seeded 100,000 and a stored -30,000 add up to 70,000.
        for (JSONObject f : server.db.where("cashflow", "cashflow_cashbox_uxid", cashbox(name))) sum += f.getDouble("cashflow_value");
        return sum;
    }

    RecyclerView showCashboxes(FragmentCashbox fragment, int rows) throws Exception {
        // commitNow attaches the fragment at once, so getView() on the next line is not null.
        activity.getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commitNow();
        RecyclerView list = fragment.getView().findViewById(R.id.recyclerView);
        // Waits for both the adapter count and the laid-out children, because row() reads child
        // views rather than adapter items.
        waitFor(() -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
        return list;
    }

    String row(RecyclerView list, int i) {
        return ((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText().toString();
    }

    /** Taps the cashbox's row, then the bottom-sheet action with this title. */
    void option(RecyclerView list, String name, String action) {
        // Clicks every row with that name, since the loop does not stop at the first. It then
        // searches the most recent dialog for the action's text.
        for (int i = 0; i < list.getChildCount(); i++) if (row(list, i).equals(name)) list.getChildAt(i).findViewById(R.id.card).performClick();
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), action);
    }

    static boolean tap(View v, String text) {
        // A depth-first search that clicks the first TextView whose text equals the given text
        // exactly. It returns what performClick returned, or false if no view matched.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tap(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    void confirmYes() {
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
    }

    /** Types the value into the money form just opened and returns that form. */
    Dialog value(String value) {
        Dialog form = dialog();
        ((EditText) form.findViewById(R.id.edtCashflowValue)).setText(value);
        return form;
    }

    /** Picks a cashbox in the CashboxPickModal that the button opens. */
    void pick(View button, String name) throws Exception {
        button.performClick();
        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        // Waits for exactly two rows, so the test must have two cashboxes, such as KAS and BANK.
        waitFor(() -> list.getAdapter().getCount() == 2 && list.getChildCount() == 2);
        for (int i = 0; i < list.getChildCount(); i++)
            if (name.contentEquals(((TextView) list.getChildAt(i).findViewById(R.id.txtName)).getText()))
                list.performItemClick(list.getChildAt(i), i, i);
    }

    // --- cashboxes ---

    @Test
    public void addedCashboxJoinsTheList() throws Exception {
        FragmentCashbox fragment = new FragmentCashbox();
        RecyclerView list = showCashboxes(fragment, 1);
        assertEquals("KAS", row(list, 0));

        // Calls the menu handler directly with a fake item in place of a toolbar tap.
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.menu_add));
        ((EditText) dialog().findViewById(R.id.edtCashboxName)).setText("bank bca");
        dialog().positiveActionPerformClick();

        // "bank bca" as typed is stored and shown as "BANK BCA".
        assertEquals("Cashbox BANK BCA berhasil ditambahkan", waitForToast("Cashbox BANK BCA berhasil ditambahkan"));
        waitFor(() -> list.getChildCount() == 2);
        assertEquals("BANK BCA", row(list, 1));
        assertEquals(otl, server.db.find("cashbox", "cashbox_name", "BANK BCA").getString("otl_uxid"));
    }

    @Test
    public void searchShowsMatchingCashboxes() throws Exception {
        cashbox("BANK");
        FragmentCashbox fragment = new FragmentCashbox();
        RecyclerView list = showCashboxes(fragment, 2);

        ((EditText) fragment.getView().findViewById(R.id.edtSearch)).setText("ban");

        // Searching "ban" keeps BANK and drops KAS.
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("BANK", row(list, 0));
    }

    @Test
    public void textTypedWhileASearchRunsIsSearchedToo() throws Exception {
        cashbox("BANK");
        FragmentCashbox fragment = new FragmentCashbox();
        RecyclerView list = showCashboxes(fragment, 2);

        EditText search = fragment.getView().findViewById(R.id.edtSearch);
        search.setText("K");
        // "K" matches both KAS and BANK. The list must end on the single BANK row for "BAN", not
        // on the two rows for "K".
        search.setText("BAN");

        waitFor(() -> list.getChildCount() == 1);
        assertEquals(1, list.getChildCount());
        assertEquals("BANK", row(list, 0));
    }

    @Test
    public void renamingTheDefaultCashboxRenamesTheDefault() throws Exception {
        FragmentCashbox fragment = new FragmentCashbox();
        RecyclerView list = showCashboxes(fragment, 1);

        option(list, "KAS", "Ubah cashbox");
        ((EditText) dialog().findViewById(R.id.edtCashboxName)).setText("KAS BESAR");
        dialog().positiveActionPerformClick();

        waitForToast("Cashbox KAS BESAR berhasil diubah");
        waitFor(() -> row(list, 0).equals("KAS BESAR"));
        assertEquals("KAS BESAR", row(list, 0));
        // Renaming KAS also renames the outlet's cashbox_default.
        assertEquals("KAS BESAR", server.db.all("otl").get(0).getString("cashbox_default"));
    }

    @Test
    public void deletingACashboxDeletesItsFlows() throws Exception {
        flow("BANK", 75000);
        RecyclerView list = showCashboxes(new FragmentCashbox(), 2);

        option(list, "BANK", "Hapus cashbox");
        confirmYes();

        waitForToast("Cashbox BANK berhasil dihapus");
        waitFor(() -> list.getChildCount() == 1);
        assertEquals("KAS", row(list, 0));
        assertNull(server.db.find("cashbox", "cashbox_name", "BANK"));
        // The BANK flow of 75,000 is deleted with its cashbox, and no other flows were seeded, so
        // the table ends empty.
        assertTrue(server.db.all("cashflow").isEmpty());
    }

    @Test
    public void theDefaultCashboxIsNotDeleted() throws Exception {
        RecyclerView list = showCashboxes(new FragmentCashbox(), 1);

        option(list, "KAS", "Hapus cashbox");
        confirmYes();

        waitForToast("Cashbox default tidak dapat dihapus");
        // The default KAS is refused, and both the list and the table still hold one cashbox.
        assertEquals(1, list.getChildCount());
        assertEquals(1, server.db.all("cashbox").size());
    }

    // --- money in and out of cashboxes ---

    @Test
    public void balanceAddRaisesTheDefaultCashbox() throws Exception {
        new BalanceAddForm(activity).open();
        Dialog form = value("100,000");
        form.positiveActionPerformClick();

        waitForToast("Penambahan saldo berhasil disimpan");
        // No cashbox was chosen in the form, and the 100,000 lands in the default KAS.
        assertEquals(100000, balance("KAS"), 0);
        assertTrue(!form.isShowing());
    }

    @Test
    public void balanceReduceLowersTheCashbox() throws Exception {
        flow("KAS", 100000);
        new BalanceReduceForm(activity).open();
        Dialog form = value("30,000");
        form.positiveActionPerformClick();

        waitForToast("Pengurangan saldo berhasil disimpan");
        assertEquals(70000, balance("KAS"), 0);
    }

    @Test
    public void balanceReduceRefusesMoreThanTheCashboxHolds() throws Exception {
        flow("KAS", 20000);
        new BalanceReduceForm(activity).open();
        Dialog form = value("30,000");
        form.positiveActionPerformClick();

        // 30,000 requested against a 20,000 balance is refused. The balance is unchanged and the
        // form stays open.
        waitForToast("Saldo KAS tidak mencukupi");
        assertEquals(20000, balance("KAS"), 0);
        assertTrue(form.isShowing());
    }

    @Test
    public void transferMovesMoneyBetweenCashboxes() throws Exception {
        flow("KAS", 100000);
        cashbox("BANK");
        new BalanceTransferForm(activity).open();
        Dialog form = value("50,000");
        // Only the target is picked, and the balances show the source is KAS: 100,000 becomes
        // 50,000 and 50,000.
        pick(form.findViewById(R.id.buttonCashboxTo), "BANK");
        assertEquals("BANK", ((TextView) form.findViewById(R.id.buttonCashboxTo)).getText().toString());
        form.positiveActionPerformClick();

        waitForToast("Pemindahan saldo berhasil disimpan");
        assertEquals(50000, balance("KAS"), 0);
        assertEquals(50000, balance("BANK"), 0);
    }

    @Test
    public void transferRefusesTheSameCashbox() throws Exception {
        flow("KAS", 100000);
        cashbox("BANK");
        new BalanceTransferForm(activity).open();
        Dialog form = value("50,000");
        pick(form.findViewById(R.id.buttonCashboxTo), "KAS");
        form.positiveActionPerformClick();

        // Choosing KAS as the target while KAS is the source is refused, and the balance keeps its
        // 100,000.
        waitForToast("Cashbox asal dan tujuan harus berbeda");
        assertEquals(100000, balance("KAS"), 0);
    }

    @Test
    public void transferAsksForTheTargetCashbox() {
        new BalanceTransferForm(activity).open();
        Dialog form = value("50,000");
        form.positiveActionPerformClick();

        // The toast is read at once, without waiting, so this refusal happens before any server
        // answer.
        assertEquals("Silahkan pilih Cashbox tujuan", ShadowToast.getTextOfLatestToast());
        assertTrue(form.isShowing());
    }

    @Test
    public void expenseLowersTheCashbox() throws Exception {
        new FinancialExpenseForm(activity).open();
        value("25,000").positiveActionPerformClick();

        waitForToast("Pengeluaran berhasil disimpan");
        JSONObject saved = server.db.all("cashflow").get(0);
        // An expense is stored as a negative value of type expense.
        assertEquals(-25000, saved.getDouble("cashflow_value"), 0);
        assertEquals("expense", saved.getString("cashflow_type"));
        assertEquals("Pengeluaran", saved.getString("cashflow_detail"));
    }

    /** An answer that got lost leaves the token unchanged; sending the income again must not save it twice. */
    @Test
    public void incomeIsSavedOncePerToken() throws Exception {
        for (int i = 0; i < 2; i++) {
            // Each round sets the same token before opening the form, as happens when the first
            // answer was lost.
            prefs.saveString("cashflow_token", "CFL-SAME");
            new FinancialIncomeForm(activity).open();
            Dialog form = value("10,000");
            form.positiveActionPerformClick();
            waitFor(() -> !form.isShowing());
        }

        assertEquals("Pemasukan berhasil disimpan", ShadowToast.getTextOfLatestToast());
        // Two sends under one token leave a single 10,000 cashflow.
        assertEquals(1, server.db.all("cashflow").size());
        assertEquals(10000, balance("KAS"), 0);
        // After the saved income, the stored token is no longer the one that was sent.
        assertTrue(!prefs.getString("cashflow_token", "").equals("CFL-SAME"));
    }
}
