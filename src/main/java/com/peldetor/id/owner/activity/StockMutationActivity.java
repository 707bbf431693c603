/*
 * Base screen for a server-side stock mutation module: it shows the transaction the server returns
 * together with its lines. From here the user can add products, edit lines, park the transaction
 * as a draft, save it or close it. Server actions all go through call(), which posts to the
 * module's action endpoint with a persistent cookie store. An answer that carries a transaction is
 * passed to updateView, which replaces mTransaction, mCartList, the list and the button states.
 * onCreate sends transaction_load last, so the screen fills in only when that answer arrives.
 * Subclasses supply the module, the title and the forms behind cartEdit, draft and edit.
 */
package com.peldetor.id.owner.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.RsellCartAdapter;
import com.peldetor.id.owner.controller.TransactionDataPage;
import com.peldetor.id.owner.controller.ProductForMsSelectModal;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Product;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.mypopup.MyPopup;
import com.gentatekno.mypopup.MyPopupItem;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A stock mutation screen, built like RsellActivity: the worker's open stock-out or stock-in of the server module, its
 * lines added from the product picker and edited with the module's form, kept in the draft queue or saved, which moves
 * the stock (no money). Subclasses name the module and open its forms.
 */
public abstract class StockMutationActivity extends AppCompatActivity {
    /**
     * module is the endpoint path segment and is also passed to the product picker and the data
     * page; title is both the screen title and part of the save prompt.
     */
    final String module, title;
    Context mContext;
    /**
     * Replaced wholesale by updateView on every answer that holds a transaction; isOpen reads its
     * status.
     */
    Transaction mTransaction = new Transaction();
    /**
     * The lines currently shown; hasLines and the close button test it for emptiness.
     */
    LinkedList<Cart> mCartList = new LinkedList<>();
    ProgressView progressView;
    TextView txtTransactionStaf, txtTransactionNumber, txtTransactionDate, txtTransactionTotal;
    RsellCartAdapter cartAdapter;
    Button buttonClose, buttonPay;

    /**
     * Package-private, so only subclasses in this package can fix the module and title.
     */
    StockMutationActivity(String module, String title) {
        this.module = module;
        this.title = title;
    }

    /** Opens the module's form for a line. */
    abstract void cartEdit(Cart cart);

    /** Opens the module's draft form. */
    abstract void draft();

    /** Titles of the edit menu; edit(i) opens the i-th. */
    abstract String[] edits();

