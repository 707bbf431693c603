/*
 * Tests the sales-return screen in Robolectric and offers two static helpers to the other tests:
 * post calls the app's server endpoints directly, and sale uses it to build a closed sale. Setup
 * logs in, records that sale, then opens the screen and waits for RPJ-0001. returnOneKopi ties the
 * return to the sale and adds one Kopi. The tests then pay, queue or edit that line and check
 * stock, cashflow sums and the stored rsell rows.
 */
package com.peldetor.id.owner.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import cz.msebera.android.httpclient.Header;
import server.StubServer;

/** The sales-return screen against the backend replacement, with a closed sale of 2 Kopi to Budi to return from. */
public class RsellTest extends AppTest {

    /**
     * Stored Kopi and sale records, read after the app acts.
     */
    JSONObject kopi, sale;
    RsellActivity screen;

    /** Calls a transaction endpoint as the logged-in app does; params as name, value, ... */
    public static JSONObject post(Context context, String path, String... params) throws Exception {
        // A one-element array lets the anonymous handler set the answer.
        final String[] answer = {null};
        AsyncHttpClient client = new AsyncHttpClient();
        // The cookie store is built from this context, so the call carries the cookies saved
        // there.
        client.setCookieStore(new PersistentCookieStore(context));
        RequestParams p = new RequestParams();
        // params come as name and value pairs; an odd count makes params[i + 1] go out of bounds.
        for (int i = 0; i < params.length; i += 2) p.put(params[i], params[i + 1]);
        // The URL is the protocolHost preference followed by a fixed API path and the endpoint.
        client.post(new AppPreferences(context).getString("protocolHost", "") + "shop.example/owner_api_v2/" + path, p, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                answer[0] = new String(response);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                // Any failure answers an empty JSON object.
                answer[0] = "{}";
            }
        });
        // Polls every 10 ms for up to 10 seconds, idling the main looper each time so the
        // handler's callbacks can run; if nothing answers by then, answer[0] stays null and the
        // JSONObject constructor throws.
        for (long end = System.currentTimeMillis() + 10_000; answer[0] == null && System.currentTimeMillis() < end; Thread.sleep(10))
            shadowOf(Looper.getMainLooper()).idle();
        return new JSONObject(answer[0]);
    }

    /** Kopi (sold at 15,000, 10 in stock) and the customer Budi; then a sale of 2 Kopi to Budi paid with 50,000. */
    public static JSONObject sale(StubServer server, Context context) throws Exception {
        // Records are stored under the first stored otl.
        String otl = server.db.all("otl").get(0).getString("otl_uxid");
        server.db.add("product", new JSONObject().put("product_uxid", "kopi").put("product_type", "GOODS").put("product_code", "KOPI01")
                .put("product_name", "Kopi").put("product_unit", "PCS").put("product_base_price", 10000).put("product_sale_price", 15000)
                .put("product_stock", 10).put("otl_uxid", otl));
        server.db.add("customer", new JSONObject().put("customer_uxid", "budi").put("customer_realname", "Budi").put("otl_uxid", otl));
        post(context, "sell/customer_set/", "customer_uxid", "budi");
        // Adding Kopi twice makes 2 sold, the limit the return tests later run into.
        post(context, "sell/cart_add_product/", "product_uxid", "kopi");
        post(context, "sell/cart_add_product/", "product_uxid", "kopi");
        // 2 × 15,000 = 30,000, paid with 50,000.
        JSONObject sale = post(context, "sell/transaction_save/", "cashbox_name", "KAS", "payment_pay", "50,000");
        post(context, "sell/transaction_close/");
        // Answers the stored record, found by the uxid in the save response.
        return server.db.find("transaction", "transaction_uxid", sale.getJSONObject("transaction").getString("transaction_uxid"));
    }

    @Before
    public void openScreen() throws Exception {
        login();
        // The sale is made before the screen opens.
        sale = sale(server, activity);
        kopi = server.db.find("product", "product_uxid", "kopi");
        screen = Robolectric.buildActivity(RsellActivity.class, new Intent(activity, RsellActivity.class)).setup().get();
        // RPJ-0001 is the first return number.
        waitFor(() -> text(R.id.txtTransactionNumber).equals("RPJ-0001"));
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the screen's button, then the entry of its popup menu with this title. */
    void menu(int button, String title) {
        screen.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        for (int i = 0; i < items.size(); i++)
            if (items.getItem(i).getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
    }

    /** Waits for the latest picker's list to show rows, then taps the first one. */
    void pickFirst() throws Exception {
        ListView list = dialog().findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /** Waits for a dialog holding the view to be the latest one. */
    Dialog form(int id) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog && dialog().findViewById(id) != null && dialog().isShowing());
        return dialog();
    }

    List<JSONObject> returns() {
        // Tests call get(0) right after opening, so a return row exists once the screen has
        // loaded.
        return server.db.where("transaction", "transaction_type", "rsell");
    }

    double cash() throws Exception {
        double sum = 0;
        // Sums every cashflow value, which includes the sale's 30,000 from setup.
        for (JSONObject f : server.db.all("cashflow")) sum += f.getDouble("cashflow_value");
        return sum;
    }

    /** Picks the sale, adds one Kopi through the picker and its edit form. */
    void returnOneKopi() throws Exception {
        menu(R.id.buttonReference, "Pilih Transaksi");
        pickFirst();
        waitFor(() -> text(R.id.txtTransactionCustomerRealname).equals("Budi"));
        menu(R.id.buttonCart, "Pilih Produk");
        pickFirst();
        // The prefilled amount is accepted, and 1 × 15,000 gives 15.000.
        form(R.id.edtCartAmount).positiveActionPerformClick();
        waitFor(() -> text(R.id.txtTransactionTotal).equals("15.000"));
        // The product picker shows again after the line is saved.
        form(R.id.edtSearch).dismiss();
    }

    @Test
    public void oneOfTwoSoldItemsComesBackIntoStockAndItsMoneyOutOfTheCashbox() throws Exception {
        assertEquals(8, kopi.getDouble("product_stock"), 0);
        // Stock is 10 − 2 sold = 8, and the cashbox holds the sale's 30,000.
        assertEquals(30000, cash(), 0);

        returnOneKopi();
        assertEquals(1, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        screen.findViewById(R.id.buttonPay).performClick();
        form(R.id.edtPaymentPay).positiveActionPerformClick();
        assertEquals("Retur Penjualan RPJ-0001 berhasil disimpan", waitForToast("Retur Penjualan RPJ-0001 berhasil disimpan"));
        // The change dialog shows the 15,000 paid back.
        assertEquals("15.000", ((TextView) form(R.id.txtPaymentChange).findViewById(R.id.txtTransactionTotal)).getText().toString());
        assertEquals("TUTUP", text(R.id.buttonClose));
        // Accepting it starts RPJ-0002 with a zero total.
        dialog().positiveActionPerformClick();
        waitFor(() -> text(R.id.txtTransactionNumber).equals("RPJ-0002"));

        assertEquals("0", text(R.id.txtTransactionTotal));
        // Stock becomes 8 + 1 = 9, and the cashbox 30,000 − 15,000 = 15,000.
        assertEquals(9, kopi.getDouble("product_stock"), 0);
        assertEquals(15000, cash(), 0);
        JSONObject back = returns().get(0);
        assertEquals("closed", back.getString("transaction_status"));
        // The return points to the sale through transaction_return_uxid.
        assertEquals(sale.getString("transaction_uxid"), back.getString("transaction_return_uxid"));
        assertEquals("Budi", back.getString("transaction_customer_realname"));
    }

    @Test
    public void aReturnKeptInTheQueueIsReopenedFromDataAntrian() throws Exception {
        returnOneKopi();
        menu(R.id.buttonSave, "Simpan ke Antrian");
        Dialog draft = form(R.id.edtTransactionDraftName);
        ((EditText) draft.findViewById(R.id.edtTransactionDraftName)).setText("Budi sore");
        draft.positiveActionPerformClick();
        // Queuing starts RPJ-0002.
        waitFor(() -> text(R.id.txtTransactionNumber).equals("RPJ-0002"));
        assertEquals("draft", returns().get(0).getString("transaction_status"));

        menu(R.id.buttonReport, "Data Antrian");
        ListView list = form(R.id.edtSearch).findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Queue rows show the number and the draft name.
        assertEquals("RPJ-0001 - Budi sore", ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.text1)).getText().toString());
        pickFirst();
        waitFor(() -> text(R.id.txtTransactionNumber).equals("RPJ-0001"));

        assertEquals("15.000", text(R.id.txtTransactionTotal));
        // After reopening, exactly one rsell row remains, with status open.
        assertEquals(1, returns().size());
        assertEquals("open", returns().get(0).getString("transaction_status"));
    }

    @Test
    public void anEmptyReturnCanNeitherBePaidNorQueued() throws Exception {
        assertEquals("REFRESH", text(R.id.buttonClose));
        assertTrue(screen.findViewById(R.id.buttonPay).getVisibility() != View.VISIBLE);
        menu(R.id.buttonSave, "Simpan ke Antrian");
        // The screen's message for an empty return differs from the server's.
        assertEquals("Belum ada daftar retur", ShadowToast.getTextOfLatestToast());

        // The server also refuses an empty save, checked by calling it directly.
        assertEquals("Belum ada daftar produk", post(activity, "rsell/transaction_save/", "cashbox_name", "KAS").getString("message"));
        assertEquals("open", returns().get(0).getString("transaction_status"));
        assertEquals(8, kopi.getDouble("product_stock"), 0);
    }

    @Test
    public void aReturnTakesBackNoMoreThanWasSold() throws Exception {
        returnOneKopi();
        ListView lines = screen.findViewById(R.id.listView);
        // Tapping the line opens a dialog whose Ubah entry leads to the line's edit form.
        lines.performItemClick(lines.getAdapter().getView(0, null, lines), 0, 0);
        tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Ubah");
        Dialog edit = form(R.id.edtCartAmount);
        ((EditText) edit.findViewById(R.id.edtCartAmount)).setText("3");
        edit.positiveActionPerformClick();

        // 3 exceeds the 2 sold in PJ-0001.
        assertEquals("Jumlah retur Kopi melebihi sisa transaksi PJ-0001 (2)", waitForToast("Jumlah retur Kopi melebihi sisa transaksi PJ-0001 (2)"));
        assertTrue(edit.isShowing());
        // The stored cart line keeps amount 1.
        assertEquals(1, server.db.where("cart", "transaction_uxid", returns().get(0).getString("transaction_uxid")).get(0).getDouble("cart_amount"), 0);
        assertEquals("15.000", text(R.id.txtTransactionTotal));
    }

    static boolean tapText(View v, String text) {
        // Searches depth-first and clicks the first TextView whose text matches, returning
        // performClick's result, or false when none matches.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.performClick();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (tapText(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }
}
