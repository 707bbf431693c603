/*
 * Runs the worker's open sale through one request helper. Every action posts to
 * owner_api_v2/<module>/<action>/ via call. Any answer holding a transaction goes through show
 * into updateView, which redraws the header, rows and buttons and caches the sale under a
 * per-module preference key. onCreate replays that cache first and then asks for transaction_load;
 * isReady, set by the first answer, gates the spinner and the reload in onResume. Toolbar popups
 * take their entries from menu() and are dispatched in onMenu; camera and keyboard barcodes both
 * end in cartAddBarcode. Subclasses swap module() and override edit, option, draft and pay.
 */
package com.peldetor.id.owner.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.peldetor.id.owner.PermissionUtils;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.RsellCartAdapter;
import com.peldetor.id.owner.controller.CategoryProductPickModal;
import com.peldetor.id.owner.controller.CustomerSelectModal;
import com.peldetor.id.owner.controller.ProductForSellSelectModal;
import com.peldetor.id.owner.controller.SellCartEditForm;
import com.peldetor.id.owner.controller.SellPaymentByCashForm;
import com.peldetor.id.owner.controller.TransactionDataPage;
import com.peldetor.id.owner.controller.TransactionSelectPage;
import com.peldetor.id.owner.controller.TransactionSellDiscountForm;
import com.peldetor.id.owner.controller.TransactionSellDraftForm;
import com.peldetor.id.owner.controller.TransactionSellNoteForm;
import com.peldetor.id.owner.controller.TransactionSellNumberForm;
import com.peldetor.id.owner.controller.TransactionSellPrefixForm;
import com.peldetor.id.owner.controller.TransactionSellShippingAddressForm;
import com.peldetor.id.owner.controller.TransactionSellShippingCostForm;
import com.peldetor.id.owner.controller.TransactionSellShippingNoteForm;
import com.peldetor.id.owner.controller.TransactionSellTaxForm;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Category;
import com.peldetor.id.owner.model.Customer;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.model.Product;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mybottomsheet.BottomSheet;
import com.gentatekno.mybroadcast.AppMessage;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.mypopup.MyPopup;
import com.gentatekno.mypopup.MyPopupItem;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;
import com.gentatekno.myzxingscan.BarcodeScanner;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The sale at the till, built like RsellActivity on its layout and cart adapter: the worker's open sale with its lines
 * and total; products added from the list, a category, the camera scanner or an external (keyboard) scanner, a line
 * edited or deleted; customer, number, note, prefix, discount, tax and shipping forms; kept in the draft queue and
 * reopened; paid in cash (below the total with a customer: the rest on credit), its receipt sent to the printer.
 * PointActivity runs the point exchange on the same pieces, through module() and the methods it overrides.
 */
public class SellActivity extends AppCompatActivity {
    /**
     * Holds login_detail, protocolHost, the cached open sale and the receipt data handed to the
     * printer.
     */
    AppPreferences appPreferences;
    /**
     * Read for the edit-after-scan setting; onResume rebuilds it so a changed login takes effect
     * without restarting the screen.
     */
    LoginDetail loginDetail;
    Context mContext;
    /**
     * Starts as an empty Transaction until the cache or the first answer arrives.
     */
    Transaction mTransaction = new Transaction();
    /** Kept alongside the adapter because printReceipt reads the cart from here. */
    LinkedList<Cart> mCartList = new LinkedList<>();
    /** Set once the first load has answered; until then onResume does not reload and the spinner stays hidden. */
    boolean isReady = false;
    ProgressView progressView;
    TextView txtTransactionStaf, txtTransactionNumber, txtTransactionDate, txtTransactionCustomerRealname, txtTransactionTotal;
    ListView listView;
    /**
     * Shows the same rows as mCartList; updateView clears and refills it on every change.
     */
    RsellCartAdapter cartAdapter;
    Button buttonClose, buttonPay;
    /** Characters typed by an external scanner since the last Enter. */
    String barcodeScan = "";
    /** True for 1000 ms after an external code was sent; codes finished in that window are dropped. */
    boolean onScanBarcode = false;

