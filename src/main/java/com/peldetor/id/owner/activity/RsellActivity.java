/*
 * Runs the sales-return screen, where the transaction itself lives on the server and the phone
 * keeps a copy. Each action (open, load, close, add product or barcode, delete a line, set or
 * clear a customer, link a past sale) posts to an rsell endpoint. Each success handler parses a
 * "transaction" object and a "cart_list" array from the reply and passes them to updateView, which
 * replaces mTransaction and mCartList, redraws the screen and caches both in preferences. onCreate
 * wires the toolbar buttons to popup menus and then calls transactionOpen(), which shows the
 * cached copy before loading from the server. A status of "OK" marks a finished transaction and
 * switches most editing off.
 */
package com.peldetor.id.owner.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.peldetor.id.owner.Config;
import com.peldetor.id.owner.PermissionUtils;
import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.RsellCartAdapter;
import com.peldetor.id.owner.controller.CategoryProductPickModal;
import com.peldetor.id.owner.controller.CustomerSelectModal;
import com.peldetor.id.owner.controller.ProductForRsellSelectModal;
import com.peldetor.id.owner.controller.RsellCartEditForm;
import com.peldetor.id.owner.controller.RsellDataDraftPage;
import com.peldetor.id.owner.controller.RsellDataOkPage;
import com.peldetor.id.owner.controller.RsellPaymentByCashForm;
import com.peldetor.id.owner.controller.RsellPaymentChangeForm;
import com.peldetor.id.owner.controller.SellDataForReturnPage;
import com.peldetor.id.owner.controller.TransactionRsellDraftForm;
import com.peldetor.id.owner.controller.TransactionRsellNoteForm;
import com.peldetor.id.owner.controller.TransactionRsellNumberForm;
import com.peldetor.id.owner.controller.TransactionRsellPrefixForm;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Category;
import com.peldetor.id.owner.model.Customer;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.model.Product;
import com.peldetor.id.owner.model.Topup;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mybottomsheet.BottomSheet;
import com.gentatekno.mybroadcast.AppMessage;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.ImageButton;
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

