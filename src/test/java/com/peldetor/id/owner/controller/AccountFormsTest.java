/*
 * Opens each account and settings form on the test activity, fills its dialog fields, presses an
 * action and checks the result in three places: the test server's owner and otl rows, the
 * login_detail cached in prefs, and the prefs the form writes locally. The call() helper posts
 * straight to the account API with the app's cookie store, so a test can fetch a fresh
 * login_detail with the session login() created. The image forms get a picked PNG by sending the
 * picker's result back to the activity. Forms that only touch local prefs are checked without
 * logging in.
 */
package com.peldetor.id.owner.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.Switch;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;
import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.LoginDetail;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import cz.msebera.android.httpclient.Header;

/** The account and settings forms, each through its dialog, against the backend replacement. */
public class AccountFormsTest extends AppTest {

    private void type(Dialog d, int id, String text) {
        ((EditText) d.findViewById(id)).setText(text);
    }

    private JSONObject owner() {
        // The seeded owner account, whose password starts as owner123.
        return server.db.find("owner", "owner_email", "owner@example.com");
    }

    private JSONObject otl() {
        // Follows the owner's otl_uxid to its otl row, so it depends on owner() finding the seeded
        // account.
        return server.db.find("otl", "otl_uxid", owner().optString("otl_uxid"));
    }

    private LoginDetail storedDetail() {
        // An empty string is used when no login_detail has been cached.
        return new LoginDetail(prefs.getString("login_detail", ""));
    }

