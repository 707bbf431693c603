package com.peldetor.id.owner.activity;

import static com.peldetor.id.owner.activity.RsellTest.post;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.MainActivity;
import com.peldetor.id.owner.R;
import com.gentatekno.mybroadcast.AppMessageReceiver;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppDir;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

/** The sale screen as NavActivity starts it, against the backend replacement: Kopi (15,000, 10 in stock), customer Budi. */
public class SellTest extends AppTest {

    JSONObject kopi;
    SellActivity screen;

    @Before
    public void openScreen() throws Exception {
        login();
        String otl = server.db.all("otl").get(0).getString("otl_uxid");
        kopi = server.db.add("product", new JSONObject().put("product_uxid", "kopi").put("product_type", "GOODS").put("product_code", "KOPI01")
                .put("product_name", "Kopi").put("product_unit", "PCS").put("product_base_price", 10000).put("product_sale_price", 15000)
                .put("product_stock", 10).put("otl_uxid", otl));
        server.db.add("customer", new JSONObject().put("customer_uxid", "budi").put("customer_realname", "Budi").put("otl_uxid", otl));
        screen = Robolectric.buildActivity(SellActivity.class, new Intent(activity, SellActivity.class).setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)).setup().get();
        waitFor(() -> text(screen, R.id.txtTransactionNumber).equals("PJ-0001"));
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the screen's button, then the entry of its popup menu with this title. */
    static void menu(Activity screen, int button, String title) {
        screen.findViewById(button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        for (int i = 0; i < items.size(); i++)
            if (items.getItem(i).getTitle().toString().equals(title)) shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(items.getItem(i));
    }

    /** Waits for the latest picker's list to show rows, then taps the first one. */
    void pickFirst() throws Exception {
        ListView list = form(R.id.listView).findViewById(R.id.listView);
        waitFor(() -> list.getAdapter().getCount() > 0);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
    }

    /** Waits for a dialog holding the view to be the latest one. */
    Dialog form(int id) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog && dialog().findViewById(id) != null && dialog().isShowing());
        return dialog();
    }

    static boolean shows(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v.isShown();
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    List<JSONObject> sales() {
        return server.db.where("transaction", "transaction_type", "sell");
    }

    double cash() throws Exception {
        double sum = 0;
        for (JSONObject f : server.db.all("cashflow")) sum += f.getDouble("cashflow_value");
        return sum;
    }

    /** Adds Kopi through the product picker and sets its amount in the line's edit form. */
    void addKopi(String amount, String total) throws Exception {
        menu(screen, R.id.buttonCart, "Pilih Produk");
        pickFirst();
        Dialog edit = form(R.id.edtCartAmount);
        ((EditText) edit.findViewById(R.id.edtCartAmount)).setText(amount);
        edit.positiveActionPerformClick();
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals(total));
        form(R.id.edtSearch).dismiss();
    }

    Dialog pay(String cash) throws Exception {
        screen.findViewById(R.id.buttonPay).performClick();
        Dialog payment = form(R.id.edtPaymentPay);
        ((EditText) payment.findViewById(R.id.edtPaymentPay)).setText(cash);
        payment.positiveActionPerformClick();
        return payment;
    }

    @Test
    public void aClosedSaleOfTwoKopiTakesThemFromStockAndItsTotalIntoTheCashbox() throws Exception {
        addKopi("2", "30.000");
        ListView lines = screen.findViewById(R.id.listView);
        assertEquals("2 x 15.000", ((TextView) lines.getAdapter().getView(0, null, lines).findViewById(R.id.txtAmount)).getText().toString());
        pay("50,000");
        waitForToast("Penjualan PJ-0001 berhasil disimpan");
        assertEquals("TUTUP", text(screen, R.id.buttonClose));
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Kembalian Rp 20.000"));
        String[] printed = {null};
        new AppMessageReceiver(activity).open(m -> printed[0] = m.getType() + "/" + m.getName());
        prefs.saveString("printerAddress", "00:11:22:33:44:55");
        prefs.saveBoolean("swEnableAutoCut", true);
        prefs.saveBoolean("swEnableCashdrawerKick", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowDialog.getLatestDialog().findViewById(com.rey.material.app.Dialog.ACTION_POSITIVE).performClick();
        waitFor(() -> printed[0] != null);
        main.pause().stop().destroy();
        assertEquals("PRINT/RECEIPT", printed[0]);
        String receipt = new String(Files.readAllBytes(new File(new AppDir(activity, "OWNER").rootDir(), "print/bluetooth.txt").toPath()), StandardCharsets.ISO_8859_1);
        assertTrue(receipt.startsWith("           Toko Owner           \n"));
        assertTrue(receipt.contains("\nTOTAL                     30.000\nBAYAR                     50.000\nKEMBALI                   20.000\n"));
        assertTrue(receipt.endsWith("\n\n\n\u001dVB\u0000\u001bp\u0000\u0019\u00fa"));
        assertEquals("PJ-0001", new JSONObject(prefs.getString("transaction", "{}")).getString("transaction_number"));
        screen.findViewById(R.id.buttonClose).performClick();
        waitFor(() -> text(screen, R.id.txtTransactionNumber).equals("PJ-0002"));

        assertEquals(8, kopi.getDouble("product_stock"), 0);
        assertEquals(30000, cash(), 0);
        JSONObject sale = sales().get(0);
        assertEquals("closed", sale.getString("transaction_status"));
        assertEquals(30000, sale.getDouble("transaction_payment_pay"), 0);
        assertEquals(20000, sale.getDouble("transaction_payment_change"), 0);
    }

    @Test
    public void aSaleKeptInTheQueueKeepsItsLinesAndCustomerWhenReopened() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu(screen, R.id.buttonCart, "Scan Camera Barcode");
        AlertDialog scanner = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(scanner).getView()).setText("KOPI01");
        scanner.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Kopi ditambahkan");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != scanner && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        for (int key : new int[]{KeyEvent.KEYCODE_K, KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_P, KeyEvent.KEYCODE_I, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_ENTER})
            screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        waitFor(() -> text(screen, R.id.txtTransactionTotal).equals("30.000"));
        menu(screen, R.id.buttonReference, "Pilih Customer");
        pickFirst();
        waitFor(() -> text(screen, R.id.txtTransactionCustomerRealname).equals("Budi"));

        menu(screen, R.id.buttonSave, "Simpan ke Antrian");
        Dialog draft = form(R.id.edtTransactionDraftName);
        ((EditText) draft.findViewById(R.id.edtTransactionDraftName)).setText("Budi pagi");
        draft.positiveActionPerformClick();
        waitFor(() -> text(screen, R.id.txtTransactionNumber).equals("PJ-0002"));
        assertEquals("0", text(screen, R.id.txtTransactionTotal));
        assertEquals("draft", sales().get(0).getString("transaction_status"));

        menu(screen, R.id.buttonReport, "Data Antrian");
        pickFirst();
        waitFor(() -> text(screen, R.id.txtTransactionNumber).equals("PJ-0001"));
        assertEquals("30.000", text(screen, R.id.txtTransactionTotal));
        assertEquals("Budi", text(screen, R.id.txtTransactionCustomerRealname));
        assertEquals(1, ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount());
        assertEquals("open", sales().get(0).getString("transaction_status"));
        assertEquals(2, server.db.where("cart", "transaction_uxid", sales().get(0).getString("transaction_uxid")).get(0).getDouble("cart_amount"), 0);
    }

    @Test
    public void theCameraScannerReopensAfterAnUnknownCodeWithEditAfterScanOn() throws Exception {
        screen.loginDetail.setEditAfterScanEnable("1");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        menu(screen, R.id.buttonCart, "Scan Camera Barcode");
        AlertDialog scanner = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(scanner).getView()).setText("TEH99");
        scanner.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForToast("Produk tidak ditemukan");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != scanner && ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void cashBelowTheTotalIsCreditOnlyForACustomer() throws Exception {
        addKopi("1", "15.000");
        Dialog payment = pay("10,000");
        waitForToast("Pilih customer untuk pembayaran kredit");
        assertTrue(payment.isShowing());
        payment.dismiss();

        menu(screen, R.id.buttonReference, "Pilih Customer");
        pickFirst();
        waitFor(() -> text(screen, R.id.txtTransactionCustomerRealname).equals("Budi"));
        pay("10,000");
        waitForToast("Penjualan PJ-0001 berhasil disimpan");
        assertTrue(shows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Kredit Budi Rp 5.000"));
        JSONObject sale = sales().get(0);
        assertEquals(10000, sale.getDouble("transaction_payment_pay"), 0);
        assertEquals(15000, sale.getDouble("transaction_total"), 0);
        assertEquals(10000, cash(), 0);
    }

    @Test
    public void anEmptySaleCanNeitherBePaidNorQueued() throws Exception {
        assertEquals("REFRESH", text(screen, R.id.buttonClose));
        assertTrue(screen.findViewById(R.id.buttonPay).getVisibility() != View.VISIBLE);
        menu(screen, R.id.buttonSave, "Simpan ke Antrian");
        assertEquals("Belum ada daftar produk", ShadowToast.getTextOfLatestToast());

        assertEquals("Belum ada daftar produk", post(activity, "sell/transaction_save/", "cashbox_name", "KAS").getString("message"));
        assertEquals("open", sales().get(0).getString("transaction_status"));
        assertEquals(10, kopi.getDouble("product_stock"), 0);
        assertEquals(0, cash(), 0);
    }
}
