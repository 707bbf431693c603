/*
 * Keeps one transaction of a server module on screen and changes it by posting actions to
 * owner_api_v2/<module>/<action>/. Server answers pass through post() and show(), while the forms
 * return a transaction and lines directly. Only the three-argument updateView replaces
 * mTransaction, the supplier name, the list and the totals, and it caches them under
 * transaction_<module>_open_temp, so the next start shows them before the load answers. The popup
 * buttons feed menu() with values from entries(). The status "OK" marks a closed transaction: its
 * lines cannot be edited, the pay button is hidden and closing needs no confirmation.
 */
package com.peldetor.id.owner.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.peldetor.id.owner.adapter.BuyCartAdapter;
import com.peldetor.id.owner.controller.BuyCartEditForm;
import com.peldetor.id.owner.controller.BuyDataPage;
import com.peldetor.id.owner.controller.BuyPaymentForm;
import com.peldetor.id.owner.controller.CategoryProductPickModal;
import com.peldetor.id.owner.controller.ProductForBuySelectModal;
import com.peldetor.id.owner.controller.SupplierSelectModal;
import com.peldetor.id.owner.controller.TransactionBuyDiscountForm;
import com.peldetor.id.owner.controller.TransactionBuyDraftForm;
import com.peldetor.id.owner.controller.TransactionBuyNoteForm;
import com.peldetor.id.owner.controller.TransactionBuyNumberForm;
import com.peldetor.id.owner.controller.TransactionBuyPrefixForm;
import com.peldetor.id.owner.controller.TransactionBuyShippingAddressForm;
import com.peldetor.id.owner.controller.TransactionBuyShippingCostForm;
import com.peldetor.id.owner.controller.TransactionBuyTaxForm;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Category;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mybottomsheet.BottomSheet;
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

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The purchase screen (drawer "transaction_buy"), built like RsellActivity: the worker's open purchase on the "buy"
 * module. Products come from the picker, a category or the camera scanner, and each one picked opens its line's edit
 * form (amount, purchase price, discount); the edit menu's forms set number, note, prefix, discount, tax and shipping;
 * a purchase waits in the draft queue or is paid, which closes it (stock arrives, cash leaves the cashbox).
 * RbuyActivity is this screen on the "rbuy" module. Every answer holding "transaction" and "cart_list" replaces the
 * screen; the supplier's name is read from those answers, as the Transaction model does not carry it.
 */
public class BuyActivity extends AppCompatActivity {
    /**
     * mModule is part of every URL and of the cache key; the public constructor uses "buy", and
     * the package-private one takes another module and title.
     */
    final String mModule, mTitle;
    AppPreferences appPreferences;
    Context mContext;
    /**
     * Starts as an empty Transaction, so the listeners have an object to check before the first
     * answer arrives.
     */
    Transaction mTransaction = new Transaction();
    /**
     * The supplier name on screen, taken from transaction_supplier_realname in answers and in the
     * cache; it is empty when there is none.
     */
    String mSupplier = "";
    /** Set once the first load has answered; until then onResume does not reload and the spinner stays hidden. */
    boolean isReady = false;
    ProgressView progressView;
    TextView txtTransactionStaf, txtTransactionNumber, txtTransactionDate, txtTransactionSupplierRealname, txtTransactionTotal;
    ListView listView;
    BuyCartAdapter buyCartAdapter;
    Button buttonClose, buttonPay;

    /**
     * An extra step run after a successful answer has been shown; passing null means there is
     * none.
     */
    interface OnAnswer {
        void onAnswer(JSONObject answer);
    }

    public BuyActivity() {
        this("buy", "Pembelian");
    }

