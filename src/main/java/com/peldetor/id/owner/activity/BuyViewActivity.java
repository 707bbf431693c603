/*
 * Loads one purchase from the server once and shows it on the sale screen's layout, with every
 * action button hidden but the close button. onCreate hides the buttons and wires close and back
 * to finish. It then posts the intent's transaction_uxid to buy/transaction_detail/. The response
 * handler keeps the progress view and the empty cart adapter that onCreate made. On a status of OK
 * it fills the header text views through text() and appends each cart_list entry to the adapter.
 * The activity keeps no fields, so a rotation that recreates it sends the request again.
 */
package com.peldetor.id.owner.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.BuyCartAdapter;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.widget.Button;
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
 * One stored purchase (extra "transaction_uxid", opened from the daily purchase report), read only: number, date,
 * worker, supplier, its lines with the discount, tax and shipping rows, and the total. The purchase screen's layout
 * without its action buttons; TUTUP closes it.
 */
public class BuyViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The sale layout is reused, so every id looked up below has to exist in it; findViewById
        // returns null for an id that is missing.
        setContentView(R.layout.sika_act_rsell_activity);
        setTitle("Pembelian");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is non-null here only because setSupportActionBar ran on the line
        // before.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        // Hides the seven action buttons in one pass; any action button added to the layout later
        // stays visible unless its id is listed here.
        for (int id : new int[]{R.id.buttonReference, R.id.buttonCart, R.id.buttonEdit, R.id.buttonShare, R.id.buttonReport, R.id.buttonSave, R.id.buttonPay})
            findViewById(id).setVisibility(View.GONE);
        Button buttonClose = findViewById(R.id.buttonClose);
        buttonClose.setText("TUTUP");
        buttonClose.setOnClickListener(v -> finish());
        final View progressView = findViewById(R.id.progressView);
        // The list starts empty and only the success handler adds rows to it, so it stays empty
        // after a failure or an answer that is not OK.
        final BuyCartAdapter buyCartAdapter = new BuyCartAdapter(this, R.layout.sika_a_cart_adapter, new LinkedList<Cart>());
        ((ListView) findViewById(R.id.listView)).setAdapter(buyCartAdapter);

        AsyncHttpClient client = new AsyncHttpClient();
        // The persistent cookie store lets the request carry the session cookies saved by earlier
        // requests in the app.
        client.setCookieStore(new PersistentCookieStore(this));
        RequestParams params = new RequestParams("transaction_uxid", getIntent().getStringExtra("transaction_uxid"));
        client.post(new AppPreferences(this).getString("protocolHost", "https://") + "shop.example/owner_api_v2/buy/transaction_detail/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // The spinner shows while the request runs; the success handler and the failure
                // handler both hide it again.
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                try {
                    JSONObject obj = new JSONObject(new String(responseBody));
                    // Any status other than "OK" toasts the server's message and leaves the header
                    // and list empty. A missing status or message key throws JSONException, which
                    // the catch ends with nothing shown.
                    if (!obj.getString("status").equals("OK")) {
                        Toast.makeText(BuyViewActivity.this, obj.getString("message"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The same object is read two ways: wrapped in Transaction for the typed
                    // getters, and raw for the supplier name, which optString turns into "" when
                    // the key is absent.
                    JSONObject json = obj.getJSONObject("transaction");
                    Transaction transaction = new Transaction(json.toString());
                    text(R.id.txtTransactionNumber, transaction.getNumber());
                    text(R.id.txtTransactionDate, TimeFunc.getDate(transaction.getTimestamp()));
                    text(R.id.txtTransactionStaf, transaction.getWorkerRealname());
                    text(R.id.txtTransactionCustomerRealname, json.optString("transaction_supplier_realname"));
                    text(R.id.txtTransactionTotal, StringFunc.toRupiah(transaction.getTotal()));
                    // getJSONArray needs cart_list to be a real array. If an exception comes part
                    // way through the loop, the rows already added stay on screen.
                    JSONArray cartArray = obj.getJSONArray("cart_list");
                    // Each element is passed to Cart as text; org.json's getString returns an
                    // object element's JSON text.
                    for (int i = 0; i < cartArray.length(); i++) buyCartAdapter.add(new Cart(cartArray.getString(i)));
                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Any transport failure or error status gives the same connection toast, and the
                // screen stays empty.
                progressView.setVisibility(View.GONE);
                Toast.makeText(BuyViewActivity.this, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Assumes every id passed in is a TextView in the current layout.
     */
    private void text(int id, String text) {
        ((TextView) findViewById(id)).setText(text);
    }
}