    /**
     * Called by call after any transaction in the answer has been shown, so lookups in mCartList
     * already see the new lines; a JSONException it throws ends in call's catch.
     */
    interface OnAnswer {
        void onAnswer(JSONObject obj) throws JSONException;
    }

    /** The owner_api_v2 module of the screen. */
    String module() {
        // Used in every request URL, in the cache key and by the pickers; PointActivity returns
        // "point".
        return "sell";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sika_act_rsell_activity);
        mContext = this;
        appPreferences = new AppPreferences(mContext);
        loginDetail = new LoginDetail(appPreferences.getString("login_detail", ""));
        setTitle("Penjualan");
        // From API 35 apps are drawn edge to edge: the content is padded by the system bars, as in RsellActivity.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Top and bottom padding follow the system bars; left and right keep the view's own
            // padding.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
                v.setPadding(v.getPaddingLeft(), insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, v.getPaddingRight(),
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                return insets;
            });
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null only because setSupportActionBar ran just before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressView = findViewById(R.id.progressView);
        txtTransactionStaf = findViewById(R.id.txtTransactionStaf);
        txtTransactionNumber = findViewById(R.id.txtTransactionNumber);
        txtTransactionDate = findViewById(R.id.txtTransactionDate);
        txtTransactionCustomerRealname = findViewById(R.id.txtTransactionCustomerRealname);
        txtTransactionTotal = findViewById(R.id.txtTransactionTotal);
        // The pay button is left out of this loop. Entries are built at tap time through menu(),
        // so they follow the sale's current open or closed state.
        for (int id : new int[]{R.id.buttonReference, R.id.buttonCart, R.id.buttonEdit, R.id.buttonShare, R.id.buttonReport, R.id.buttonSave}) {
            final int buttonId = id;
            findViewById(id).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup(v, menu(buttonId));
                }
            });
        }
        listView = findViewById(R.id.listView);
        cartAdapter = new RsellCartAdapter(mContext, R.layout.sika_a_cart_adapter, new LinkedList<Cart>());
        listView.setAdapter(cartAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int p, long i) {
                Cart cart = cartAdapter.getItem(p);
                // Rows of a closed transaction and its summary rows (discount, tax, shipping) open nothing.
                if (isOpen() && !cart.getProductType().equals("DSC") && !cart.getProductType().equals("TAX") && !cart.getProductType().equals("SHIPPING")) {
                    option(cart);
                }
            }
        });
        buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transactionClose();
            }
        });
        buttonPay = findViewById(R.id.buttonPay);
        buttonPay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pay needs an open sale with a value above 0; the PAGE_DOWN and ALT_RIGHT
                // shortcuts use the same guard.
                if (isOpen() && mTransaction.getValue() > 0) pay();
            }
        });
        // Stays hidden until updateView shows it for an open sale with a total above 0.
        buttonPay.setVisibility(View.GONE);
        // The cached state first, then the server's; the onResume that follows is held back by isReady.
        String temp = appPreferences.getString("transaction_" + module() + "_open_temp", "");
        if (!TextUtils.isEmpty(temp)) {
            try {
                // A cache that fails to parse is skipped, and the transaction_load answer replaces
                // whatever was shown.
                show(new JSONObject(temp));
            } catch (JSONException e) {
            }
        }
        call("transaction_load", new RequestParams(), null);
    }

    /** Not closed (status OK): lines, customer and forms can still change. */
    boolean isOpen() {
        // Any status other than "OK", including the empty one of a new Transaction, counts as
        // open.
        return !mTransaction.getStatus().equals("OK");
    }

    /** The popup entries (value, title, ...) of a toolbar button for the transaction on screen. */
    String[] menu(int buttonId) {
        // Print and the two data lists are offered whether the sale is open or closed.
        if (buttonId == R.id.buttonShare) return new String[]{"print_receipt", "Print Struk"};
        if (buttonId == R.id.buttonReport) return new String[]{"transaction_draft", "Data Antrian", "transaction_ok", "Data Transaksi"};
        if (buttonId == R.id.buttonSave) return isOpen() ? new String[]{"draft", "Simpan ke Antrian"} : new String[]{"close", "Tutup Transaksi"};
        // A closed sale gets no entries for the customer, cart and edit buttons; popup returns at
        // once on an empty array.
        if (!isOpen()) return new String[0];
        if (buttonId == R.id.buttonReference) return new String[]{"customer_select", "Pilih Customer", "customer_clear", "Hapus Customer"};
        if (buttonId == R.id.buttonCart) return new String[]{"cart_add_product", "Pilih Produk", "cart_add_category", "Pilih Kategori", "cart_add_barcode", "Scan Camera Barcode"};
        // Whatever button is left (buttonEdit) gets the transaction forms. Entries are value and
        // title pairs, so the array has to keep an even length.
        return new String[]{"edit_number", "Edit Nomor Transaksi", "edit_note", "Edit Catatan Transaksi", "edit_prefix", "Edit Prefix Nomor Transaksi",
                "edit_discount", "Diskon Transaksi", "edit_tax", "Pajak Transaksi", "edit_shipping_address", "Alamat Pengiriman",
                "edit_shipping_cost", "Biaya Pengiriman", "edit_shipping_note", "Catatan Pengiriman"};
    }

    private void popup(View anchor, String[] items) {
        if (items.length == 0) return;
        MyPopup myPopup = new MyPopup(mContext);
        // Reads the entries two at a time: the value at i and the title at i+1.
        for (int i = 0; i < items.length; i += 2) myPopup.addMyPopupItem(new MyPopupItem(1, items[i], items[i + 1]));
        myPopup.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                // The picked entry's value is what onMenu switches on.
                onMenu(source.getMyPopupItem(pos).getValue());
            }
        });
        myPopup.show(anchor);
    }

    void onMenu(String value) {
        switch (value) {
            case "customer_select":
                customerSelect();
                break;
            case "customer_clear":
                // Goes through call, so the answer's transaction, if it has one, is redrawn.
                call("customer_clear", new RequestParams(), null);
                break;
            case "cart_add_product":
                productSelect("");
                break;
            case "cart_add_category":
                new CategoryProductPickModal(mContext).select(new CategoryProductPickModal.OnSelect() {
                    @Override
                    public void onClick(Category category) {
                        // The picker is filtered by the category's name; onAll passes "", the same
                        // as the plain product entry.
                        productSelect(category.getName());
                    }

                    @Override
                    public void onAll() {
                        productSelect("");
                    }

                    @Override
                    public void onClose() {
                    }
                });
                break;
            case "cart_add_barcode":
                // Without camera permission it only asks for it; the user picks the entry again
                // once it has been granted.
                if (!PermissionUtils.isPermissionCamera(mContext)) {
                    PermissionUtils.openPermissionCamera(mContext);
                    return;
                }
                scan();
                break;
            case "print_receipt":
                printReceipt();
                break;
            case "transaction_draft":
            case "transaction_ok":
                // The flag is true for the draft queue and false for closed sales. The picked
                // transaction is opened on the server and shown from the answer.
                new TransactionDataPage(mContext, module(), value.equals("transaction_draft")).open(new TransactionSelectPage.OnSelect() {
                    @Override
                    public void onClick(Transaction transaction) {
                        RequestParams params = new RequestParams();
                        params.put("transaction_uxid", transaction.getUxid());
                        call("transaction_open", params, null);
                    }
                });
                break;
            case "draft":
                // An empty sale cannot go to the queue; the same value check is used for pay and
                // print.
                if (mTransaction.getValue() > 0) draft();
                else Toast.makeText(mContext, "Belum ada daftar produk", Toast.LENGTH_SHORT).show();
                break;
            case "close":
                transactionClose();
                break;
            case "edit_number":
                // Like every form below, it returns the new transaction and lines straight to
                // updateView, without another request.
                new TransactionSellNumberForm(mContext).edit(mTransaction, this::updateView);
                break;
            case "edit_note":
                new TransactionSellNoteForm(mContext).edit(mTransaction, this::updateView);
                break;
            case "edit_prefix":
                new TransactionSellPrefixForm(mContext).edit(mTransaction, this::updateView);
                break;
            case "edit_discount":
                new TransactionSellDiscountForm(mContext).open(mTransaction, this::updateView);
                break;
            case "edit_tax":
                new TransactionSellTaxForm(mContext).open(mTransaction, this::updateView);
                break;
            case "edit_shipping_address":
                new TransactionSellShippingAddressForm(mContext).edit(mTransaction, this::updateView);
                break;
            case "edit_shipping_cost":
                new TransactionSellShippingCostForm(mContext).edit(mTransaction, this::updateView);
                break;
            case "edit_shipping_note":
                new TransactionSellShippingNoteForm(mContext).edit(mTransaction, this::updateView);
                break;
        }
    }

    /** Posts to owner_api_v2/module()/action/; an answer holding the transaction puts it on screen, a message is toasted. */
    void call(String action, RequestParams params, final OnAnswer onAnswer) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        // For example, module "sell" and action "cart_add_product" post to
        // .../owner_api_v2/sell/cart_add_product/.
        client.post(appPreferences.getString("protocolHost", "https://") + "shop.example/owner_api_v2/" + module() + "/" + action + "/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Before the first answer the spinner stays hidden, and the cached sale is on
                // screen instead.
                if (isReady) progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Any answer sets isReady, a failure too, so onResume reloads on every later
                // return.
                isReady = true;
                progressView.setVisibility(View.GONE);
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    // A non-empty message is toasted whatever the status, so an error text and an
                    // updated sale can come in the same answer.
                    if (!TextUtils.isEmpty(obj.optString("message"))) Toast.makeText(mContext, obj.getString("message"), Toast.LENGTH_LONG).show();
                    // An answer without a transaction leaves the screen as it is, but onAnswer
                    // still runs.
                    if (obj.has("transaction")) show(obj);
                    if (onAnswer != null) onAnswer.onAnswer(obj);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                isReady = true;
                progressView.setVisibility(View.GONE);
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }

    private void show(JSONObject obj) throws JSONException {
        // cart_list has to be a real array. If it is missing, an answer from call ends in the
        // catch, and a cached copy in onCreate is skipped.
        JSONArray cartListArray = obj.getJSONArray("cart_list");
        LinkedList<Cart> cartList = new LinkedList<>();
        for (int i = 0; i < cartListArray.length(); i++) cartList.add(new Cart(cartListArray.getString(i)));
        // The transaction is read with getString, so both the nested object in the cache and a
        // JSON string from the server work.
        updateView(new Transaction(obj.getString("transaction")), cartList);
    }

    /** The only place that replaces mTransaction and mCartList; caches them for the next start. */
    void updateView(Transaction transaction, LinkedList<Cart> cartList) {
        mTransaction = transaction;
        mCartList = cartList;
        cartAdapter.clear();
        cartAdapter.addAll(cartList);
        txtTransactionStaf.setText(mTransaction.getWorkerRealname());
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionCustomerRealname.setText(mTransaction.getCustomerRealname());
        txtTransactionTotal.setText(StringFunc.toRupiah(mTransaction.getTotal()));
        JSONArray cartListArray = new JSONArray();
        // The cache has the shape show() reads, {"transaction": ..., "cart_list": [...]}, so
        // onCreate can replay it unchanged.
        for (Cart cart : cartList) cartListArray.put(cart.toJSON());
        try {
            appPreferences.saveString("transaction_" + module() + "_open_temp",
                    new JSONObject().put("transaction", mTransaction.toJSON()).put("cart_list", cartListArray).toString());
        } catch (JSONException e) {
        }
        // Closed: TUTUP without pay; open with a total: BATAL and pay; empty: REFRESH.
        buttonClose.setText(!isOpen() ? "TUTUP" : mTransaction.getTotal() > 0 ? "BATAL" : "REFRESH");
        // Pay shows only for an open sale with a total above 0, matching the BATAL label set
        // above.
        buttonPay.setVisibility(isOpen() && mTransaction.getTotal() > 0 ? View.VISIBLE : View.GONE);
        // If login_detail is gone, the redraw closes the screen.
        if (appPreferences.getString("login_detail", "false").equals("false")) finish();
        // Scrolls toward the end of the list so the newest line is in view.
        listView.smoothScrollToPosition(cartAdapter.getCount());
    }

    /** A closed transaction leaves the screen at once; an open one is cancelled (or refreshed when empty) after asking. */
    void transactionClose() {
        // A closed sale is closed on the server without asking.
        if (!isOpen()) {
            call("transaction_close", new RequestParams(), null);
            return;
        }
        // The question depends on the total: a sale with a total is cancelled, an empty one only
        // refreshed; both send the same action.
        new Confirm(mContext).open("YA", "TIDAK", mTransaction.getTotal() > 0 ? "Batalkan Transaksi ?" : "Refresh Transaksi ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                call("transaction_close", new RequestParams(), null);
            }

            @Override
            public void onNo() {
            }
        });
    }

    void customerSelect() {
        new CustomerSelectModal(mContext).open(new CustomerSelectModal.OnSelect() {
            @Override
            public void onClick(Customer customer) {
                RequestParams params = new RequestParams();
                params.put("customer_uxid", customer.getUxid());
                // The customer is set by uxid, and the answer redraws the sale with the new name.
                call("customer_set", params, null);
            }

            @Override
            public void onCancel() {
            }
        });
    }

    void productSelect(final String categoryName) {
        // The picker is given module(), so PointActivity lists the products of its own module.
        new ProductForSellSelectModal(mContext, module()).open(categoryName, new ProductForSellSelectModal.OnSelect() {
            @Override
            public void onClick(Product product) {
                // The category goes along so the picker reopens in the same category after the
                // line has been edited.
                cartAddProduct(product, categoryName);
            }
        });
    }

    /** Adds one of the product, opens its line's edit form, then the picker again in the same category. */
    void cartAddProduct(final Product product, final String categoryName) {
        RequestParams params = new RequestParams();
        params.put("product_uxid", product.getUxid());
        call("cart_add_product", params, new OnAnswer() {
            @Override
            public void onAnswer(JSONObject obj) {
                // This runs after show has replaced mCartList, so the new line can be found. When
                // several lines share the product, the last one is taken.
                Cart cart = line("product", product.getUxid());
                // Only a status of OK with the line on screen opens the form; otherwise the chain
                // stops and the picker does not reopen.
                if (obj.optString("status").equals("OK") && cart != null) edit(cart, new Runnable() {
                    @Override
                    public void run() {
                        productSelect(categoryName);
                    }
                });
            }
        });
    }

    /** The last line on screen whose product uxid (or code) is this one. */
    private Cart line(String by, String value) {
        Cart found = null;
        // "code" compares product codes, and any other value compares uxids, ignoring case: code
        // "abc1" matches a line with code "ABC1".
        for (Cart cart : mCartList) if ((by.equals("code") ? cart.getProductCode() : cart.getProductUxid()).equalsIgnoreCase(value)) found = cart;
        return found;
    }

    /** The camera scanner, again 1000 ms after each code (after its edit form when edit-after-scan is on). */
    void scan() {
        new BarcodeScanner(mContext).open(getClass().getSimpleName(), new BarcodeScanner.OnScan() {
            @Override
            public void onComplete(String value) {
                // Camera codes are added with camera=true, which keeps the scanner looping.
                cartAddBarcode(value, true);
            }
        });
    }

    /** Adds one of the product with this code: from the camera (camera) or an external scanner. */
    void cartAddBarcode(final String code, final boolean camera) {
        // Codes from the external scanner are toasted so the cashier sees what was read.
        if (!camera) Toast.makeText(mContext, code, Toast.LENGTH_LONG).show();
        RequestParams params = new RequestParams();
        params.put("product_code", code);
        call("cart_add_barcode", params, new OnAnswer() {
            @Override
            public void onAnswer(JSONObject obj) {
                // The error sound plays for NOT_FOUND. The ok sound needs both status OK and a
                // line with that code on screen, so a found product can play neither sound.
                if (obj.optString("error").equals("NOT_FOUND")) play("error.mp3");
                Cart cart = line("code", code);
                if (cart != null && obj.optString("status").equals("OK")) play("ok.mp3");
                // A camera scan reopens the scanner 1000 ms later; a keyboard scan does not reopen
                // anything.
                final Runnable again = camera ? new Runnable() {
                    @Override
                    public void run() {
                        new Handler(Looper.getMainLooper()).postDelayed(SellActivity.this::scan, 1000);
                    }
                } : null;
                // With edit-after-scan on and the line found, the form opens first and the rescan
                // waits until it has saved; otherwise the rescan, if any, starts at once.
                if (loginDetail.getEditAfterScan() && cart != null) {
                    edit(cart, again);
                } else if (again != null) again.run();
            }
        });
    }

    /** The line's edit form; after (may be null) runs once it has saved. */
    void edit(Cart cart, final Runnable after) {
        new SellCartEditForm(mContext).open(cart, new SellCartEditForm.OnEdit() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> carts) {
                // The form's answer replaces the sale directly, so it needs no new load request.
                updateView(transaction, carts);
                if (after != null) after.run();
            }
        });
    }

    /** A tapped line: edit it, or delete it after asking. */
    void option(final Cart cart) {
        // The sheet's items come from sika_sheet_cart; they are told apart by their menu ids in
        // the listener.
        new BottomSheet.Builder(this).title(cart.getProductName()).sheet(R.menu.sika_sheet_cart).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == R.id.edit) edit(cart, null);
                if (which == R.id.delete) {
                    new Confirm(mContext).open("YA", "TIDAK", "Hapus produk " + cart.getProductName() + " dari daftar belanja ?", new Confirm.OnConfirm() {
                        @Override
                        public void onYes() {
                            RequestParams params = new RequestParams();
                            params.put("cart_uxid", cart.getUxid());
                            // Deleted by the line's own uxid, so two lines of the same product
                            // stay apart.
                            call("cart_delete", params, null);
                        }

                        @Override
                        public void onNo() {
                        }
                    });
                }
            }
        }).show();
    }

    void draft() {
        new TransactionSellDraftForm(mContext).open(mTransaction, this::updateView);
    }

    /** Takes the cash, then shows the change (or the credit left) with the receipt to print; SELESAI closes the sale. */
    void pay() {
        new SellPaymentByCashForm(mContext).open(mTransaction, new SellPaymentByCashForm.OnUpdate() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                updateView(transaction, cartList);
                // For example, total 50000 and pay 30000 give credit 20000, shown as credit for
                // the customer. With pay 60000 the credit is -10000, so the change from the answer
                // is shown instead.
                double credit = transaction.getTotal() - transaction.getPaymentPay();
                String message = credit > 0 ? "Kredit " + transaction.getCustomerRealname() + " Rp " + StringFunc.toRupiah(credit)
                        : "Kembalian Rp " + StringFunc.toRupiah(transaction.getPaymentChange());
                // PRINT prints and leaves the sale open; only SELESAI sends transaction_close.
                new Confirm(mContext).open("PRINT", "SELESAI", message, new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        printReceipt();
                    }

                    @Override
                    public void onNo() {
                        call("transaction_close", new RequestParams(), null);
                    }
                });
            }
        });
    }

    /** Saves the transaction and its lines for the printer, then asks for it with a PRINT/RECEIPT message. */
    void printReceipt() {
        // With no value there is nothing to print, so no data is stored and no message is sent.
        if (mTransaction.getValue() <= 0) {
            Toast.makeText(mContext, "Belum ada daftar produk", Toast.LENGTH_SHORT).show();
            return;
        }
        // Stored under the fixed keys "transaction" and "cart_list" before the message is sent, so
        // the data is in place when the message is handled; each print overwrites the last.
        appPreferences.saveString("transaction", mTransaction.getString());
        JSONArray cartListArray = new JSONArray();
        for (Cart cart : mCartList) cartListArray.put(cart.toJSON());
        appPreferences.saveString("cart_list", cartListArray.toString());
        AppMessage message = new AppMessage();
        message.setType("PRINT");
        message.setName("RECEIPT");
        new AppMessageSender(mContext).send(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate has just loaded; later resumes reload, and end the screen once logged out.
        if (isReady) {
            // A missing login_detail reads as "false" and ends the screen.
            String loginDetailString = appPreferences.getString("login_detail", "false");
            if (loginDetailString.equals("false")) {
                finish();
                return;
            }
            // Rebuilt so a change to edit-after-scan made elsewhere applies to the next scan.
            loginDetail = new LoginDetail(loginDetailString);
            call("transaction_load", new RequestParams(), null);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-down events are collected and checked for shortcuts; every other action passes
        // straight through.
        if (event.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event);
        // Keystrokes of an external barcode scanner are collected until Enter; a second code within 1000 ms is dropped.
        barcodeScan += (char) event.getUnicodeChar();
        if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // trim drops the Enter character and any control characters. For example, keys a, b,
            // -, 1 and Enter give "AB1".
            String code = StringFunc.removeNonAlphanumeric(barcodeScan).trim().toUpperCase();
            // The buffer is cleared on every Enter, even when the code is then dropped.
            barcodeScan = "";
            // A code is dropped when the sale is closed, when it is empty, or when it comes inside
            // the 1000 ms window.
            if (isOpen() && !TextUtils.isEmpty(code) && !onScanBarcode) {
                onScanBarcode = true;
                cartAddBarcode(code, false);
                // Opens the window again 1000 ms after a code was sent, whatever the answer.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        onScanBarcode = false;
                    }
                }, 1000);
            }
        }
        // Hardware shortcuts: ALT_LEFT/MOVE_END close, ALT_RIGHT/PAGE_DOWN pay, PAGE_UP queue, SEARCH/CTRL_LEFT product,
        // INSERT/CTRL_RIGHT customer.
        switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_ALT_LEFT:
            case KeyEvent.KEYCODE_MOVE_END:
                transactionClose();
                break;
            case KeyEvent.KEYCODE_ALT_RIGHT:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                // Uses the same guard as the pay button; PAGE_UP's draft uses the same value
                // check.
                if (isOpen() && mTransaction.getValue() > 0) pay();
                break;
            case KeyEvent.KEYCODE_PAGE_UP:
                if (isOpen() && mTransaction.getValue() > 0) draft();
                break;
            case KeyEvent.KEYCODE_SEARCH:
            case KeyEvent.KEYCODE_CTRL_LEFT:
                if (isOpen()) productSelect("");
                break;
            case KeyEvent.KEYCODE_INSERT:
            case KeyEvent.KEYCODE_CTRL_RIGHT:
                if (isOpen()) customerSelect();
                break;
        }
        // Every key still goes on to the default dispatch, so focused views and dialogs get it
        // too.
        return super.dispatchKeyEvent(event);
    }

    /** Plays a bundled sound once; a missing asset only means no sound. */
    private void play(String asset) {
        // try-with-resources closes the descriptor once setDataSource has taken it; MediaPlayer
        // allows the descriptor to be closed after that call.
        try (AssetFileDescriptor afd = mContext.getAssets().openFd(asset)) {
            MediaPlayer mp = new MediaPlayer();
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // Each call makes its own player, and each player frees itself when playback ends.
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.prepare();
            mp.start();
        } catch (IOException | RuntimeException e) {
        }
    }
}
