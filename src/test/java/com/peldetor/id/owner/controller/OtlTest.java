/*
 * Exercises outlet management and the outlet database tools through their dialogs, reading results
 * back from server.db. Helpers seed records bound to the logged-in owner's outlet and type into
 * either kind of EditText. They also confirm the yes/no dialog that the last action opened, and
 * post API calls directly with the app's stored cookies. Backups are made by posting
 * otl/otl_backup and are then picked in RestoreModal. Each reset form takes a password before it
 * deletes or zeroes anything, and a wrong password must leave the data untouched.
 */
package com.peldetor.id.owner.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Otl;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.Switch;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cz.msebera.android.httpclient.Header;

/** Outlets (OtlForm, OtlSelectModal) and the outlet's database: backup, RestoreModal and the reset forms. */
public class OtlTest extends AppTest {

    /**
     * NOW is seconds since the epoch, read once when the class loads, and DAY is one day in
     * seconds. The reset test dates its records one day and thirty days before NOW.
     */
    private static final long NOW = System.currentTimeMillis() / 1000, DAY = 86400;

    /** Posts owner_api_v2/<call>/ with the session, as the app's callers do, and returns the answer. */
    private JSONObject post(String call, String... keyValues) throws Exception {
        // A one-element array lets the response handler hand the body back to the waiting test.
        // Null means no answer has arrived yet.
        final String[] answer = {null};
        AsyncHttpClient client = new AsyncHttpClient();
        // Uses the app's persistent cookie store, so these posts carry the same session cookies
        // the app saved when it logged in.
        client.setCookieStore(new PersistentCookieStore(activity));
        RequestParams params = new RequestParams();
        // keyValues alternate key and value: ("otl_uxid", "O2") becomes one parameter. An odd
        // count throws ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < keyValues.length; i += 2) params.put(keyValues[i], keyValues[i + 1]);
        client.post(prefs.getString("protocolHost", "") + "api.example/owner_api_v2/" + call + "/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                answer[0] = new String(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // Any failure becomes an empty JSON object rather than leaving the wait unmet. A
                // caller's getString on a missing key then throws JSONException.
                answer[0] = "{}";
            }
        });
        // Blocks until one of the two callbacks has set the answer.
        waitFor(() -> answer[0] != null);
        return new JSONObject(answer[0]);
    }

    private String otl() {
        // Looked up from the owner record on every call instead of being kept in a field.
        return server.db.find("owner", "owner_email", "owner@example.com").optString("otl_uxid");
    }

    private JSONObject record(String table, String... keyValues) throws Exception {
        // Every seeded record starts with the owner's outlet as otl_uxid, which the assertions
        // later query by. A later key/value pair with the same key would overwrite it.
        JSONObject o = new JSONObject().put("otl_uxid", otl());
        for (int i = 0; i < keyValues.length; i += 2) o.put(keyValues[i], keyValues[i + 1]);
        return server.db.add(table, o);
    }

    /** OtlForm's fields are Android EditTexts, the reset forms' are the material ones. */
    private void text(Dialog dialog, int id, String text) {
        // The material EditText is checked first. Any other view is cast to the plain Android
        // EditText, so an id naming neither kind throws ClassCastException.
        if (dialog.findViewById(id) instanceof EditText) ((EditText) dialog.findViewById(id)).setText(text);
        else ((android.widget.EditText) dialog.findViewById(id)).setText(text);
    }

    private void confirmYes() {
        // Takes the most recent dialog as the confirmation, so call this right after the action
        // that opens it.
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
    }

    private void waitForToastStarting(String start) throws InterruptedException {
        // String.valueOf turns a missing toast into "null", so the poll does not throw. The
        // assertion repeats the check and uses the toast text as its failure message.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(start));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(start));
    }

    /** Opens RestoreModal and picks the one backup it lists. */
    private Dialog pickTheOnlyBackup() throws InterruptedException {
        new RestoreModal(activity).open();
        Dialog modal = dialog();
        ListView list = (ListView) modal.findViewById(R.id.listView);
        // Waits for exactly one backup row. With more backups stored, this condition is never met.
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Selects row 0. The positive action then restores it, and the neutral action deletes it.
        list.performItemClick(null, 0, 0);
        return modal;
    }

    private OtlForm.OnOtl keep(Otl[] out) {
        // Stores whatever OtlForm finishes with in out[0] and ignores close, so a test can read
        // the outlet the form handed back.
        return new OtlForm.OnOtl() {
            @Override
            public void onFinish(Otl otl) {
                out[0] = otl;
            }

            @Override
            public void onClose() {
            }
        };
    }

    @Test
    public void addsAnOutletWithItsCashboxThatTheOwnerCanSwitchTo() throws Exception {
        login();
        Otl[] added = {null};
        new OtlForm(activity).add(keep(added));
        Dialog form = dialog();
        text(form, R.id.edtOtlUrlid, "Cabang-2");
        text(form, R.id.edtOtlNumber, "2");
        text(form, R.id.edtOtlName, "Cabang Dua");
        text(form, R.id.edtOtlAddress, "Jl. Dua");
        form.positiveActionPerformClick();
        waitForToast("Outlet berhasil ditambahkan");

        assertFalse(form.isShowing());
        // The url id was typed as "Cabang-2" and comes back as "cabang2", lowercased with the
        // hyphen dropped.
        assertEquals("cabang2", added[0].getUrlid());
        JSONObject otl = server.db.find("otl", "otl_uxid", added[0].getUxid());
        assertEquals("Cabang Dua", otl.getString("otl_name"));
        // The new outlet has otl_olshop_enable "1" although no switch was touched. A cashbox named
        // KAS is created with it.
        assertEquals("1", otl.getString("otl_olshop_enable"));
        assertEquals("KAS", server.db.where("cashbox", "otl_uxid", added[0].getUxid()).get(0).getString("cashbox_name"));

        // What FragmentOtl's "Pilih outlet" sends, then reads back as login_detail.
        assertEquals("OK", post("account/account_otl_select", "otl_uxid", added[0].getUxid()).getString("status"));
        // login_detail is a JSON string inside the answer, so it is parsed a second time.
        JSONObject detail = new JSONObject(post("account/account_detail").getString("login_detail"));
        assertEquals(added[0].getUxid(), detail.getString("otl_uxid"));
        assertEquals("Cabang Dua", detail.getString("otl_name"));
    }

    @Test
    public void editsAnOutletAndRefusesAUrlIdInUse() throws Exception {
        login();
        JSONObject seeded = server.db.find("otl", "otl_uxid", otl());
        // A second outlet of the same owner already holds url id cabang2, which the second edit
        // below tries to take.
        server.db.add("otl", new JSONObject().put("otl_uxid", "O2").put("owner_uxid", seeded.get("owner_uxid")).put("otl_urlid", "cabang2"));
        Otl[] edited = {null};
        // seeded is the server's own record, so the assertions after the save read the server's
        // update straight from it.
        new OtlForm(activity).edit(new Otl(seeded.toString()), keep(edited));
        Dialog form = dialog();
        text(form, R.id.edtOtlNumber, "1");
        text(form, R.id.edtOtlName, "Toko Pusat");
        ((Switch) form.findViewById(R.id.swOtlOlshopEnable)).setChecked(true);
        form.positiveActionPerformClick();
        waitForToast("Outlet berhasil diubah");
        assertEquals("Toko Pusat", edited[0].getName());
        assertEquals("Toko Pusat", seeded.getString("otl_name"));
        assertEquals("1", seeded.getString("otl_olshop_enable"));

        // Reopens the edit on the renamed outlet and types only the url id, so the refusal names
        // the clash with O2.
        new OtlForm(activity).edit(new Otl(seeded.toString()), keep(edited));
        form = dialog();
        text(form, R.id.edtOtlUrlid, "cabang2");
        form.positiveActionPerformClick();
        waitForToast("ID url cabang2 sudah dipakai");
        // After the refusal the form stays open for correction.
        assertTrue(form.isShowing());
        assertNotNull(server.db.find("otl", "otl_urlid", seeded.getString("otl_urlid")));
    }

    @Test
    public void selectModalListsOnePageAndSearches() throws Exception {
        login();
        Object owner = server.db.find("otl", "otl_uxid", otl()).get("owner_uxid");
        // These 21 outlets plus the seeded one give the owner 22. A first page of 20 rows
        // therefore shows that the modal pages.
        for (int i = 1; i <= 21; i++)
            server.db.add("otl", new JSONObject().put("otl_uxid", "O" + i).put("owner_uxid", owner).put("otl_name", "Cabang " + i).put("otl_urlid", "c" + i));
        // This outlet's name contains "cabang 2", but it belongs to another owner and must not be
        // listed.
        server.db.add("otl", new JSONObject().put("otl_uxid", "X").put("owner_uxid", "someone else").put("otl_name", "Cabang 2 lain"));
        new OtlSelectModal(activity).open(otl -> { });
        ListView list = (ListView) dialog().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        assertEquals(20, list.getAdapter().getCount());

        ((EditText) dialog().findViewById(R.id.edtSearch)).setText("cabang 2");
        // Ignoring case, this owner's Cabang 2, Cabang 20 and Cabang 21 contain "cabang 2", which
        // gives 3 rows. Cabang 2 is listed first.
        waitFor(() -> list.getAdapter().getCount() == 3);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Cabang 2", ((Otl) list.getAdapter().getItem(0)).getName());
    }

    @Test
    public void restoreBringsTheOutletsDataBackToTheBackup() throws Exception {
        login();
        JSONObject product = record("product", "product_uxid", "P1", "product_name", "Kopi", "product_stock", "10");
        // A product of another outlet. Below it is removed from the list that all() returns, and
        // after the restore it is still absent.
        JSONObject other = server.db.add("product", new JSONObject().put("product_uxid", "P9").put("otl_uxid", "another outlet"));
        // The backup is taken before the changes below, so restoring it must undo them: stock goes
        // from 3 back to 10 and cashflow C1 disappears.
        assertEquals("OK", post("otl/otl_backup").getString("status"));
        product.put("product_stock", "3");
        record("cashflow", "cashflow_uxid", "C1");
        server.db.all("product").remove(other);

        pickTheOnlyBackup().positiveActionPerformClick();
        confirmYes();
        waitForToastStarting("Database berhasil direstore");

        assertEquals("10", server.db.find("product", "product_uxid", "P1").getString("product_stock"));
        // After the restore P1 is the only product under this outlet.
        assertEquals(1, server.db.where("product", "otl_uxid", otl()).size());
        assertNull(server.db.find("cashflow", "cashflow_uxid", "C1"));
        assertNull(server.db.find("product", "product_uxid", "P9"));
    }

    @Test
    public void aRestoreThatCannotReachTheServerSaysSo() throws Exception {
        login();
        post("otl/otl_backup");
        Dialog modal = pickTheOnlyBackup();
        // Repointing protocolHost after the backup list has loaded makes only the restore request
        // fail to connect.
        prefs.saveString("protocolHost", "http://127.0.0.1:1/");
        modal.positiveActionPerformClick();
        confirmYes();
        // waitForToast returns the toast text, which is compared here with the expected message.
        assertEquals("Koneksi gagal, silahkan coba beberapa saat lagi", waitForToast("Koneksi gagal, silahkan coba beberapa saat lagi"));
    }

    @Test
    public void restoreModalSearchesAndDeletesBackups() throws Exception {
        login();
        post("otl/otl_backup");
        // A second backup with a distinct name, so searching "lama" narrows two rows to one.
        record("backup", "backup_id", "B0", "backup_name", "lama_20240101_000000", "backup_space", "0.1 KB", "backup_data", "{}");
        new RestoreModal(activity).open();
        Dialog modal = dialog();
        // The positive action with no backup chosen only warns, before the list has even loaded.
        modal.positiveActionPerformClick();
        assertEquals("Silahkan pilih file backup terlebih dahulu", ShadowToast.getTextOfLatestToast());
        ListView list = (ListView) modal.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() == 2);

        ((EditText) modal.findViewById(R.id.edtSearch)).setText("lama");
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(null, 0, 0);
        modal.findViewById(com.rey.material.app.Dialog.ACTION_NEUTRAL).performClick();
        confirmYes();
        waitForToast("Backup lama_20240101_000000 berhasil dihapus");
        // The filtered list is empty after the delete, while the backup made through the API stays
        // in the table.
        assertEquals(0, list.getAdapter().getCount());
        assertNull(server.db.find("backup", "backup_id", "B0"));
        assertEquals(1, server.db.all("backup").size());
    }

    @Test
    public void resetPeriodeDeletesThePeriodsClosedTransactionsWithTheirCartsAndCashflows() throws Exception {
        login();
        // T1 is closed and one day old, T2 is open and one day old, and T3 is closed and thirty
        // days old. The reset removes only T1, with its cart K1 and cashflow C1.
        record("transaction", "transaction_uxid", "T1", "transaction_status", "closed", "transaction_timestamp", "" + (NOW - DAY));
        record("transaction", "transaction_uxid", "T2", "transaction_status", "open", "transaction_timestamp", "" + (NOW - DAY));
        record("transaction", "transaction_uxid", "T3", "transaction_status", "closed", "transaction_timestamp", "" + (NOW - 30 * DAY));
        record("cart", "cart_uxid", "K1", "transaction_uxid", "T1");
        record("cart", "cart_uxid", "K3", "transaction_uxid", "T3");
        record("cashflow", "cashflow_uxid", "C1", "cashflow_transaction_uxid", "T1", "cashflow_timestamp", "" + (NOW - DAY));
        // C2 has no transaction and is kept, although it is two days old.
        record("cashflow", "cashflow_uxid", "C2", "cashflow_timestamp", "" + (NOW - 2 * DAY));

        new ResetPeriodeForm(activity).open();
        Dialog form = dialog();
        ((Switch) form.findViewById(R.id.swResetTransaction)).setChecked(true);
        text(form, R.id.edtPassword, "owner123");
        form.positiveActionPerformClick();
        // Prefix match only, because the toast continues past the transaction count.
        waitForToastStarting("Reset periode selesai: 1 transaksi");

        assertNull(server.db.find("transaction", "transaction_uxid", "T1"));
        assertNull(server.db.find("cart", "cart_uxid", "K1"));
        assertNull(server.db.find("cashflow", "cashflow_uxid", "C1"));
        for (String[] kept : new String[][]{{"transaction", "T2"}, {"transaction", "T3"}, {"cart", "K3"}, {"cashflow", "C2"}})
            assertNotNull(kept[1], server.db.find(kept[0], kept[0] + "_uxid", kept[1]));
    }

    @Test
    public void resetProductDeletesProductsWithTheirStockButKeepsSoldCarts() throws Exception {
        login();
        record("product", "product_uxid", "P1", "product_stock", "5");
        record("stock", "stock_uxid", "S1", "stock_product_uxid", "P1", "stock_amount", "5");
        // A cart that sold P1 survives the product reset.
        record("cart", "cart_uxid", "K1", "cart_product_uxid", "P1");
        new ResetProductForm(activity).open();
        Dialog form = dialog();
        text(form, R.id.edtPassword, "owner123");
        form.positiveActionPerformClick();
        waitForToast("Reset produk selesai: 1 produk dihapus");
        assertFalse(form.isShowing());
        assertTrue(server.db.where("product", "otl_uxid", otl()).isEmpty());
        assertTrue(server.db.where("stock", "otl_uxid", otl()).isEmpty());
        assertNotNull(server.db.find("cart", "cart_uxid", "K1"));
    }

    @Test
    public void resetStockZeroesStockAndClearsItsHistory() throws Exception {
        login();
        JSONObject product = record("product", "product_uxid", "P1", "product_stock", "5");
        record("stock", "stock_uxid", "S1", "stock_product_uxid", "P1", "stock_amount", "5");
        new ResetStockForm(activity).open();
        text(dialog(), R.id.edtPassword, "owner123");
        dialog().positiveActionPerformClick();
        waitForToast("Reset stok selesai: stok 1 produk menjadi 0");
        // The server set the stock to 0 on this record, which was seeded with the string "5".
        assertEquals(0, product.getInt("product_stock"));
        assertTrue(server.db.where("stock", "otl_uxid", otl()).isEmpty());
    }

    @Test
    public void aResetWithTheWrongPasswordChangesNothing() throws Exception {
        login();
        JSONObject product = record("product", "product_uxid", "P1", "product_stock", "5");
        new ResetStockForm(activity).open();
        Dialog form = dialog();
        text(form, R.id.edtPassword, "wrong");
        form.positiveActionPerformClick();
        waitForToast("Password salah");
        assertTrue(form.isShowing());
        // The stock is still the string "5" it was seeded with.
        assertEquals("5", product.getString("product_stock"));
    }
}
