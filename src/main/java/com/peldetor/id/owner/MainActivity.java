/*
 * Shows the owner login form and, while a login detail other than "false" is stored, moves
 * straight on to NavActivity each time it resumes. A login or a registration stores the server's
 * login detail through saveLogin, and a login also keeps the email for the next prefill. A
 * receiver opened in onCreate and closed in onDestroy handles app messages. Those messages refresh
 * or clear login_detail, download the receipt logo into the app folder, or print a receipt, an
 * online-shop order, a price label or raw text read from preferences. Printing builds text n
 * characters wide and sends its UTF-8 bytes to a USB, Bluetooth or LAN printer chosen from the
 * printer preferences.
 */
package com.peldetor.id.owner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.peldetor.id.owner.controller.LoadingView;
import com.peldetor.id.owner.controller.LostPasswordForm;
import com.peldetor.id.owner.controller.RegisterForm;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Item;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.model.Order;
import com.peldetor.id.owner.model.Product;
import com.peldetor.id.owner.model.Transaction;
import com.peldetor.id.owner.utils.BitmapConvertor;
import com.peldetor.id.owner.utils.PrintUtils;
import com.gentatekno.mybroadcast.AppMessage;
import com.gentatekno.mybroadcast.AppMessageReceiver;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppDir;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.Dfin;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import printer.BluetoothPrinter;
import printer.LanPrinter;
import printer.UsbPrinter;

/**
 * The launcher: the owner's login (with registration and lost password), kept under NavActivity so that a logout
 * or a refused session shows it again. It also hosts the app-wide receiver that refreshes the stored login
 * detail, keeps the receipt logo in the app folder and prints what the screens ask for.
 */
public class MainActivity extends AppCompatActivity {
    Context mContext;
    AppPreferences appPreferences;
    AppMessageReceiver appMessageReceiver;
    LoadingView loadingView;
    EditText edtEmail, edtPassword;
    /**
     * Blocks a second login post while one is in flight; it is cleared on both success and
     * failure, so a failed login can be retried.
     */
    boolean onProcess = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        mContext = this;
        appPreferences = new AppPreferences(mContext);
        loadingView = new LoadingView(mContext);

        edtEmail = (EditText) findViewById(R.id.edtEmail);
        edtPassword = (EditText) findViewById(R.id.edtPassword);
        findViewById(R.id.buttonLogin).setOnClickListener(v -> login());
        findViewById(R.id.buttonLostPassword).setOnClickListener(v -> new LostPasswordForm(mContext).open());
        // A successful registration stores its detail and opens NavActivity just as a login does;
        // closing the form does nothing.
        findViewById(R.id.buttonRegister).setOnClickListener(v -> new RegisterForm(mContext).open(new RegisterForm.OnRegister() {
            @Override
            public void onSuccess(String detail) {
                saveLogin(detail);
            }

            @Override
            public void onClose() {
            }
        }));

        // openNav does not finish this activity, so the receiver keeps answering print and refresh
        // messages while later screens are in front.
        appMessageReceiver = new AppMessageReceiver(mContext);
        appMessageReceiver.open(this::onAppMessage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // NavActivity's "Tutup aplikasi ?" closes the whole app, not just the owner screens.
        if (appPreferences.getBoolean("appExit", false)) {
            // The flag is reset before finishing, so the next launch is not closed at once.
            appPreferences.saveBoolean("appExit", false);
            finish();
            return;
        }
        // This check runs on every return as well, so coming back here while still logged in opens
        // NavActivity again.
        if (isLoggedIn()) {
            openNav();
            return;
        }
        // Filled from the last login or registration, which keep the email and not the password
        // (NavActivity's logout clears them); typing is kept.
        if (TextUtils.isEmpty(edtEmail.getText())) edtEmail.setText(appPreferences.getString("login_email_temp", ""));
        if (TextUtils.isEmpty(edtPassword.getText())) edtPassword.setText(appPreferences.getString("login_password_temp", ""));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        appMessageReceiver.close();
    }

    /**
     * A missing key reads as "false", and the server and accountDetail both store "false" when
     * there is no session, so either value or an empty string means logged out.
     */
    private boolean isLoggedIn() {
        String loginDetailStr = appPreferences.getString("login_detail", "false");
        return !TextUtils.isEmpty(loginDetailStr) && !loginDetailStr.equals("false");
    }