    BuyActivity(String module, String title) {
        mModule = module;
        mTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sika_act_rsell_activity);
        mContext = this;
        appPreferences = new AppPreferences(mContext);
        setTitle(mTitle);
        // On Android 15 and later, the content is padded by the system bar insets at top and
        // bottom so the layout sits between the bars.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
                v.setPadding(v.getPaddingLeft(), insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, v.getPaddingRight(),
                        insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom);
                return insets;
            });
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        progressView = findViewById(R.id.progressView);
        txtTransactionStaf = findViewById(R.id.txtTransactionStaf);
        txtTransactionNumber = findViewById(R.id.txtTransactionNumber);
        txtTransactionDate = findViewById(R.id.txtTransactionDate);
        // The layout's customer field is used to show the supplier.
        txtTransactionSupplierRealname = findViewById(R.id.txtTransactionCustomerRealname);
        txtTransactionTotal = findViewById(R.id.txtTransactionTotal);
        // These five buttons open popups; the share button is hidden because no entry serves it.
        for (int button : new int[]{R.id.buttonReference, R.id.buttonCart, R.id.buttonEdit, R.id.buttonReport, R.id.buttonSave}) popup(button);
        findViewById(R.id.buttonShare).setVisibility(View.GONE);
        listView = findViewById(R.id.listView);
        buyCartAdapter = new BuyCartAdapter(mContext, R.layout.sika_a_cart_adapter, new LinkedList<Cart>());
        listView.setAdapter(buyCartAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int p, long i) {
                Cart cart = buyCartAdapter.getItem(p);
                // Closed transactions and the discount, tax and shipping rows are not edited.
                if (!mTransaction.getStatus().equals("OK") && !List.of("DSC", "TAX", "SHIPPING").contains(cart.getProductType())) option(cart);
            }
        });
        buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(v -> transactionClose());
        buttonPay = findViewById(R.id.buttonPay);
        buttonPay.setOnClickListener(v -> {
            // Paying needs a positive value and an open transaction, and the form's result returns
            // through updateView.
            if (mTransaction.getValue() > 0 && !mTransaction.getStatus().equals("OK"))
                new BuyPaymentForm(mContext, mModule).open(mTransaction, this::updateView);
        });
        // The button stays hidden until updateView finds an open transaction with a total above
        // zero.
        buttonPay.setVisibility(View.GONE);
        // Without the isReady check in onResume, the resume that follows onCreate would post
        // transaction_load a second time.
        transactionOpen();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from another screen reloads the transaction, picking up changes made there.
        if (isReady) transactionOpen();
    }

    /** The button opens a popup of entries(button); the chosen entry's value goes to menu(). */
    private void popup(final int button) {
        // Each button's popup is created once but refilled on every click, so its entries follow
        // the transaction's status at that moment.
        final MyPopup myPopup = new MyPopup(mContext);
        myPopup.setOnActionItemClickListener((source, pos, actionId) -> menu(source.getMyPopupItem(pos).getValue()));
        findViewById(button).setOnClickListener(v -> {
            myPopup.clear();
            String[] entries = entries(button);
            // Entries are read in pairs, the value at the even index and the title after it:
            // {"draft", "Simpan ke Antrian"} gives one item whose value is draft.
            for (int i = 0; i < entries.length; i += 2) myPopup.addMyPopupItem(new MyPopupItem(1, entries[i], entries[i + 1]));
            // An empty list, as the reference, cart and edit buttons get for a closed transaction,
            // shows no popup.
            if (entries.length > 0) myPopup.show(v);
        });
    }

    /** Value, title pairs of a button's popup; a closed transaction offers only the lists and closing. */
    private String[] entries(int button) {
        boolean closed = mTransaction.getStatus().equals("OK");
        if (button == R.id.buttonReport) return new String[]{"draft_list", "Data Antrian", "transaction_list", "Data Transaksi"};
        if (button == R.id.buttonSave) return closed ? new String[]{"close", "Tutup Transaksi"} : new String[]{"draft", "Simpan ke Antrian"};
        // Below this point only open transactions remain, and any button not matched here gets
        // edits().
        if (closed) return new String[0];
        if (button == R.id.buttonReference) return references();
        if (button == R.id.buttonCart)
            return new String[]{"cart_add_product", "Pilih Produk", "cart_add_category", "Pilih Kategori", "cart_add_barcode", "Scan Camera Barcode"};
        return edits();
    }

    /**
     * Being package-private rather than private, this can be overridden by a subclass in this
     * package; here it offers the supplier choices.
     */
    String[] references() {
        return new String[]{"supplier_select", "Pilih Supplier", "supplier_clear", "Hapus Supplier"};
    }

    /**
     * Also package-private and overridable; each pair opens one of the transaction forms in
     * menu().
     */
    String[] edits() {
        return new String[]{"edit_number", "Edit Nomor Transaksi", "edit_note", "Edit Catatan Transaksi", "edit_prefix", "Edit Prefix Nomor Transaksi",
                "edit_discount", "Diskon Transaksi", "edit_tax", "Pajak Transaksi", "edit_shipping_address", "Alamat Pengiriman",
                "edit_shipping_cost", "Biaya Pengiriman"};
    }

    /**
     * An unknown value does nothing. The supplier, barcode, list and delete actions go through
     * post(), whose answer replaces the screen, while the edit forms return through
     * updateView(transaction, cartList).
     */
    void menu(String value) {
        switch (value) {
            case "supplier_select":
                new SupplierSelectModal(mContext).open(supplier -> post("supplier_set", new RequestParams("supplier_uxid", supplier.getUxid()), null));
                break;
            case "supplier_clear":
                post("supplier_clear", new RequestParams(), null);
                break;
            case "cart_add_product":
                pickProduct("");
                break;
            case "cart_add_category":
                new CategoryProductPickModal(mContext).select(new CategoryProductPickModal.OnSelect() {
                    @Override
                    public void onClick(Category category) {
                        pickProduct(category.getName());
                    }

                    @Override
                    public void onAll() {
                        pickProduct("");
                    }

                    @Override
                    public void onClose() {
                    }
                });
                break;
            case "cart_add_barcode":
                // Without camera permission only the request is made, and the entry must be picked
                // again after it is granted.
                if (!PermissionUtils.isPermissionCamera(mContext)) {
                    PermissionUtils.openPermissionCamera(mContext);
                    return;
                }
                // The scanned code is posted as product_code, and the answer's lines replace the
                // list.
                new BarcodeScanner(mContext).open("BuyActivity", code -> post("cart_add_barcode", new RequestParams("product_code", code), null));
                break;
            case "draft_list":
                // Picking a draft or an earlier transaction posts transaction_open, which shows it
                // in place of the current one.
                new BuyDataPage(mContext, mModule + "/draft_list/", "Data Antrian").open(t -> post("transaction_open", new RequestParams("transaction_uxid", t.getUxid()), null));
                break;
            case "transaction_list":
                new BuyDataPage(mContext, mModule + "/transaction_list/", "Data Transaksi").open(t -> post("transaction_open", new RequestParams("transaction_uxid", t.getUxid()), null));
                break;
            case "draft":
                // Saving a draft needs a transaction value above zero.
                if (mTransaction.getValue() > 0) draft();
                else Toast.makeText(mContext, "Belum ada daftar produk", Toast.LENGTH_SHORT).show();
                break;
            case "close":
                transactionClose();
                break;
            case "edit_number":
                new TransactionBuyNumberForm(mContext).edit(mTransaction, this::updateView);
                break;
            case "edit_note":
                new TransactionBuyNoteForm(mContext).edit(mTransaction, this::updateView);
                break;
            case "edit_prefix":
                new TransactionBuyPrefixForm(mContext).edit(mTransaction, this::updateView);
                break;
            case "edit_discount":
                new TransactionBuyDiscountForm(mContext).open(mTransaction, this::updateView);
                break;
            case "edit_tax":
                new TransactionBuyTaxForm(mContext).open(mTransaction, this::updateView);
                break;
            case "edit_shipping_address":
                new TransactionBuyShippingAddressForm(mContext).edit(mTransaction, this::updateView);
                break;
            case "edit_shipping_cost":
                new TransactionBuyShippingCostForm(mContext).edit(mTransaction, this::updateView);
                break;
        }
    }

    void draft() {
        new TransactionBuyDraftForm(mContext).open(mTransaction, this::updateView);
    }

    /** Adds one of the picked product, opens its line's edit form, and then the picker again for the next product. */
    private void pickProduct(final String categoryName) {
        new ProductForBuySelectModal(mContext, mModule).open(categoryName, product -> post("cart_add_product", new RequestParams("product_uxid", product.getUxid()), answer -> {
            // The search works because post() has already shown the answer, filling the adapter
            // before onAnswer runs; only an "OK" status starts it, and the first line with the
            // product's uxid is the one edited.
            if (answer.optString("status").equals("OK")) for (Cart cart : buyCartAdapter.cartList)
                if (cart.getProductUxid().equals(product.getUxid())) {
                    new BuyCartEditForm(mContext, mModule).open(cart, (transaction, cartList) -> {
                        updateView(transaction, cartList);
                        // Saving the line reopens the picker with the same category, so the
                        // products can be added one after another.
                        pickProduct(categoryName);
                    });
                    break;
                }
        }));
    }

    /** Edit or delete (after confirming) a line. */
    private void option(final Cart cart) {
        // The sheet comes from sika_sheet_cart, and its edit and delete item ids pick the action.
        new BottomSheet.Builder(this).title(cart.getProductName()).sheet(R.menu.sika_sheet_cart).listener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == R.id.edit) new BuyCartEditForm(mContext, mModule).open(cart, BuyActivity.this::updateView);
                if (which == R.id.delete) new Confirm(mContext).open("YA", "TIDAK", "Hapus produk " + cart.getProductName() + " dari daftar ?", new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        // Deleting is posted by the line's uxid, and the answer replaces the list
                        // and the totals.
                        post("cart_delete", new RequestParams("cart_uxid", cart.getUxid()), null);
                    }

                    @Override
                    public void onNo() {
                    }
                });
            }
        }).show();
    }

    /** Shows the cached state at once, then the server's transaction on screen. */
    public void transactionOpen() {
        // A missing or corrupt cache fails to parse and is ignored, and show() also ignores a
        // cached object lacking transaction or cart_list.
        try {
            show(new JSONObject(appPreferences.getString("transaction_" + mModule + "_open_temp", "")));
        } catch (JSONException ex) {
        }
        // The load has no parameters, and its answer replaces whatever the cache showed.
        post("transaction_load", new RequestParams(), null);
    }

    /** A closed transaction leaves at once; an open one is cancelled (with lines) or refreshed (empty) after confirming. */
    public void transactionClose() {
        if (mTransaction.getStatus().equals("OK")) {
            post("transaction_close", new RequestParams(), null);
            return;
        }
        // The prompt matches the button text set in updateView: a total above zero cancels the
        // transaction, while an empty one is refreshed.
        new Confirm(mContext).open("YA", "TIDAK", mTransaction.getTotal() > 0 ? "Batalkan Transaksi ?" : "Refresh Transaksi ?", new Confirm.OnConfirm() {
            @Override
            public void onYes() {
                post("transaction_close", new RequestParams(), null);
            }

            @Override
            public void onNo() {
            }
        });
    }

    /** Posts an action of the module; its message is toasted, its transaction and lines shown, then onAnswer runs. */
    void post(String action, RequestParams params, final OnAnswer onAnswer) {
        // The URL is protocolHost, the host, then the module and the action; the session cookies
        // come from the persistent store.
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        client.post(appPreferences.getString("protocolHost", "https://") + "shop.example/owner_api_v2/" + mModule + "/" + action + "/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The spinner is shown only after a first answer, so the first load shows none.
                if (isReady) progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // isReady is set on failure as well, so a failed first load still lets onResume
                // reload later.
                isReady = true;
                progressView.setVisibility(View.GONE);
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    // The message is toasted before the view changes; a body that is not JSON is
                    // dropped without any toast.
                    if (!TextUtils.isEmpty(obj.optString("message"))) Toast.makeText(mContext, obj.getString("message"), Toast.LENGTH_LONG).show();
                    show(obj);
                    if (onAnswer != null) onAnswer.onAnswer(obj);
                } catch (JSONException ex) {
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

    /** Shows an answer's transaction (with its supplier) and cart_list; an answer without them changes nothing. */
    private void show(JSONObject obj) {
        try {
            // getJSONObject and getJSONArray throw when either key is missing, which skips the
            // update entirely.
            JSONObject transaction = obj.getJSONObject("transaction");
            JSONArray cartArray = obj.getJSONArray("cart_list");
            LinkedList<Cart> cartList = new LinkedList<>();
            for (int i = 0; i < cartArray.length(); i++) cartList.add(new Cart(cartArray.getString(i)));
            // The supplier name is read from the raw transaction JSON, separately from the model.
            updateView(new Transaction(transaction.toString()), cartList, transaction.optString("transaction_supplier_realname"));
        } catch (JSONException e) {
        }
    }

    /** From a form: the supplier stays while the same transaction is shown. */
    void updateView(Transaction transaction, LinkedList<Cart> cartList) {
        // Example: after editing the note of transaction A, the form returns A with the same uxid
        // and the supplier name stays; a form returning another transaction clears the name until
        // the next server answer.
        updateView(transaction, cartList, transaction.getUxid().equals(mTransaction.getUxid()) ? mSupplier : "");
    }

    /** The only place that replaces the transaction on screen; it is also cached for the next start. */
    private void updateView(Transaction transaction, LinkedList<Cart> cartList, String supplier) {
        mTransaction = transaction;
        mSupplier = supplier;
        // The list is replaced rather than merged, so the answer's cart_list is the whole set of
        // lines.
        buyCartAdapter.clear();
        buyCartAdapter.addAll(cartList);
        txtTransactionStaf.setText(mTransaction.getWorkerRealname());
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionSupplierRealname.setText(mSupplier);
        txtTransactionTotal.setText(StringFunc.toRupiah(mTransaction.getTotal()));
        try {
            JSONArray cartArray = new JSONArray();
            for (Cart cart : cartList) cartArray.put(cart.toJSON());
            // The supplier name is written back into the cached transaction JSON, so show() finds
            // it on the next transactionOpen.
            appPreferences.saveString("transaction_" + mModule + "_open_temp", new JSONObject()
                    .put("transaction", mTransaction.toJSON().put("transaction_supplier_realname", mSupplier)).put("cart_list", cartArray).toString());
        } catch (JSONException ex) {
        }
        boolean closed = mTransaction.getStatus().equals("OK");
        // The labels follow the same cases as transactionClose: TUTUP when closed, BATAL with a
        // total, REFRESH when empty.
        buttonClose.setText(closed ? "TUTUP" : mTransaction.getTotal() > 0 ? "BATAL" : "REFRESH");
        buttonPay.setVisibility(!closed && mTransaction.getTotal() > 0 ? View.VISIBLE : View.GONE);
        // Scrolls to the end of the list after each update.
        listView.smoothScrollToPosition(buyCartAdapter.getCount());
    }
}