    /**
     * which is the position of the tapped popup item, and it matches the index into edits()
     * because the popup is filled from that array in order.
     */
    abstract void edit(int which);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sika_act_rsell_activity);
        mContext = this;
        setTitle(title);
        // Drawn edge to edge from API 35: keep the toolbar and buttons clear of the system bars.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
                Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Only top and bottom padding take the system bar sizes; left and right keep their
                // own padding.
                v.setPadding(v.getPaddingLeft(), bars.top, v.getPaddingRight(), bars.bottom);
                return insets;
            });
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        progressView = findViewById(R.id.progressView);
        txtTransactionStaf = findViewById(R.id.txtTransactionStaf);
        txtTransactionNumber = findViewById(R.id.txtTransactionNumber);
        txtTransactionDate = findViewById(R.id.txtTransactionDate);
        txtTransactionTotal = findViewById(R.id.txtTransactionTotal);
        // The reused layout's reference and share buttons are hidden on this screen.
        findViewById(R.id.buttonReference).setVisibility(View.GONE);
        findViewById(R.id.buttonShare).setVisibility(View.GONE);
        findViewById(R.id.buttonCart).setOnClickListener(v -> {
            // A picked product goes to cartAddProduct, which asks the server to add it to the open
            // transaction.
            if (isOpen()) new ProductForMsSelectModal(mContext, module).open(this::cartAddProduct);
        });
        MyPopup myPopupEdit = new MyPopup(mContext);
        myPopupEdit.setOnActionItemClickListener((source, pos, actionId) -> edit(pos));
        findViewById(R.id.buttonEdit).setOnClickListener(v -> {
            if (!isOpen()) return;
            // Rebuilt on every tap, so the items always follow what edits() returns at that
            // moment.
            myPopupEdit.clear();
            for (String edit : edits()) myPopupEdit.addMyPopupItem(new MyPopupItem(1, "edit", edit));
            myPopupEdit.show(v);
        });
        MyPopup myPopupReport = new MyPopup(mContext);
        // The flag is true only for the first item (the draft queue) and false for saved
        // transactions; choosing an entry reopens it through transaction_open.
        myPopupReport.setOnActionItemClickListener((source, pos, actionId) ->
                new TransactionDataPage(mContext, module, pos == 0).open(transaction -> transactionOpen(transaction.getUxid())));
        findViewById(R.id.buttonReport).setOnClickListener(v -> {
            myPopupReport.clear();
            myPopupReport.addMyPopupItem(new MyPopupItem(1, "draft", "Data Antrian"));
            myPopupReport.addMyPopupItem(new MyPopupItem(1, "ok", "Data Transaksi"));
            myPopupReport.show(v);
        });
        findViewById(R.id.buttonSave).setOnClickListener(v -> {
            // Drafting needs an open transaction with at least one line; hasLines shows a toast
            // when the list is empty.
            if (isOpen() && hasLines()) draft();
        });
        ListView listView = findViewById(R.id.listView);
        cartAdapter = new RsellCartAdapter(mContext, R.layout.sika_a_cart_adapter, new LinkedList<Cart>());
        listView.setAdapter(cartAdapter);
        listView.setOnItemClickListener((a, v, p, i) -> {
            if (isOpen()) cartEdit(cartAdapter.getItem(p));
        });
        buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setOnClickListener(v -> {
            // A saved transaction, or an open one with no lines, closes at once. Only an open
            // transaction with lines asks for confirmation first. These are the same cases that
            // updateView labels TUTUP, REFRESH and BATAL.
            if (!isOpen() || mCartList.isEmpty()) call("transaction_close", new RequestParams(), null);
            else new Confirm(mContext).open("YA", "TIDAK", "Batalkan Transaksi ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    call("transaction_close", new RequestParams(), null);
                }

                @Override
                public void onNo() {
                }
            });
        });
        buttonPay = findViewById(R.id.buttonPay);
        buttonPay.setText("SIMPAN");
        buttonPay.setOnClickListener(v -> {
            // isOpen is not checked here, but updateView hides this button whenever the
            // transaction is not open.
            if (hasLines()) new Confirm(mContext).open("YA", "TIDAK", "Simpan " + title + " ?", new Confirm.OnConfirm() {
                @Override
                public void onYes() {
                    call("transaction_save", new RequestParams(), null);
                }

                @Override
                public void onNo() {
                }
            });
        });
        // The first request; until it answers, mTransaction and the list are the empty starting
        // values.
        call("transaction_load", new RequestParams(), null);
    }

    /** An open or draft transaction can change; a saved one (status OK) is only shown. */
    boolean isOpen() {
        // Any status other than OK counts as open, so a draft can still be edited.
        return !mTransaction.getStatus().equals("OK");
    }

    boolean hasLines() {
        // Has the side effect of warning the user, so callers only need the boolean.
        if (mCartList.isEmpty()) Toast.makeText(mContext, "Belum ada daftar produk", Toast.LENGTH_SHORT).show();
        return !mCartList.isEmpty();
    }

    void transactionOpen(String transactionUxid) {
        RequestParams params = new RequestParams();
        params.put("transaction_uxid", transactionUxid);
        call("transaction_open", params, null);
    }

    /** Adds one of the product, then opens the form of its line. */
    void cartAddProduct(Product product) {
        RequestParams params = new RequestParams();
        params.put("product_uxid", product.getUxid());
        // The product is passed along so that the answer can open the form of its line.
        call("cart_add_product", params, product);
    }

    /**
     * Posts the module's action; a message is toasted, the transaction answered replaces the screen, and when a product
     * was added the form of its line opens.
     */
    void call(String action, RequestParams params, final Product added) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The persistent store keeps cookies in app storage, so each new client sends the same
        // session as earlier requests.
        client.setCookieStore(new PersistentCookieStore(mContext));
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backend.example/owner_api_v2/" + module + "/" + action + "/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    String message = obj.optString("message");
                    if (!message.isEmpty()) Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    // Answers without a transaction only show their message and leave the screen
                    // unchanged.
                    if (!obj.has("transaction")) return;
                    // Each entry is a JSON string parsed by Cart. A missing cart_list throws
                    // JSONException, which ends up in the catch and leaves the view as it was.
                    JSONArray cartListArray = obj.getJSONArray("cart_list");
                    LinkedList<Cart> cartList = new LinkedList<>();
                    for (int i = 0; i < cartListArray.length(); i++) cartList.add(new Cart(cartListArray.getString(i)));
                    updateView(new Transaction(obj.getString("transaction")), cartList);
                    // Only after a successful add (status OK): each line whose product matches the
                    // added one opens its form. The just-added line can therefore be edited right
                    // away.
                    if (added != null && obj.optString("status").equals("OK"))
                        for (Cart cart : cartList) if (cart.getProductUxid().equals(added.getUxid())) cartEdit(cart);
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failed request only hides the spinner; the user sees no message.
                progressView.setVisibility(View.GONE);
            }
        });
    }

    /** Every answer and form result comes through here. */
    void updateView(Transaction transaction, LinkedList<Cart> cartList) {
        // The answer's list becomes both the model and the adapter's contents, so no earlier line
        // survives.
        mTransaction = transaction;
        mCartList = cartList;
        cartAdapter.clear();
        cartAdapter.addAll(cartList);
        txtTransactionStaf.setText(mTransaction.getWorkerRealname());
        txtTransactionNumber.setText(mTransaction.getNumber());
        txtTransactionDate.setText(TimeFunc.getDate(mTransaction.getTimestamp()));
        txtTransactionTotal.setText(StringFunc.toRupiah(mTransaction.getTotal()));
        // A saved transaction shows TUTUP. An open one shows REFRESH when empty and BATAL when it
        // has lines, which matches the close handler's choice of whether to confirm.
        buttonClose.setText(!isOpen() ? "TUTUP" : mCartList.isEmpty() ? "REFRESH" : "BATAL");
        // Saving is offered only while the transaction is still open.
        buttonPay.setVisibility(isOpen() ? View.VISIBLE : View.GONE);
    }
}