    private void openNav() {
        // The fields are emptied because onResume refills only empty fields; the next visit then
        // shows the saved email rather than old typing.
        edtEmail.setText("");
        edtPassword.setText("");
        Intent intent = new Intent(mContext, NavActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

    private void saveLogin(String detail) {
        // The raw detail passes through LoginDetail, and its getString() form is what gets stored.
        appPreferences.saveString("login_detail", new LoginDetail(detail).getString());
        openNav();
    }

    private void login() {
        // Both values are trimmed, so leading or trailing spaces in the password are not sent.
        final String email = edtEmail.getText().toString().trim();
        final String password = edtPassword.getText().toString().trim();
        // The validation toasts come before the onProcess check, so they show even while a request
        // is running.
        if (!RegisterForm.isValidEmail(email)) {
            Toast.makeText(mContext, "Alamat email tidak valid", Toast.LENGTH_LONG).show();
            return;
        }
        if (TextUtils.isEmpty(password)) {
            Toast.makeText(mContext, "Silahkan isi password", Toast.LENGTH_LONG).show();
            return;
        }
        if (onProcess) return;
        onProcess = true;

        RequestParams params = new RequestParams();
        try {
            params.put("email", Dfin.encrypt(email));
            params.put("password", Dfin.encrypt(password));
        } catch (Exception e) {
            params.put("email", email);
            params.put("password", password);
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // The persistent cookie store keeps cookies the server sets across restarts and shares
        // them with the other posts that use PersistentCookieStore.
        client.setCookieStore(new PersistentCookieStore(mContext));
        client.post(appPreferences.getString("protocolHost", "https://") + Config.APP_DOMAIN + "/owner_api_v2/account/account_app_login/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onProcess = false;
                loadingView.hide();
                try {
                    JSONObject data = new JSONObject(new String(responseBody));
                    String detail = data.getString("login_detail");
                    // A refused login comes back with "false" in login_detail and the reason in
                    // message; a body that is not JSON or lacks login_detail throws JSONException
                    // and shows the connection toast instead.
                    if (!detail.equals("false")) {
                        // The email is kept for the form's next prefill and the password slot
                        // emptied, so a successful login leaves no password for onResume to
                        // refill.
                        appPreferences.saveString("login_email_temp", email);
                        appPreferences.saveString("login_password_temp", "");
                        saveLogin(detail);
                    } else {
                        Toast.makeText(mContext, data.getString("message"), Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onProcess = false;
                loadingView.hide();
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The type and name pair picks the action, and a pair matching none of the checks is ignored;
     * each message has one type, so at most one of the three type blocks runs.
     */
    private void onAppMessage(AppMessage appMessage) {
        String type = appMessage.getType(), name = appMessage.getName();
        if ("OTL".equals(type) && "CHECK".equals(name)) {
            // OTL CHECK refreshes login_detail only, without touching the logo files.
            accountDetail(false);
        }
        if ("RECEIPT_LOGO".equals(type)) {
            if ("REFRESH".equals(name)) {
                // REFRESH reloads the detail and then downloads the logo again, overwriting both
                // logo files even if they exist.
                accountDetail(true);
            } else if ("CHECK".equals(name) && !new File(appDir(), "logo_receipt.png").exists()) {
                // NavActivity's logout deletes logo_receipt.png, so the next owner's logo is fetched.
                receiptLogo(new LoginDetail(appPreferences.getString("login_detail", "")));
            }
        }
        if ("PRINT".equals(type)) {
            // Receipts and price labels use receiptPrintCharLength as their width and orders use
            // invoicePrintCharLength; both default to 32 characters per line.
            int n = appPreferences.getInteger("receiptPrintCharLength", 32);
            if ("RECEIPT".equals(name)) print(receipt(n));
            if ("ORDER_OPEN".equals(name)) print(orderText(appPreferences.getInteger("invoicePrintCharLength", 32)));
            if ("LABEL_HARGA".equals(name)) print(labelText(n));
            // DATA prints whatever text was saved under PRINT_DATA; an empty value prints nothing,
            // because print(String) skips empty text.
            if ("DATA".equals(name)) print(appPreferences.getString("PRINT_DATA", ""));
        }
    }

    private File appDir() {
        // The logo_receipt files are kept directly in this root folder.
        return new AppDir(mContext, Config.APP_DIR).rootDir();
    }

    /** Reloads the outlet and account settings into login_detail; with logo, then fetches the receipt logo. */
    private void accountDetail(final boolean logo) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        // The app's version and package are posted, and the cookie store sends the session cookies
        // saved at login along with them.
        params.put("app_version", Config.APP_VERSION);
        params.put("app_package", getPackageName());
        client.post(appPreferences.getString("protocolHost", "https://") + Config.APP_DOMAIN + "/owner_api_v2/account/account_detail/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A body that is not JSON and a network failure are both ignored, leaving the
                // stored detail as it was.
                try {
                    String detail = new JSONObject(new String(responseBody)).getString("login_detail");
                    // Storing "false" ends the session here: the next onResume shows the login
                    // form instead of NavActivity.
                    if (detail.equals("false")) {
                        appPreferences.saveString("login_detail", "false");
                        return;
                    }
                    LoginDetail loginDetail = new LoginDetail(detail);
                    appPreferences.saveString("login_detail", loginDetail.getString());
                    if (logo) receiptLogo(loginDetail);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    /**
     * Downloads the outlet's receipt logo and keeps it as PengaturanLogoStrukForm does: a PNG copy
     * (logo_receipt.png) and the printer's 1-bit logo_receipt.bmp, at most 384 dots wide.
     */
    private void receiptLogo(LoginDetail loginDetail) {
        // With no logo set in the detail nothing is downloaded, and any logo files already saved
        // are left as they are.
        if (TextUtils.isEmpty(loginDetail.getOtlLogoReceipt())) return;
        // The logo URL is fetched with a plain client that has no cookie store.
        new AsyncHttpClient().get(loginDetail.getLogoReceiptUrl(), new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // A body that does not decode as an image gives null, and then neither file is
                // written.
                Bitmap bitmap = BitmapFactory.decodeByteArray(responseBody, 0, responseBody.length);
                if (bitmap == null) return;
                // The PNG copy is written at full size before any scaling; if writing it fails,
                // the printer bitmap is not made either.
                try (FileOutputStream out = new FileOutputStream(new File(appDir(), "logo_receipt.png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    return;
                }
                // Only wider images are scaled, keeping the aspect ratio: 800x400 becomes 384x192,
                // since 400*384/800 is 192, and integer division rounds the height down.
                if (bitmap.getWidth() > 384) {
                    bitmap = Bitmap.createScaledBitmap(bitmap, 384, bitmap.getHeight() * 384 / bitmap.getWidth(), true);
                }
                // BitmapConvertor is given the name logo_receipt for the printer bitmap that
                // receipt() reads; its completion callback does nothing.
                new BitmapConvertor(mContext).convertBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), "logo_receipt", () -> { });
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
            }
        });
    }

    private void print(String text) {
        // Null or empty text prints nothing, and other text is encoded as UTF-8 before sending.
        if (!TextUtils.isEmpty(text)) print(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Sends the bytes to the chosen printer: the USB OTG one when its switch is on, else the Bluetooth one, else the LAN one. */
    private void print(byte[] data) {
        String address = appPreferences.getString("printerAddress", "");
        String networkAddress = appPreferences.getString("networkPrinterAddress", "");
        try {
            // The OTG switch takes priority even when a Bluetooth or LAN address is saved; the OTG
            // speed defaults to 50 and the LAN port to 9100.
            if (appPreferences.getBoolean("swEnableAutoOTG", false)) {
                new UsbPrinter(mContext, appPreferences.getInteger("speedPrintOtg", 50)).print(data);
            } else if (!TextUtils.isEmpty(address)) {
                new BluetoothPrinter(mContext, appPreferences.getString("printerName", ""), address).print(data);
            } else if (!TextUtils.isEmpty(networkAddress)) {
                new LanPrinter(mContext, networkAddress, appPreferences.getInteger("networkPrinterPort", 9100)).print(data);
            } else {
                Toast.makeText(mContext, "Printer belum dipilih, silahkan pilih Printer Bluetooth atau Printer LAN di menu Pengaturan Printer", Toast.LENGTH_LONG).show();
            }
        } catch (IOException e) {
            // An IOException from any of the three printers ends in this toast.
            Toast.makeText(mContext, "Gagal mencetak, periksa koneksi printer", Toast.LENGTH_LONG).show();
        }
    }

    /** The outlet name and receipt header lines, centred, then a rule. */
    private String header(int n) {
        // login_detail is read again on each call, so a refreshed detail shows on the next print;
        // empty header lines are skipped rather than printed blank.
        LoginDetail loginDetail = new LoginDetail(appPreferences.getString("login_detail", ""));
        StringBuilder builder = new StringBuilder();
        for (String line : new String[]{loginDetail.getOtlName(), loginDetail.getReceiptHeader1(), loginDetail.getReceiptHeader2(),
                loginDetail.getReceiptHeader3(), loginDetail.getReceiptHeader4()}) {
            if (!TextUtils.isEmpty(line)) builder.append(PrintUtils.center(line, n)).append("\n");
        }
        return builder.append(PrintUtils.doubleLine(n)).append("\n").toString();
    }

    /** A rule, the receipt footer lines centred, and three blank lines to tear the paper off. */
    private String footer(int n) {
        LoginDetail loginDetail = new LoginDetail(appPreferences.getString("login_detail", ""));
        StringBuilder builder = new StringBuilder(PrintUtils.doubleLine(n)).append("\n");
        for (String line : new String[]{loginDetail.getReceiptFooter1(), loginDetail.getReceiptFooter2(),
                loginDetail.getReceiptFooter3(), loginDetail.getReceiptFooter4()}) {
            if (!TextUtils.isEmpty(line)) builder.append(PrintUtils.center(line, n)).append("\n");
        }
        return builder.append("\n\n\n").toString();
    }

    /**
     * Malformed or empty JSON gives an empty array, so a missing list prints a document with no
     * lines instead of failing.
     */
    private static JSONArray array(String json) {
        try {
            return new JSONArray(json);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    /**
     * The receipt as the printer takes it: the logo (PengaturanLogoStrukForm's logo_receipt.bmp) first when its switch
     * is on, the text, then the cut and the cash drawer kick when PengaturanKoneksiPrinterForm turned them on.
     */
    private byte[] receipt(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        File logo = new File(appDir(), "logo_receipt.bmp");
        try {
            // The logo goes first only when both the switch is on and the bitmap file exists, and
            // it passes through PrintUtils.rasterImage.
            if (appPreferences.getBoolean("swEnableLogoReceipt", false) && logo.exists()) out.write(PrintUtils.rasterImage(Files.readAllBytes(logo.toPath())));
        } catch (IOException e) {
            // An unreadable logo: the receipt is printed without it.
        }
        byte[] text = receiptText(n).getBytes(StandardCharsets.UTF_8);
        out.write(text, 0, text.length);
        // The cut follows the text, and the drawer kick is always written last.
        if (appPreferences.getBoolean("swEnableAutoCut", false)) out.write(PrintUtils.CUT, 0, PrintUtils.CUT.length);
        if (appPreferences.getBoolean("swEnableCashdrawerKick", false)) out.write(PrintUtils.DRAWER_KICK, 0, PrintUtils.DRAWER_KICK.length);
        return out.toByteArray();
    }

    /** The transaction a transaction screen saved ("transaction", "cart_list") as a receipt. */
    private String receiptText(int n) {
        // The header, the transaction details, the lines and the totals are built from the
        // preference keys, and the footer closes the text.
        Transaction transaction = new Transaction(appPreferences.getString("transaction", ""));
        StringBuilder builder = new StringBuilder(header(n));
        builder.append(PrintUtils.leftRight("No", transaction.getNumber(), n)).append("\n");
        builder.append(PrintUtils.leftRight("Tanggal", TimeFunc.getDateTime(transaction.getTimestamp()), n)).append("\n");
        builder.append(PrintUtils.leftRight("Staf", transaction.getWorkerRealname(), n)).append("\n");
        if (!TextUtils.isEmpty(transaction.getCustomerRealname())) {
            builder.append(PrintUtils.leftRight("Customer", transaction.getCustomerRealname(), n)).append("\n");
        }
        builder.append(PrintUtils.doubleLine(n)).append("\n");
        // The list defaults to "[]", and each entry is parsed by Cart from its JSON string.
        JSONArray carts = array(appPreferences.getString("cart_list", "[]"));
        for (int i = 0; i < carts.length(); i++) {
            Cart cart = new Cart(carts.optString(i));
            // The discount, tax and shipping rows: their name and value on one line.
            if (List.of("DSC", "TAX", "SHIPPING").contains(cart.getProductType())) {
                builder.append(PrintUtils.leftRight(cart.getProductName(), StringFunc.toRupiah(cart.getSaleValue()), n)).append("\n");
                continue;
            }
            // Sales and their returns carry the sale price; purchases only the base price.
            boolean sale = cart.getSaleValue() != 0;
            // Example: a sale line for 2 pcs shows " 2 pcs x " plus its sale price on the left and
            // its sale value on the right; a line whose sale value is 0 shows the base price and
            // base total instead.
            double price = sale ? cart.getProductSalePrice() : cart.getProductBasePrice();
            builder.append(cart.getProductName()).append("\n");
            builder.append(PrintUtils.leftRight(" " + StringFunc.toRupiah(cart.getAmount()) + " " + cart.getProductUnit() + " x " + StringFunc.toRupiah(price),
                    StringFunc.toRupiah(sale ? cart.getSaleValue() : cart.getBaseTotal()), n)).append("\n");
        }
        builder.append(PrintUtils.doubleLine(n)).append("\n");
        builder.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(transaction.getTotal()), n)).append("\n");
        if (transaction.getPaymentPay() > 0) {
            // The cash handed over: the stored payment is capped at the total, the rest was given back as change.
            builder.append(PrintUtils.leftRight("BAYAR", StringFunc.toRupiah(transaction.getPaymentPay() + transaction.getPaymentChange()), n)).append("\n");
            builder.append(PrintUtils.leftRight("KEMBALI", StringFunc.toRupiah(transaction.getPaymentChange()), n)).append("\n");
        }
        return builder.append(footer(n)).toString();
    }

    /** The online-shop order OrderOpenActivity shows ("order", "item_list"). */
    private String orderText(int n) {
        // The order is built like receiptText but from the order and item_list keys, with each
        // item's own price and total.
        Order order = new Order(appPreferences.getString("order", ""));
        StringBuilder builder = new StringBuilder(header(n));
        builder.append(PrintUtils.leftRight("No Order", order.getNumber(), n)).append("\n");
        builder.append(PrintUtils.leftRight("Kepada", order.getShippingRealname(), n)).append("\n");
        builder.append(PrintUtils.doubleLine(n)).append("\n");
        JSONArray items = array(appPreferences.getString("item_list", "[]"));
        for (int i = 0; i < items.length(); i++) {
            Item item = new Item(items.optString(i));
            builder.append(item.getProductName()).append("\n");
            builder.append(PrintUtils.leftRight(" " + StringFunc.toRupiah(item.getAmount()) + " " + item.getProductUnit() + " x " + StringFunc.toRupiah(item.getPrice()),
                    StringFunc.toRupiah(item.getTotal()), n)).append("\n");
        }
        builder.append(PrintUtils.doubleLine(n)).append("\n");
        // Discount, tax and shipping rows appear only when above zero, and the discount carries a
        // leading minus.
        if (order.getDiscountPrice() > 0) builder.append(PrintUtils.leftRight("Diskon", "-" + StringFunc.toRupiah(order.getDiscountPrice()), n)).append("\n");
        if (order.getTaxValue() > 0) builder.append(PrintUtils.leftRight("Pajak", StringFunc.toRupiah(order.getTaxValue()), n)).append("\n");
        if (order.getShippingCost() > 0) builder.append(PrintUtils.leftRight("Ongkir", StringFunc.toRupiah(order.getShippingCost()), n)).append("\n");
        builder.append(PrintUtils.leftRight("TOTAL", StringFunc.toRupiah(order.getTotal()), n)).append("\n");
        return builder.append(footer(n)).toString();
    }

    /** The price label of the product NavActivity saved in "product_label_harga". */
    private String labelText(int n) {
        // The label is framed by rules and holds the centred name, price and code, with four blank
        // lines at the end instead of the receipt footer.
        Product product = new Product(appPreferences.getString("product_label_harga", ""));
        // Example: a sale price of 10000 with unit pcs gives "Rp " + toRupiah(10000) + " / pcs";
        // with no unit, the " / " part is dropped.
        String price = "Rp " + StringFunc.toRupiah(product.getSalePrice()) + (TextUtils.isEmpty(product.getUnit()) ? "" : " / " + product.getUnit());
        StringBuilder builder = new StringBuilder(PrintUtils.doubleLine(n)).append("\n");
        builder.append(PrintUtils.center(product.getName(), n)).append("\n");
        builder.append(PrintUtils.center(price, n)).append("\n");
        // The code line is printed only when the product has a code.
        if (!TextUtils.isEmpty(product.getCode())) builder.append(PrintUtils.center(product.getCode(), n)).append("\n");
        return builder.append(PrintUtils.doubleLine(n)).append("\n\n\n\n").toString();
    }
}
