package com.peldetor.id.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.gentatekno.mybroadcast.AppMessage;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppDir;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.utils.BitmapConvertor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** The launcher's login against the backend replacement, and the app-wide messages it receives. */
public class MainActivityTest extends AppTest {

    ActivityController<MainActivity> controller;
    MainActivity main;

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    /** Closes the screen's message receiver, which would otherwise hear the next test's messages. */
    @After
    public void close() {
        if (controller != null) controller.pause().stop().destroy();
    }

    void type(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    String text(int id) {
        return ((EditText) main.findViewById(id)).getText().toString();
    }

    Intent nextStarted() {
        return shadowOf(main).getNextStartedActivity();
    }

    void send(String type, String name) {
        AppMessage message = new AppMessage();
        message.setType(type);
        message.setName(name);
        new AppMessageSender(activity).send(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    File appFile(String path) {
        return new File(new AppDir(activity, Config.APP_DIR).rootDir(), path);
    }

    JSONObject otl() {
        return server.db.find("otl", "otl_uxid", server.db.find("owner", "owner_email", "owner@example.com").optString("otl_uxid"));
    }

    @Test
    public void theOwnerLogsInToNavActivityAndTheLoginShowsAgainAfterLogout() throws Exception {
        start();
        type(R.id.edtEmail, "owner@example.com");
        type(R.id.edtPassword, "owner123");
        main.findViewById(R.id.buttonLogin).performClick();
        waitFor(() -> !prefs.getString("login_detail", "false").equals("false"));

        assertEquals(NavActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertEquals("Toko Owner", new LoginDetail(prefs.getString("login_detail", "")).getOtlName());
        assertEquals("owner@example.com", prefs.getString("login_email_temp", ""));
        assertEquals("", prefs.getString("login_password_temp", ""));
        assertFalse(main.isFinishing());

        // NavActivity's logout clears the session and the saved login, then finishes onto this screen.
        prefs.saveString("login_detail", "false");
        prefs.saveString("login_email_temp", "");
        prefs.saveString("login_password_temp", "");
        controller.pause().resume();
        assertNull(nextStarted());
        assertEquals("", text(R.id.edtEmail));
    }

    @Test
    public void aWrongPasswordShowsTheServersMessage() throws Exception {
        start();
        type(R.id.edtEmail, "owner@example.com");
        type(R.id.edtPassword, "salah");
        main.findViewById(R.id.buttonLogin).performClick();

        assertEquals("Email atau password salah", waitForToast("Email atau password salah"));
        assertNull(nextStarted());
        assertEquals("false", prefs.getString("login_detail", "false"));
    }

    @Test
    public void aStoredLoginGoesOnAtOnceAndOtlCheckRefreshesIt() throws Exception {
        login();
        start();
        assertEquals(NavActivity.class.getName(), nextStarted().getComponent().getClassName());

        otl().put("otl_name", "Toko Baru");
        send("OTL", "CHECK");
        waitFor(() -> new LoginDetail(prefs.getString("login_detail", "")).getOtlName().equals("Toko Baru"));
        assertEquals("Toko Baru", new LoginDetail(prefs.getString("login_detail", "")).getOtlName());
    }

    @Test
    public void printDataGoesToTheChosenBluetoothPrinter() throws Exception {
        login();
        start();
        prefs.saveString("PRINT_DATA", "Kepada : \nBudi\n");
        send("PRINT", "DATA");
        assertEquals("Printer belum dipilih, silahkan pilih Printer Bluetooth atau Printer LAN di menu Pengaturan Printer",
                ShadowToast.getTextOfLatestToast());
        assertFalse(appFile("print/bluetooth.txt").exists());

        prefs.saveString("printerName", "RPP02N");
        prefs.saveString("printerAddress", "00:11:22:33:44:55");
        send("PRINT", "DATA");
        assertEquals("Kepada : \nBudi\n", new String(Files.readAllBytes(appFile("print/bluetooth.txt").toPath())));
    }

    @Test
    public void aReceiptGoesToTheOtgPrinterWithTheLogoFirstOnlyWhenItsSwitchIsOn() throws Exception {
        login();
        start();
        Bitmap logo = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        logo.setPixel(0, 0, Color.BLACK);
        logo.setPixel(9, 1, Color.BLACK);
        new BitmapConvertor(activity).convertBitmap(logo, 10, 2, "logo_receipt", () -> { });
        prefs.saveString("transaction", new JSONObject().put("transaction_number", "PJ-0001").put("transaction_total", 12000).toString());
        prefs.saveString("cart_list", "[{\"cart_product_name\":\"Kopi\",\"cart_amount\":1,\"cart_product_sale_price\":15000,\"cart_sale_value\":15000},"
                + "{\"cart_product_type\":\"DSC\",\"cart_product_name\":\"Diskon\",\"cart_sale_value\":-3000}]");
        prefs.saveBoolean("swEnableAutoOTG", true);
        send("PRINT", "RECEIPT");
        prefs.saveBoolean("swEnableLogoReceipt", true);
        send("PRINT", "RECEIPT");

        // GS v 0, 2 bytes x 2 rows, then the dots: x=0 of the first row, x=9 of the second.
        String raster = "\u001dv0\u0000\u0002\u0000\u0002\u0000\u0080\u0000\u0000\u0040";
        String printed = new String(Files.readAllBytes(appFile("print/usb.txt").toPath()), StandardCharsets.ISO_8859_1);
        String receipt = printed.substring(0, (printed.length() - raster.length()) / 2);
        assertEquals(receipt + raster + receipt, printed);
        assertTrue(receipt.contains("\nDiskon                    -3.000\n=="));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void receiptLogoRefreshFetchesTheUploadedLogo() throws Exception {
        login();
        start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(800, 200, BufferedImage.TYPE_INT_RGB), "png", png);
        server.db.files.put("receipt/struk.png", png.toByteArray());
        otl().put("otl_logo_receipt", "struk.png");

        send("RECEIPT_LOGO", "REFRESH");
        File bmp = appFile("logo_receipt.bmp");
        waitFor(bmp::exists);
        assertTrue(appFile("logo_receipt.png").exists());
        byte[] header = Files.readAllBytes(bmp.toPath());
        assertEquals(384, (header[18] & 0xff) | (header[19] & 0xff) << 8);
        assertEquals("struk.png", new LoginDetail(prefs.getString("login_detail", "")).getOtlLogoReceipt());
    }
}