    /** Posts an account action with the app's cookie store and returns the answer. */
    private JSONObject call(String action) throws Exception {
        // The one-element array lets the anonymous handler hand back its result; null means no
        // answer has arrived yet.
        final String[] answer = {null};
        AsyncHttpClient client = new AsyncHttpClient();
        // A PersistentCookieStore built on the activity reads the cookies the app saved, so the
        // request carries the session that login() opened.
        client.setCookieStore(new PersistentCookieStore(activity));
        // With no protocolHost pref, the URL starts at app.example/ with no scheme.
        client.post(prefs.getString("protocolHost", "") + "app.example/owner_api_v2/account/" + action + "/", new RequestParams(),
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        answer[0] = new String(response);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable e) {
                        // A failure yields an empty object, so a later getString("login_detail")
                        // throws instead of returning a value.
                        answer[0] = "{}";
                    }
                });
        waitFor(() -> answer[0] != null);
        return new JSONObject(answer[0]);
    }

    /** Picks a small PNG through the album button (the image picker stand-in), as the user would. */
    private void pickImage(Dialog d) throws Exception {
        File png = new File(activity.getCacheDir(), "picked.png");
        // Writes a 40×20 RGB image that the picker result will point to.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", png);
        // The dialog's negative action button starts the image picker for a result.
        d.findViewById(Dialog.ACTION_NEGATIVE).performClick();
        // Running the main looper lets the click's startActivityForResult take place before it is
        // read back.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // Sends the picker result back with RESULT_OK and the PNG's file Uri, and the next idle
        // lets the form process it.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void registerStoresTheAccountAndAnswersItsLoginDetail() throws Exception {
        final String[] detail = {null};
        // The registration result arrives only through onSuccess, with the login_detail string.
        new RegisterForm(activity).open(new RegisterForm.OnRegister() {
            public void onSuccess(String d) { detail[0] = d; }
            public void onClose() { }
        });
        Dialog d = dialog();
        type(d, R.id.edtEmail, "budi@example.com");
        type(d, R.id.edtPassword, "rahasia");
        type(d, R.id.edtRealname, "Budi");
        d.positiveActionPerformClick();
        waitFor(() -> detail[0] != null);
        assertEquals("Budi", new LoginDetail(detail[0]).getOwnerRealname());
        // The server row keeps the password exactly as typed.
        assertEquals("rahasia", server.db.find("owner", "owner_email", "budi@example.com").getString("owner_password"));
    }

    @Test
    public void lostPasswordAcceptsAKnownEmail() throws Exception {
        new LostPasswordForm(activity).open();
        Dialog d = dialog();
        type(d, R.id.edtEmail, "owner@example.com");
        d.positiveActionPerformClick();
        waitForToast("Petunjuk reset password telah dikirim ke owner@example.com");
        assertFalse(d.isShowing());
        // An accepted request leaves one password_lost row and closes the dialog.
        assertEquals(1, server.db.all("password_lost").size());
    }

    @Test
    public void passwordLostRefusesAnUnknownEmail() throws Exception {
        new PasswordLostForm(activity).open();
        Dialog d = dialog();
        type(d, R.id.edtEmail, "nobody@example.com");
        d.positiveActionPerformClick();
        waitForToast("Email tidak terdaftar");
        // A refused email leaves the dialog open and adds no password_lost row.
        assertTrue(d.isShowing());
        assertTrue(server.db.all("password_lost").isEmpty());
    }

    @Test
    public void changeRealnameIsStoredAndShownInAFreshLoginDetail() throws Exception {
        login();
        new ChangeRealnameForm(activity).open();
        type(dialog(), R.id.edtRealname, "Pak Owner");
        dialog().positiveActionPerformClick();
        waitForToast("Nama berhasil diubah");
        assertEquals("Pak Owner", owner().getString("owner_realname"));
        // A fresh account_detail answer, not only the row, carries the new name.
        assertEquals("Pak Owner", new LoginDetail(call("account_detail").getString("login_detail")).getOwnerRealname());
    }

    @Test
    public void changePasswordStoresTheNewPassword() throws Exception {
        login();
        new ChangePasswordForm(activity).open();
        type(dialog(), R.id.edtPasswordOld, "owner123");
        type(dialog(), R.id.edtPasswordNew, "baru456");
        dialog().positiveActionPerformClick();
        waitForToast("Password berhasil diubah");
        assertEquals("baru456", owner().getString("owner_password"));
    }

    @Test
    public void changePasswordRefusesAWrongOldPassword() throws Exception {
        login();
        new ChangePasswordForm(activity).open();
        Dialog d = dialog();
        type(d, R.id.edtPasswordOld, "salah");
        type(d, R.id.edtPasswordNew, "baru456");
        d.positiveActionPerformClick();
        waitForToast("Password lama salah");
        assertTrue(d.isShowing());
        // A wrong old password keeps the dialog open and leaves owner123 stored.
        assertEquals("owner123", owner().getString("owner_password"));
    }

    @Test
    public void generalSettingsAreSaved() throws Exception {
        login();
        new PengaturanUmumForm(activity).open();
        type(dialog(), R.id.edtOtlName, "Toko Maju");
        type(dialog(), R.id.edtOtlPhone, "0211234");
        dialog().positiveActionPerformClick();
        waitForToast("Pengaturan umum berhasil disimpan");
        assertEquals("Toko Maju", otl().getString("otl_name"));
        assertEquals("0211234", otl().getString("otl_phone"));
        // Saving also refreshes the login_detail cached in prefs.
        assertEquals("Toko Maju", storedDetail().getOtlName());
    }

    @Test
    public void bankAccountsAreSaved() throws Exception {
        login();
        new PengaturanRekeningForm(activity).open();
        type(dialog(), R.id.edtBankName1, "BCA");
        type(dialog(), R.id.edtBankNumber1, "1234567");
        type(dialog(), R.id.edtBankOwner1, "Owner");
        dialog().positiveActionPerformClick();
        waitForToast("Pengaturan rekening berhasil disimpan");
        assertEquals("1234567", otl().getString("bank_number1"));
        assertEquals("BCA", storedDetail().getBankName1());
    }

    @Test
    public void documentHeadersAreSaved() throws Exception {
        login();
        new PengaturanDokumenForm(activity).open();
        type(dialog(), R.id.edtDocumentHeader1, "CV Maju Jaya");
        dialog().positiveActionPerformClick();
        waitForToast("Pengaturan dokumen berhasil disimpan");
        assertEquals("CV Maju Jaya", otl().getString("document_header1"));
        assertEquals("CV Maju Jaya", storedDetail().getDocumentHeader1());
    }

    @Test
    public void pointSettingsAreSaved() throws Exception {
        login();
        new PengaturanPointForm(activity).open();
        // Stored as the number 2.5; switches are saved as the strings "1" and "0".
        type(dialog(), R.id.edtPointPercent, "2.5");
        ((Switch) dialog().findViewById(R.id.swPointEnable)).setChecked(true);
        dialog().positiveActionPerformClick();
        waitForToast("Pengaturan point berhasil disimpan");
        assertEquals(2.5, otl().getDouble("point_percent"), 0);
        assertEquals("1", otl().getString("point_enable"));
        assertEquals("1", storedDetail().getPointEnable());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void logoIsUploadedAndKept() throws Exception {
        login();
        new PengaturanLogoForm(activity).open();
        Dialog d = dialog();
        pickImage(d);
        // The neutral action uploads the picked image; the server keeps its bytes under logo/
        // followed by the otl_logo name.
        d.findViewById(Dialog.ACTION_NEUTRAL).performClick();
        waitForToast("Logo berhasil disimpan");
        assertTrue(server.db.files.get("logo/" + otl().getString("otl_logo")).length > 0);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void receiptLogoIsUploadedAndKept() throws Exception {
        login();
        new PengaturanLogoStrukForm(activity).open();
        Dialog d = dialog();
        pickImage(d);
        d.findViewById(Dialog.ACTION_NEUTRAL).performClick();
        waitForToast("Logo berhasil disimpan");
        // Receipt logos are kept under receipt/ followed by otl_logo_receipt.
        assertTrue(server.db.files.get("receipt/" + otl().getString("otl_logo_receipt")).length > 0);
    }

    @Test
    public void printerConnectionPreferencesAreSaved() {
        // No login is needed because these values go only to local prefs.
        new PengaturanKoneksiPrinterForm(activity).open();
        Dialog d = dialog();
        ((Switch) d.findViewById(R.id.swEnableAutoCut)).setChecked(true);
        type(d, R.id.edtSpeedPrintOtg, "80");
        d.positiveActionPerformClick();
        // The prefs are already written when the click returns. The dialog closes only after the
        // looper runs, so idle comes before the isShowing check.
        assertTrue(prefs.getBoolean("swEnableAutoCut", false));
        assertEquals(80, prefs.getInteger("speedPrintOtg", 50));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void systemSwitchesAreSaved() throws Exception {
        login();
        new PengaturanSistemForm(activity).open();
        ((Switch) dialog().findViewById(R.id.swEditAfterScanEnable)).setChecked(true);
        ((Switch) dialog().findViewById(R.id.swJualRugiEnable)).setChecked(true);
        type(dialog(), R.id.edtTaxPercent, "11");
        dialog().positiveActionPerformClick();
        waitForToast("Pengaturan sistem berhasil disimpan");
        assertEquals("1", otl().getString("edit_after_scan_enable"));
        // Turning on swJualRugiEnable leaves empty_stock_enable at "0"; its value shows up as
        // getJualRugiEnable() in a fresh account_detail.
        assertEquals("0", otl().getString("empty_stock_enable"));
        assertEquals(11, otl().getDouble("tax_percent"), 0);
        assertTrue(storedDetail().getEditAfterScan());
        assertEquals("1", new LoginDetail(call("account_detail").getString("login_detail")).getJualRugiEnable());
    }

    @Test
    public void receiptLinesAreSaved() throws Exception {
        login();
        new PengaturanStrukForm(activity).open();
        // The form opens with TERIMA KASIH as the default first footer line.
        assertEquals("TERIMA KASIH", ((EditText) dialog().findViewById(R.id.edtReceiptFooter1)).getText().toString());
        type(dialog(), R.id.edtReceiptHeader1, "Toko Owner");
        type(dialog(), R.id.edtReceiptFooter2, "Barang yang dibeli tidak dapat ditukar");
        dialog().positiveActionPerformClick();
        waitForToast("Pengaturan struk berhasil disimpan");
        assertEquals("Toko Owner", otl().getString("receipt_header1"));
        assertEquals("Barang yang dibeli tidak dapat ditukar", storedDetail().getReceiptFooter2());
    }

    @Test
    public void receiptPrintWidthIsKeptAndAZeroWidthRefused() {
        new PengaturanCetakStrukForm(activity).open();
        Dialog d = dialog();
        // A width of 0 is refused with a toast and the dialog stays open; 48 is then kept,
        // replacing the default of 32.
        type(d, R.id.edtPrintCharLength, "0");
        d.positiveActionPerformClick();
        assertEquals("Jumlah karakter per baris tidak valid", ShadowToast.getTextOfLatestToast());
        type(d, R.id.edtPrintCharLength, "48");
        d.positiveActionPerformClick();
        assertEquals(48, prefs.getInteger("receiptPrintCharLength", 32));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(d.isShowing());
    }

    @Test
    public void invoicePrintWidthIsKept() {
        new PengaturanCetakInvoiceForm(activity).open();
        type(dialog(), R.id.edtPrintCharLength, "42");
        dialog().positiveActionPerformClick();
        assertEquals(42, prefs.getInteger("invoicePrintCharLength", 32));
        // The invoice width uses its own key, so the receipt width stays at its default of 32.
        assertEquals(32, prefs.getInteger("receiptPrintCharLength", 32));
    }

    @Test
    public void termsAreShown() {
        new TermsForm(activity).open();
        assertTrue(((TextView) dialog().findViewById(R.id.txtTerms)).getText().toString().startsWith("KETENTUAN PENGGUNAAN APLIKASI"));
    }

    @Test
    public void aCallWithoutSessionIsRefused() throws Exception {
        // Without a session, account_detail answers login_detail as the string "false".
        assertEquals("false", call("account_detail").getString("login_detail"));
    }
}