public class RsellActivity extends AppCompatActivity {
    AppPreferences appPreferences;
    LoginDetail loginDetail;
    Context mContext;
    /**
     * Starts as an empty Transaction so onCreate can fill the header fields before any reply
     * arrives; after that only updateView replaces it, and every status, total and value check in
     * the screen reads this field.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Replaced as a whole by updateView, never edited in place; printReceipt serializes it, so it
     * must stay in step with mTransaction.
     */
    LinkedList<Cart> mCartList = new LinkedList<>();
    /**
     * False until the first server load answers, whether it succeeds or fails. Until then onStart
     * of the two open requests shows no spinner and onResume skips its reload, so the first resume
     * does not repeat the load onCreate already started.
     */
    boolean isReady = false;
    /**
     * Set true in onStart and false in onStop, so it tells whether the screen is currently
     * visible.
     */
    boolean isRunning = false;
    ProgressView progressView;
    TextView txtTransactionStaf;
    TextView txtTransactionNumber;
    TextView txtTransactionDate;
    TextView txtTransactionCustomerRealname;
    TextView txtTransactionTotal;
    ListView listView;
    RsellCartAdapter rsellCartAdapter;
    Button buttonClose;
    Button buttonPay;
    /**
     * Collects the characters typed by an external keyboard-style barcode scanner;
     * dispatchKeyEvent adds one character per key-down and clears the buffer on Enter.
     */
    String barcodeScan = "";
    /**
     * One-second lockout after a hardware scan is sent, so a second Enter inside that second
     * cannot start a duplicate request for the same code.
     */
    boolean onScanBarcode = false;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the default branch exists, so every item goes to the framework; back navigation is
     * handled by the toolbar navigation listener set in onCreate.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returns true without inflating anything, so the action bar has no options menu; all actions
     * sit on the layout's image buttons.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sika_act_rsell_activity);
        mContext = this;
        appPreferences = new AppPreferences(mContext);
        // Empty string is the fallback here, while updateView and onResume use "false" as the
        // marker for a signed-out user.
        String loginDetailString = appPreferences.getString("login_detail", "");
        loginDetail = new LoginDetail(loginDetailString);
        setTitle("Retur Penjualan");
        // From API 35 (VANILLA_ICE_CREAM) on, the root content view pads itself by the system bar
        // insets. This keeps the toolbar and the bottom buttons from being drawn under the status
        // and navigation bars; the insets are returned unconsumed so child views still see them.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            final View scrollView = findViewById(android.R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(scrollView, (v, insets) -> {
                int topInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
                int bottomInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom;
                v.setPadding(v.getPaddingLeft(), topInsets, v.getPaddingRight(), bottomInsets);
                return insets;
            });
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        // setSupportActionBar must run before getSupportActionBar, otherwise the two calls below
        // would get null.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The up arrow just finishes the activity; the open transaction stays on the server and in
        // the cached copy, so it comes back on the next visit.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        progressView = findViewById(R.id.progressView);
        txtTransactionStaf = findViewById(R.id.txtTransactionStaf);
        // These values come from the blank Transaction created with the field, so the header shows
        // empty or default text until updateView installs the first real one.
        txtTransactionStaf.setText(mTransaction.getWorkerRealname());
        txtTransactionNumber = findViewById(R.id.txtTransactionNumber);
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate = findViewById(R.id.txtTransactionDate);
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionCustomerRealname = findViewById(R.id.txtTransactionCustomerRealname);
        txtTransactionCustomerRealname.setText(mTransaction.getCustomerRealname());
        txtTransactionTotal = findViewById(R.id.txtTransactionTotal);
        txtTransactionTotal.setText(StringFunc.toRupiah(mTransaction.getTotal()));

        // Handles the reference menu: linking a past sale, choosing a customer or clearing the
        // customer. Each choice leads to a server call whose reply is shown through updateView.
        MyPopup myPopupReference = new MyPopup(mContext);
        myPopupReference.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                if (value.equals("transaction_select")) {
                    // SellDataForReturnPage lists past sales; the chosen one goes to returnSet,
                    // which asks the server to base this return on that sale.
                    new SellDataForReturnPage(mContext).open(new SellDataForReturnPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            returnSet(transaction);
                        }
                    });
                }
                if (value.equals("customer_select")) {
                    new CustomerSelectModal(mContext).open(new CustomerSelectModal.OnSelect() {
                        @Override
                        public void onClick(Customer customer) {
                            customerSet(customer);
                        }

                        // Cancelling the customer picker does nothing, so the current customer
                        // stays.
                        @Override
                        public void onCancel() {

                        }
                    });
                }
                if (value.equals("customer_clear")) {
                    customerClear();
                }
            }
        });
        ImageButton buttonReference = findViewById(R.id.buttonReference);
        buttonReference.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup object is reused, so it is cleared before items are added; otherwise
                // each tap would append another copy of the three items.
                myPopupReference.clear();
                // For a finished ("OK") transaction no items are added and show is never called,
                // so the button does nothing at all.
                if (!mTransaction.getStatus().equals("OK")) {
                    MyPopupItem myPopupItemTransactionSelect = new MyPopupItem(1, "transaction_select", "Pilih Transaksi");
                    myPopupReference.addMyPopupItem(myPopupItemTransactionSelect);
                    MyPopupItem myPopupItemCustomerSelect = new MyPopupItem(1, "customer_select", "Pilih Customer");
                    myPopupReference.addMyPopupItem(myPopupItemCustomerSelect);
                    MyPopupItem myPopupItemCustomerClear = new MyPopupItem(1, "customer_clear", "Hapus Customer");
                    myPopupReference.addMyPopupItem(myPopupItemCustomerClear);
                    myPopupReference.show(v);
                }
            }
        });
        // Handles the three ways to add a product line: full product list, list filtered by
        // category, or the camera scanner.
        MyPopup myPopupCart = new MyPopup(mContext);
        myPopupCart.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                if (value.equals("cart_add_product")) {
                    new ProductForRsellSelectModal(mContext).open(new ProductForRsellSelectModal.OnSelect() {
                        @Override
                        public void onClick(Product product) {
                            // An empty category name tells cartAddProduct to reopen the unfiltered
                            // product list after the line has been edited.
                            cartAddProduct(product, "");
                        }
                    });
                }
                if (value.equals("cart_add_category")) {
                    // Picking a category opens the product list filtered by that category's name
                    // and passes the same name on, so the list that reopens after editing is
                    // filtered the same way.
                    new CategoryProductPickModal(mContext).select(new CategoryProductPickModal.OnSelect() {
                        @Override
                        public void onClick(Category category) {
                            new ProductForRsellSelectModal(mContext).open(category.getName(), new ProductForRsellSelectModal.OnSelect() {
                                @Override
                                public void onClick(Product product) {
                                    cartAddProduct(product, category.getName());
                                }
                            });
                        }

                        // The "all" choice works like the plain product option and passes an empty
                        // category.
                        @Override
                        public void onAll() {
                            new ProductForRsellSelectModal(mContext).open(new ProductForRsellSelectModal.OnSelect() {
                                @Override
                                public void onClick(Product product) {
                                    cartAddProduct(product, "");
                                }
                            });
                        }

                        @Override
                        public void onClose() {

                        }
                    });
                }
                if (value.equals("cart_add_barcode")) {
                    // Without camera permission it only requests the permission and stops; the
                    // user has to tap the menu item again after granting it.
                    if (!PermissionUtils.isPermissionCamera(mContext)) {
                        PermissionUtils.openPermissionCamera(mContext);
                        return;
                    }
                    // The camera scanner gets "RsellActivity" as its tag. The scanned text goes to
                    // cartAddBarcode, which can reopen the scanner itself and so keep scanning one
                    // code after another.
                    new BarcodeScanner(mContext).open("RsellActivity", new BarcodeScanner.OnScan() {
                        @Override
                        public void onComplete(String value) {
                            cartAddBarcode(value);
                        }
                    });
                }
            }
        });
        ImageButton buttonCart = findViewById(R.id.buttonCart);
        buttonCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myPopupCart.clear();
                if (!mTransaction.getStatus().equals("OK")) {
                    MyPopupItem myPopupItemProduct = new MyPopupItem(1, "cart_add_product", "Pilih Produk");
                    myPopupCart.addMyPopupItem(myPopupItemProduct);
                    MyPopupItem myPopupItemCategory = new MyPopupItem(1, "cart_add_category", "Pilih Kategori");
                    myPopupCart.addMyPopupItem(myPopupItemCategory);
                    MyPopupItem myPopupItemSharedTransaction = new MyPopupItem(1, "cart_add_barcode", "Scan Camera Barcode");
                    myPopupCart.addMyPopupItem(myPopupItemSharedTransaction);
                    myPopupCart.show(v);
                }
            }
        });
        // Edit actions are offered whatever the status. Each form edits mTransaction on the server
        // and hands back the new transaction and cart list for updateView.
        MyPopup myPopupEdit = new MyPopup(mContext);
        myPopupEdit.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                if (value.equals("edit_number")) {
                    new TransactionRsellNumberForm(mContext).edit(mTransaction, new TransactionRsellNumberForm.OnNumber() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                            updateView(transaction, cartList);
                        }
                    });
                }
                if (value.equals("edit_note")) {
                    new TransactionRsellNoteForm(mContext).edit(mTransaction, new TransactionRsellNoteForm.OnNote() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                            updateView(transaction, cartList);
                        }
                    });
                }
                if (value.equals("edit_prefix")) {
                    new TransactionRsellPrefixForm(mContext).edit(mTransaction, new TransactionRsellPrefixForm.OnPrefix() {
                        @Override
                        public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                            updateView(transaction, cartList);
                        }
                    });
                }
            }
        });
        // Unlike the reference and cart buttons, this menu is shown even for finished
        // transactions.
        ImageButton buttonEdit = findViewById(R.id.buttonEdit);
        buttonEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myPopupEdit.clear();
                MyPopupItem myPopupItemTransactionNumber = new MyPopupItem(1, "edit_number", "Edit Nomor Transaksi");
                myPopupEdit.addMyPopupItem(myPopupItemTransactionNumber);
                MyPopupItem myPopupItemTransactionNote = new MyPopupItem(1, "edit_note", "Edit Catatan Transaksi");
                myPopupEdit.addMyPopupItem(myPopupItemTransactionNote);
                MyPopupItem myPopupItemTransactionPrefix = new MyPopupItem(1, "edit_prefix", "Edit Prefix Nomor Transaksi");
                myPopupEdit.addMyPopupItem(myPopupItemTransactionPrefix);
                myPopupEdit.show(v);
            }
        });
        // Handles the share menu, which only offers receipt printing.
        MyPopup myPopupShare = new MyPopup(mContext);
        myPopupShare.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                // The value check comes first, so with getValue() at zero or below any item only
                // shows the "Belum ada daftar retur" toast.
                if (mTransaction.getValue() > 0) {
                    if (value.equals("print_receipt")) {
                        printReceipt();
                    }
                } else {
                    Toast.makeText(mContext, "Belum ada daftar retur", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ImageButton buttonShare = findViewById(R.id.buttonShare);
        buttonShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myPopupShare.clear();
                MyPopupItem myPopupItemPrintReceipt = new MyPopupItem(1, "print_receipt", "Print Struk");
                myPopupShare.addMyPopupItem(myPopupItemPrintReceipt);
                myPopupShare.show(v);
            }
        });
        // Handles the report menu. Both pages return a transaction, and only its uxid is used to
        // reload it from the server through transactionOpen(String).
        MyPopup myPopupReport = new MyPopup(mContext);
        myPopupReport.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, final int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                if (value.equals("sell_transaction_draft")) {
                    new RsellDataDraftPage(mContext).open(new RsellDataDraftPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            transactionOpen(transaction.getUxid());
                        }
                    });
                }
                if (value.equals("sell_transaction_ok")) {
                    new RsellDataOkPage(mContext).open(new RsellDataOkPage.OnSelect() {
                        @Override
                        public void onClick(Transaction transaction) {
                            transactionOpen(transaction.getUxid());
                        }
                    });
                }
            }
        });
        ImageButton buttonReport = findViewById(R.id.buttonReport);
        buttonReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myPopupReport.clear();
                MyPopupItem myPopupItemTransactionDraft = new MyPopupItem(1, "sell_transaction_draft", "Data Antrian");
                myPopupReport.addMyPopupItem(myPopupItemTransactionDraft);
                MyPopupItem myPopupItemTransactionOk = new MyPopupItem(1, "sell_transaction_ok", "Data Transaksi");
                myPopupReport.addMyPopupItem(myPopupItemTransactionOk);
                myPopupReport.show(v);
            }
        });
        // Handles the save menu for a transaction that is not yet "OK". The draft form stores it
        // in the queue, and its reply goes through updateView like every other change.
        MyPopup myPopupSave = new MyPopup(mContext);
        myPopupSave.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, final int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                // Saving or closing is refused with a toast while getValue() is zero or less.
                if (mTransaction.getValue() > 0) {
                    if (value.equals("draft")) {
                        new TransactionRsellDraftForm(mContext).open(mTransaction, new TransactionRsellDraftForm.OnDraft() {
                            @Override
                            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                updateView(transaction, cartList);
                            }
                        });
                    }
                    if (value.equals("close")) {
                        transactionClose();
                    }
                } else {
                    Toast.makeText(mContext, "Belum ada daftar retur", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Handles the one-item menu shown for a finished transaction, which only closes it.
        MyPopup myPopupClose = new MyPopup(mContext);
        myPopupClose.setOnActionItemClickListener(new MyPopup.OnActionItemClickListener() {
            @Override
            public void onItemClick(MyPopup source, final int pos, int actionId) {
                MyPopupItem myPopupItem = source.getMyPopupItem(pos);
                String value = myPopupItem.getValue();
                if (value.equals("close")) {
                    transactionClose();
                }
            }
        });
        ImageButton buttonSave = findViewById(R.id.buttonSave);
        // The status decides which popup appears: "OK" gets the close menu, any other status gets
        // the save-to-queue menu.
        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mTransaction.getStatus().equals("OK")) {
                    myPopupClose.clear();
                    MyPopupItem myPopupItemClose = new MyPopupItem(1, "close", "Tutup Transaksi");
                    myPopupClose.addMyPopupItem(myPopupItemClose);
                    myPopupClose.show(v);
                } else {
                    myPopupSave.clear();
                    MyPopupItem myPopupItemDraft = new MyPopupItem(1, "draft", "Simpan ke Antrian");
                    myPopupSave.addMyPopupItem(myPopupItemDraft);
                    myPopupSave.show(v);
                }
            }
        });
        listView = findViewById(R.id.listView);
        // The adapter starts with an empty list and updateView fills it; the adapter's list and
        // mCartList are separate objects that updateView keeps matching.
        rsellCartAdapter = new RsellCartAdapter(mContext, R.layout.sika_a_cart_adapter, new LinkedList<Cart>());
        listView.setAdapter(rsellCartAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int p, long i) {
                Cart cart = rsellCartAdapter.getItem(p);
                // Taps on cart lines are ignored once the transaction is "OK", so finished returns
                // cannot be edited or deleted.
                if (!mTransaction.getStatus().equals("OK")) {
                    option(cart);
                }
            }
        });
        // Does the same as the close shortcuts. updateView sets the label to "TUTUP", "BATAL" or
        // "REFRESH" to match the confirmation transactionClose will show.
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
                // Payment needs both a positive getValue() and a status other than "OK"; otherwise
                // the tap does nothing.
                if (mTransaction.getValue() > 0) {
                    if (!mTransaction.getStatus().equals("OK")) {
                        paymentByCashSave();
                    }
                }
            }
        });
        // Hidden until updateView decides; it is shown only when the transaction is not "OK" and
        // its total is above zero.
        buttonPay.setVisibility(View.GONE);
        // Runs last so all views and the adapter exist before the cached copy or the server reply
        // reaches updateView.
        transactionOpen();
    }

    /**
     * Loads a given transaction, picked from the draft or finished lists, by posting its uxid to
     * transaction_open, and shows the reply through updateView.
     */
    public void transactionOpen(String transactionUxid) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("transaction_uxid", transactionUxid);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backend.example/owner_api_v2/rsell/transaction_open/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The spinner appears only once the first load has answered, so a pick made during
                // start-up does not show it.
                if (isReady) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Success and failure both set isReady, so one answered request is enough to turn
                // on the spinner and the onResume reload.
                isReady = true;
                progressView.setVisibility(View.GONE);
                // The body is decoded with the platform default charset, which is UTF-8 on
                // Android.
                String result = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(result);
                    // The inner catch covers a missing "transaction" or "cart_list" key or a bad
                    // cart entry; the outer catch covers a body that is not a JSON object. Either
                    // way updateView is skipped and the screen keeps its last state without any
                    // message.
                    try {
                        String transactionString = obj.getString("transaction");
                        Transaction newTransaction = new Transaction(transactionString);
                        String cartListString = obj.getString("cart_list");
                        JSONArray cartListArray = new JSONArray(cartListString);
                        final LinkedList<Cart> newCartList = new LinkedList<>();
                        // An empty array leaves newCartList empty, and updateView then clears the
                        // list on screen.
                        if (cartListArray.length() > 0) {
                            for (int i = 0; i < cartListArray.length(); i++) {
                                String value = cartListArray.getString(i);
                                final Cart cartItem = new Cart(value);
                                newCartList.add(cartItem);
                            }
                        }
                        updateView(newTransaction, newCartList);
                    } catch (JSONException e) {

                    }
                } catch (JSONException ex) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                isReady = true;
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Opens the current return in two steps. First the copy cached by updateView is drawn at once,
     * then the server's version replaces it. A successful load also refreshes the account details.
     */
    public void transactionOpen() {
        //load temporary
        String transactionOpenTemp = appPreferences.getString("transaction_rsell_open_temp", "");
        // The cache is empty on a first run and holds the last reply after that; invalid cached
        // JSON is skipped and the server load still runs.
        if (!TextUtils.isEmpty(transactionOpenTemp)) {
            try {
                JSONObject obj = new JSONObject(transactionOpenTemp);
                String transactionString = obj.getString("transaction");
                Transaction newTransaction = new Transaction(transactionString);
                String cartListString = obj.getString("cart_list");
                JSONArray cartListArray = new JSONArray(cartListString);
                final LinkedList<Cart> newCartList = new LinkedList<>();
                if (cartListArray.length() > 0) {
                    for (int i = 0; i < cartListArray.length(); i++) {
                        String value = cartListArray.getString(i);
                        final Cart cartItem = new Cart(value);
                        newCartList.add(cartItem);
                    }
                }
                updateView(newTransaction, newCartList);
            } catch (JSONException ex) {

            }
        }
        //get server
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        // The transaction_load request sends no parameters, only the persisted cookies, and the
        // server's reply decides which transaction is open.
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backend.example/owner_api_v2/rsell/transaction_load/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                if (isReady) {
                    progressView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                isReady = true;
                progressView.setVisibility(View.GONE);
                String result = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(result);
                    try {
                        String transactionString = obj.getString("transaction");
                        Transaction newTransaction = new Transaction(transactionString);
                        String cartListString = obj.getString("cart_list");
                        JSONArray cartListArray = new JSONArray(cartListString);
                        final LinkedList<Cart> newCartList = new LinkedList<>();
                        if (cartListArray.length() > 0) {
                            for (int i = 0; i < cartListArray.length(); i++) {
                                String value = cartListArray.getString(i);
                                final Cart cartItem = new Cart(value);
                                newCartList.add(cartItem);
                            }
                        }
                        updateView(newTransaction, newCartList);
                    } catch (JSONException e) {

                    }
                } catch (JSONException ex) {

                }
                // Called after the parsing blocks, so the account check runs on any successful
                // HTTP reply, even one that could not be parsed; a failed request skips it.
                loginAccountDetail();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                isReady = true;
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * The confirmation depends on the state. A finished ("OK") transaction closes without asking.
     * One with a positive total asks "Batalkan Transaksi ?", and an empty one asks "Refresh
     * Transaksi ?". Every "YA" leads to transactionCloseCall, and "TIDAK" does nothing.
     */
    public void transactionClose() {
        if (mTransaction.getStatus().equals("OK")) {
            transactionCloseCall();
        } else if (mTransaction.getTotal() > 0) {
            new Confirm(mContext).open("YA", "TIDAK", "Batalkan Transaksi ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    transactionCloseCall();
                }

                @Override
                public void onNo() {

                }
            });
        } else {
            new Confirm(mContext).open("YA", "TIDAK", "Refresh Transaksi ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    transactionCloseCall();
                }

                @Override
                public void onNo() {

                }
            });
        }
    }

    /**
     * Posts to transaction_close with no parameters and shows whatever transaction and cart list
     * the server sends back, so the screen moves on to the next open or empty return. The spinner
     * shows regardless of isReady.
     */
    public void transactionCloseCall() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backend.example/owner_api_v2/rsell/transaction_close/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String result = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(result);
                    try {
                        String transactionString = obj.getString("transaction");
                        Transaction newTransaction = new Transaction(transactionString);
                        String cartListString = obj.getString("cart_list");
                        JSONArray cartListArray = new JSONArray(cartListString);
                        final LinkedList<Cart> newCartList = new LinkedList<>();
                        if (cartListArray.length() > 0) {
                            for (int i = 0; i < cartListArray.length(); i++) {
                                String value = cartListArray.getString(i);
                                final Cart cartItem = new Cart(value);
                                newCartList.add(cartItem);
                            }
                        }
                        updateView(newTransaction, newCartList);
                    } catch (JSONException e) {

                    }
                } catch (JSONException ex) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Adds a product to the return by its uxid. If the reply holds a line for that product, the
     * line edit form opens. When that form returns, the product picker opens again, filtered the
     * same way, which makes a pick, edit, pick loop that ends when the user closes the picker.
     */
    public void cartAddProduct(final Product product, final String categoryName) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("product_uxid", product.getUxid());
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backend.example/owner_api_v2/rsell/cart_add_product/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String result = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(result);
                    try {
                        String transactionString = obj.getString("transaction");
                        Transaction newTransaction = new Transaction(transactionString);
                        String cartListString = obj.getString("cart_list");
                        JSONArray cartListArray = new JSONArray(cartListString);
                        final LinkedList<Cart> newCartList = new LinkedList<>();
                        // If several lines share the product uxid, the loop keeps the last one; if
                        // none match, no edit form opens and only updateView runs.
                        Cart newCart = null;
                        if (cartListArray.length() > 0) {
                            for (int i = 0; i < cartListArray.length(); i++) {
                                String value = cartListArray.getString(i);
                                final Cart cartItem = new Cart(value);
                                newCartList.add(cartItem);
                                if (cartItem.getProductUxid().equals(product.getUxid())) {
                                    newCart = cartItem;
                                }
                            }
                            if (newCart != null) {
                                // The form opens without blocking, so updateView below runs first
                                // and draws the server's reply while the form is still on screen;
                                // the form's own reply then replaces it.
                                new RsellCartEditForm(mContext).open(newCart, new RsellCartEditForm.OnEdit() {
                                    @Override
                                    public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                        // The outer class is named explicitly so the call reaches
                                        // the activity's updateView and not a member of the
                                        // anonymous handler.
                                        RsellActivity.this.updateView(transaction, cartList);
                                        if (!TextUtils.isEmpty(categoryName)) {
                                            new ProductForRsellSelectModal(mContext).open(categoryName, new ProductForRsellSelectModal.OnSelect() {
                                                @Override
                                                public void onClick(Product product) {
                                                    cartAddProduct(product, categoryName);
                                                }
                                            });
                                        } else {
                                            new ProductForRsellSelectModal(mContext).open(new ProductForRsellSelectModal.OnSelect() {
                                                public void onClick(Product product) {
                                                    cartAddProduct(product, "");
                                                }
                                            });
                                        }
                                    }
                                });
                            }
                        }
                        // This runs for any parsed reply, whether or not an edit form opened.
                        updateView(newTransaction, newCartList);
                    } catch (JSONException e) {

                    }
                    // Separate from the transaction block, so a server "message" is toasted even
                    // when the cart data is missing or cannot be parsed.
                    try {
                        String messageString = obj.getString("message");
                        Toast.makeText(mContext, messageString, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {

                    }
                } catch (JSONException ex) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Adds a product by a code from the camera scanner. The reply may carry a "message" to toast,
     * an "error" of "NOT_FOUND" that plays the error sound, and the new transaction and cart list.
     * Then the scanner reopens after a 1000 ms delay, either at once or after the edit form,
     * depending on the login setting editAfterScan.
     */
    public void cartAddBarcode(final String code) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("product_code", code);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backend.example/owner_api_v2/rsell/cart_add_barcode/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String result = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(result);
                    try {
                        String messageString = obj.getString("message");
                        Toast.makeText(mContext, messageString, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {

                    }
                    try {
                        // "error" is read on its own, so a NOT_FOUND reply still goes on to the
                        // transaction block and, if it carries cart data, still reopens the
                        // scanner.
                        String errorString = obj.getString("error");
                        if (errorString.equals("NOT_FOUND")) {
                            playError();
                        }
                    } catch (JSONException e) {

                    }
                    try {
                        String transactionString = obj.getString("transaction");
                        Transaction newTransaction = new Transaction(transactionString);
                        String cartListString = obj.getString("cart_list");
                        JSONArray cartListArray = new JSONArray(cartListString);
                        final LinkedList<Cart> newCartList = new LinkedList<>();
                        Cart newCart = null;
                        // Read from the loginDetail held in memory, so a change saved by
                        // loginAccountDetail applies from the next scan on.
                        boolean editAfterScan = loginDetail.getEditAfterScan();
                        if (cartListArray.length() > 0) {
                            for (int i = 0; i < cartListArray.length(); i++) {
                                String value = cartListArray.getString(i);
                                final Cart cartItem = new Cart(value);
                                newCartList.add(cartItem);
                                // The match is exact and case-sensitive against the raw scanned
                                // text. playOk runs once for each matching line, so two lines with
                                // the same code play the sound twice; the last match is the one
                                // edited.
                                if (cartItem.getProductCode().equals(code)) {
                                    playOk();
                                    newCart = cartItem;
                                }
                            }
                            // With editAfterScan on, the scanner reopens only from the edit form's
                            // callback. If no line matched, or the form never reports back,
                            // scanning stops there.
                            if (editAfterScan && newCart != null) {
                                new RsellCartEditForm(mContext).open(newCart, new RsellCartEditForm.OnEdit() {
                                    @Override
                                    public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                        updateView(transaction, cartList);
                                        // Waiting 1000 ms gives the form or toast time to close
                                        // before the camera scanner is opened again on the main
                                        // thread.
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                new BarcodeScanner(mContext).open("RsellActivity", new BarcodeScanner.OnScan() {
                                                    @Override
                                                    public void onComplete(String value) {
                                                        cartAddBarcode(value);
                                                    }
                                                });
                                            }
                                        }, 1000);
                                    }
                                });
                            }
                        }
                        updateView(newTransaction, newCartList);
                        // With editAfterScan off, the scanner reopens after each parsed reply,
                        // including a NOT_FOUND one, so the user keeps scanning until they back
                        // out. A reply without cart data ends up in the catch and ends the loop.
                        if (!editAfterScan) {
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    new BarcodeScanner(mContext).open("RsellActivity", new BarcodeScanner.OnScan() {
                                        @Override
                                        public void onComplete(String value) {
                                            cartAddBarcode(value);
                                        }
                                    });
                                }
                            }, 1000);
                        }
                    } catch (JSONException e) {

                    }
                } catch (JSONException ex) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Handles codes typed by a hardware scanner through dispatchKeyEvent, on the same
     * cart_add_barcode endpoint as the camera path. It first toasts the code it received. The
     * scanner is never reopened, because the next code arrives as more keystrokes; an edit form
     * still opens when editAfterScan is on and a line matches.
     */
    public void cartAddExtBarcode(final String code) {
        Toast.makeText(mContext, code, Toast.LENGTH_LONG).show();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("product_code", code);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backend.example/owner_api_v2/rsell/cart_add_barcode/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String result = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(result);
                    try {
                        String messageString = obj.getString("message");
                        Toast.makeText(mContext, messageString, Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {

                    }
                    try {
                        String errorString = obj.getString("error");
                        if (errorString.equals("NOT_FOUND")) {
                            playError();
                        }
                    } catch (JSONException e) {

                    }
                    try {
                        String transactionString = obj.getString("transaction");
                        Transaction newTransaction = new Transaction(transactionString);
                        String cartListString = obj.getString("cart_list");
                        JSONArray cartListArray = new JSONArray(cartListString);
                        final LinkedList<Cart> newCartList = new LinkedList<>();
                        Cart newCart = null;
                        boolean editAfterScan = loginDetail.getEditAfterScan();
                        if (cartListArray.length() > 0) {
                            for (int i = 0; i < cartListArray.length(); i++) {
                                String value = cartListArray.getString(i);
                                final Cart cartItem = new Cart(value);
                                newCartList.add(cartItem);
                                // The code arrives here already trimmed, filtered and upper-cased
                                // by dispatchKeyEvent, so it matches only if the cart line's
                                // product code is stored the same way.
                                if (cartItem.getProductCode().equals(code)) {
                                    playOk();
                                    newCart = cartItem;
                                }
                            }
                            if (editAfterScan && newCart != null) {
                                new RsellCartEditForm(mContext).open(newCart, new RsellCartEditForm.OnEdit() {
                                    @Override
                                    public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                        updateView(transaction, cartList);
                                    }
                                });
                            }
                        }
                        updateView(newTransaction, newCartList);
                    } catch (JSONException e) {

                    }
                } catch (JSONException ex) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes one return line by posting its cart uxid; only reached from the option sheet after
     * the user confirms.
     */
    public void cartDelete(final Cart cart) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("cart_uxid", cart.getUxid());
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backend.example/owner_api_v2/rsell/cart_delete/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String result = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(result);
                    try {
                        String transactionString = obj.getString("transaction");
                        Transaction newTransaction = new Transaction(transactionString);
                        String cartListString = obj.getString("cart_list");
                        JSONArray cartListArray = new JSONArray(cartListString);
                        final LinkedList<Cart> newCartList = new LinkedList<>();
                        if (cartListArray.length() > 0) {
                            for (int i = 0; i < cartListArray.length(); i++) {
                                String value = cartListArray.getString(i);
                                final Cart cartItem = new Cart(value);
                                newCartList.add(cartItem);
                            }
                        }
                        updateView(newTransaction, newCartList);
                    } catch (JSONException e) {

                    }
                } catch (JSONException ex) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Links a past sale to this return by posting the sale's uxid to transaction_return_set; the
     * reply replaces the transaction and cart list.
     */
    public void returnSet(Transaction transaction) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("transaction_uxid", transaction.getUxid());
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backend.example/owner_api_v2/rsell/transaction_return_set/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String result = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(result);
                    try {
                        String transactionString = obj.getString("transaction");
                        Transaction newTransaction = new Transaction(transactionString);
                        String cartListString = obj.getString("cart_list");
                        JSONArray cartListArray = new JSONArray(cartListString);
                        final LinkedList<Cart> newCartList = new LinkedList<>();
                        if (cartListArray.length() > 0) {
                            for (int i = 0; i < cartListArray.length(); i++) {
                                String value = cartListArray.getString(i);
                                final Cart cartItem = new Cart(value);
                                newCartList.add(cartItem);
                            }
                        }
                        updateView(newTransaction, newCartList);
                    } catch (JSONException e) {

                    }
                } catch (JSONException ex) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
                // Unlike the other requests, a failed link also shows a toast, so the user knows
                // the chosen sale was not applied.
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRetry(int retryNo) {
            }
        });
    }

    /**
     * Sets the return's customer on the server by uxid; the name shown in the header comes from
     * the returned transaction, not from the Customer object passed in.
     */
    public void customerSet(Customer customer) {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("customer_uxid", customer.getUxid());
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backend.example/owner_api_v2/rsell/customer_set/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String result = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(result);
                    try {
                        String transactionString = obj.getString("transaction");
                        Transaction newTransaction = new Transaction(transactionString);
                        String cartListString = obj.getString("cart_list");
                        JSONArray cartListArray = new JSONArray(cartListString);
                        final LinkedList<Cart> newCartList = new LinkedList<>();
                        if (cartListArray.length() > 0) {
                            for (int i = 0; i < cartListArray.length(); i++) {
                                String value = cartListArray.getString(i);
                                final Cart cartItem = new Cart(value);
                                newCartList.add(cartItem);
                            }
                        }
                        updateView(newTransaction, newCartList);
                    } catch (JSONException e) {

                    }
                } catch (JSONException ex) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Removes the customer from the open return; it sends no parameters, so the server picks the
     * transaction the same way as transaction_load.
     */
    public void customerClear() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backend.example/owner_api_v2/rsell/customer_clear/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String result = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(result);
                    try {
                        String transactionString = obj.getString("transaction");
                        Transaction newTransaction = new Transaction(transactionString);
                        String cartListString = obj.getString("cart_list");
                        JSONArray cartListArray = new JSONArray(cartListString);
                        final LinkedList<Cart> newCartList = new LinkedList<>();
                        if (cartListArray.length() > 0) {
                            for (int i = 0; i < cartListArray.length(); i++) {
                                String value = cartListArray.getString(i);
                                final Cart cartItem = new Cart(value);
                                newCartList.add(cartItem);
                            }
                        }
                        updateView(newTransaction, newCartList);
                    } catch (JSONException e) {

                    }
                } catch (JSONException ex) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Runs the payment in two steps. The cash form records the payment on the server, and its
     * reply goes to updateView first. Only then does the change form open with mTransaction, so it
     * sees the paid transaction and not the one from before payment.
     */
    private void paymentByCashSave() {
        new RsellPaymentByCashForm(mContext).open(mTransaction, new RsellPaymentByCashForm.OnUpdate() {
            @Override
            public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                updateView(transaction, cartList);
                new RsellPaymentChangeForm(mContext).open(mTransaction, new RsellPaymentChangeForm.OnForm() {
                    @Override
                    public void onPrintReceipt() {
                        printReceipt();
                    }

                    @Override
                    public void onFinish() {
                        // Finishing the change form closes the transaction on the server, which
                        // also loads the next return into the screen.
                        transactionCloseCall();
                    }
                });
            }
        });
    }

    /**
     * The one place where screen state changes. It replaces mTransaction and mCartList, rebuilds
     * the adapter, refreshes the header and total, caches both for transactionOpen(), updates the
     * bottom buttons and checks that a login is still stored.
     */
    private void updateView(Transaction transaction, LinkedList<Cart> cartList) {
        mTransaction = transaction;
        mCartList = cartList;
        rsellCartAdapter.clear();
        txtTransactionStaf.setText(mTransaction.getWorkerRealname());
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionCustomerRealname.setText(mTransaction.getCustomerRealname());
        // Built in the same loop that fills the adapter, so the cached list has the same lines in
        // the same order as the screen.
        JSONArray cartListArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cartItem = mCartList.get(i);
            rsellCartAdapter.add(cartItem);
            cartListArray.put(cartItem.toJSON());
        }
        txtTransactionTotal.setText(StringFunc.toRupiah(mTransaction.getTotal()));

        //save temporary
        JSONObject saveTemp = new JSONObject();
        // If either put fails, whatever was added so far is still saved; an incomplete cache makes
        // transactionOpen() skip it at the next start.
        try {
            saveTemp.put("transaction", mTransaction.toJSON());
            saveTemp.put("cart_list", cartListArray);
        } catch (JSONException ex) {

        }
        appPreferences.saveString("transaction_rsell_open_temp", saveTemp.toString());

        // Example: total 0 and status not "OK" gives "REFRESH" with no pay button; total 15000
        // gives "BATAL" and shows pay; status "OK" gives "TUTUP" whatever the total.
        if (mTransaction.getStatus().equals("OK")) {
            buttonClose.setText("TUTUP");
            buttonPay.setVisibility(View.GONE);
        } else {
            if (mTransaction.getTotal() > 0) {
                buttonClose.setText("BATAL");
                buttonPay.setVisibility(View.VISIBLE);
            } else {
                buttonClose.setText("REFRESH");
                buttonPay.setVisibility(View.GONE);
            }
        }

        // "false" is what loginAccountDetail stores when the server ends the login, so finding it
        // here closes the screen.
        String loginDetailString = appPreferences.getString("login_detail", "false");
        if (!loginDetailString.equals("false")) {
            loginDetail = new LoginDetail(loginDetailString);
        } else {
            finish();
        }
        // Scrolling to the item count, one past the last index, brings the list to its end so the
        // newest line is visible.
        listView.smoothScrollToPosition(rsellCartAdapter.getCount());
    }

    /**
     * Opens a bottom sheet with edit and delete for one cart line. Both act only when the product
     * type is "SERVICES", "GOODS" or "PACK"; for any other type the choice is silently ignored.
     */
    private void option(final Cart cart) {
        new BottomSheet.Builder(this)
                .title(cart.getProductName())
                .sheet(R.menu.sika_sheet_cart)
                .listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == R.id.edit) {
                            if (cart.getProductType().equals("SERVICES") || cart.getProductType().equals("GOODS") || cart.getProductType().equals("PACK")) {
                                new RsellCartEditForm(mContext).open(cart, new RsellCartEditForm.OnEdit() {
                                    @Override
                                    public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                                        updateView(transaction, cartList);
                                    }
                                });
                            }
                        } else if (which == R.id.delete) {
                            if (cart.getProductType().equals("SERVICES") || cart.getProductType().equals("GOODS") || cart.getProductType().equals("PACK")) {
                                // The product name goes into the question so the user can see
                                // which line will be removed before confirming.
                                new Confirm(mContext).open("YA", "TIDAK", "Hapus produk " + cart.getProductName() + " dari daftar retur ?", new Confirm.OnConfirm() {
                                    @Override
                                    public void onYes() {
                                        cartDelete(cart);
                                    }

                                    @Override
                                    public void onNo() {

                                    }
                                });
                            }
                        }
                    }
                })
                .show();
    }

    @Override
    public void onStart() {
        super.onStart();
        isRunning = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        isRunning = false;
    }

    /**
     * Skipped on the first resume, because isReady is still false and onCreate has already started
     * a load. Later resumes, such as returning from another screen, reload the transaction and
     * re-check the stored login.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isReady) {
            transactionOpen();
            String loginDetailString = appPreferences.getString("login_detail", "false");
            if (!loginDetailString.equals("false")) {
                loginDetail = new LoginDetail(loginDetailString);
                //call server account detail
                loginAccountDetail();
            } else {
                finish();
            }
        }
    }

    /**
     * Passes the receipt data through preferences: the transaction goes under "transaction" and
     * the cart lines as a JSON array under "cart_list". Then it sends a PRINT/RECEIPT app message
     * that carries no data of its own. Both values are written even when the total is zero and
     * nothing is sent.
     */
    public void printReceipt() {
        appPreferences.saveString("transaction", mTransaction.getString());
        JSONArray cartListArray = new JSONArray();
        for (int i = 0; i < mCartList.size(); i++) {
            Cart cartItem = mCartList.get(i);
            cartListArray.put(cartItem.toJSON());
        }
        appPreferences.saveString("cart_list", cartListArray.toString());
        if (mTransaction.getTotal() > 0) {
            final AppMessage message = new AppMessage();
            message.setType("PRINT");
            message.setName("RECEIPT");
            AppMessageSender appMessageSender = new AppMessageSender(mContext);
            appMessageSender.send(message);
        } else {
            Toast.makeText(mContext, "Belum ada daftar retur", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Refreshes the account details. It posts the stored location, push token, app version and
     * package name, then saves the returned login_detail and topup_info to preferences. A reply of
     * "false" for the login, or any failed request, finishes the activity.
     */
    private void loginAccountDetail() {
        String fcmToken = appPreferences.getString("FCM_TOKEN", "");
        // Without a stored location, "0" is sent for both coordinates.
        String latitude = appPreferences.getString("GPS_LATITUDE", "0");
        String longitude = appPreferences.getString("GPS_LONGITUDE", "0");
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("latitude", latitude);
        params.put("longitude", longitude);
        params.put("fcm_token", fcmToken);
        params.put("app_version", Config.APP_VERSION);
        params.put("app_package", mContext.getPackageName());
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backend.example/owner_api_v2/account/account_detail/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String result = new String(responseBody);
                try {
                    JSONObject obj = new JSONObject(result);
                    try {
                        String loginDetailString = obj.getString("login_detail");
                        if (!loginDetailString.equals("false")) {
                            loginDetail = new LoginDetail(loginDetailString);
                            appPreferences.saveString("login_detail", loginDetail.getString());
                        } else {
                            appPreferences.saveString("login_detail", "false");
                            finish();
                        }
                    } catch (JSONException ex) {

                    }
                    // Read outside the inner try, so a missing "topup_info" key jumps to the outer
                    // catch; the login part has already been handled by then.
                    String topupinfoString = obj.getString("topup_info");
                    if (!topupinfoString.equals("false")) {
                        Topup topup = new Topup(topupinfoString);
                        appPreferences.saveString("topup_info", topup.getString());
                    } else {
                        appPreferences.saveString("topup_info", "false");
                    }
                } catch (JSONException ex) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any network or HTTP failure closes the return screen, not only a rejected login.
                finish();
            }
        });
    }

    /**
     * Runs before the focused view for every key event. Each key-down adds a character to the
     * barcode buffer, Enter sends the buffer as a hardware scan, and several keys act as
     * shortcuts. Every event is still passed to super at the end, so normal key handling also
     * happens.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // keystrokes from an external barcode scanner are collected until Enter
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            // getUnicodeChar returns 0 for keys with no character, such as Alt or Page Down, so
            // these also add a character to the buffer; the cleanup on Enter has to remove them.
            char pressedKey = (char) event.getUnicodeChar();
            barcodeScan += pressedKey;
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            // Example: keys A, b, 1 and Enter leave "Ab1" plus the Enter character in the buffer;
            // after filtering, trimming and upper-casing, "AB1" is sent.
            barcodeScan = StringFunc.removeNonAlphanumeric(barcodeScan);
            barcodeScan = barcodeScan.trim().toUpperCase();
            // A finished transaction, an empty buffer or an active lockout all drop the scan; the
            // buffer is still cleared below, so the next code starts fresh.
            if (!mTransaction.getStatus().equals("OK")) {
                if (!TextUtils.isEmpty(barcodeScan)) {
                    if (!onScanBarcode) {
                        onScanBarcode = true;
                        cartAddExtBarcode(barcodeScan);
                        barcodeScan = "";
                        // The lockout is released after 1000 ms; the request itself is still
                        // running, since it completes asynchronously.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                onScanBarcode = false;
                            }
                        }, 1000);
                    }
                }
            }
            barcodeScan = "";
        }
        // Left Alt and End both close the transaction, with the same confirmations as the close
        // button.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ALT_LEFT) {
            transactionClose();
        }
        // Right Alt and Page Down start cash payment, with the same conditions as the pay button.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ALT_RIGHT) {
            if (!mTransaction.getStatus().equals("OK") && mTransaction.getValue() > 0) {
                paymentByCashSave();
            }
        }
        // Search and left Ctrl open the unfiltered product picker while the transaction is not
        // finished.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH) {
            if (!mTransaction.getStatus().equals("OK")) {
                new ProductForRsellSelectModal(mContext).open(new ProductForRsellSelectModal.OnSelect() {
                    @Override
                    public void onClick(Product product) {
                        cartAddProduct(product, "");
                    }
                });
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_CTRL_LEFT) {
            if (!mTransaction.getStatus().equals("OK")) {
                new ProductForRsellSelectModal(mContext).open(new ProductForRsellSelectModal.OnSelect() {
                    @Override
                    public void onClick(Product product) {
                        cartAddProduct(product, "");
                    }
                });
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_MOVE_END) {
            transactionClose();
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) {
            if (!mTransaction.getStatus().equals("OK") && mTransaction.getValue() > 0) {
                paymentByCashSave();
            }
        }
        // Page Up saves the transaction to the queue through the draft form, like the save menu.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) {
            if (!mTransaction.getStatus().equals("OK") && mTransaction.getValue() > 0) {
                new TransactionRsellDraftForm(mContext).open(mTransaction, new TransactionRsellDraftForm.OnDraft() {
                    @Override
                    public void onResponse(Transaction transaction, LinkedList<Cart> cartList) {
                        updateView(transaction, cartList);
                    }
                });
            }
        }
        // Insert and right Ctrl open the customer picker, like the reference menu.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_INSERT) {
            if (!mTransaction.getStatus().equals("OK")) {
                new CustomerSelectModal(mContext).open(new CustomerSelectModal.OnSelect() {
                    @Override
                    public void onClick(Customer customer) {
                        customerSet(customer);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_CTRL_RIGHT) {
            if (!mTransaction.getStatus().equals("OK")) {
                new CustomerSelectModal(mContext).open(new CustomerSelectModal.OnSelect() {
                    @Override
                    public void onClick(Customer customer) {
                        customerSet(customer);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Plays the "ok.mp3" asset once at full volume on a new MediaPlayer for each call, so quick
     * matches can overlap. The player releases itself when playback ends, or right away if setup
     * throws.
     */
    private void playOk() {
        MediaPlayer mp = new MediaPlayer();
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("ok.mp3");
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                // Closing the asset descriptor right after setDataSource is fine, because
                // MediaPlayer no longer needs the caller's descriptor once that call returns.
                afd.close();
            }
            mp.prepare();
            float volume = 1;
            mp.setVolume(volume, volume);
            mp.setLooping(false);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } catch (IllegalArgumentException e1) {
            mp.release();
        } catch (SecurityException e1) {
            mp.release();
        } catch (IllegalStateException e1) {
            mp.release();
        } catch (IOException e1) {
            mp.release();
            e1.printStackTrace();
        }
    }

    /**
     * Same as playOk but with the "error.mp3" asset; cartAddBarcode and cartAddExtBarcode call it
     * when the server reports NOT_FOUND.
     */
    private void playError() {
        MediaPlayer mp = new MediaPlayer();
        try {
            AssetFileDescriptor afd = mContext.getAssets().openFd("error.mp3");
            try {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            mp.prepare();
            float volume = 1;
            mp.setVolume(volume, volume);
            mp.setLooping(false);
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.start();
        } catch (IllegalArgumentException e1) {
            mp.release();
        } catch (SecurityException e1) {
            mp.release();
        } catch (IllegalStateException e1) {
            mp.release();
        } catch (IOException e1) {
            mp.release();
            e1.printStackTrace();
        }
    }
}
