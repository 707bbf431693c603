/*
 * Shows a dialog that edits a transaction's number and saves it to the server. edit keeps the
 * given Transaction, builds the dialog from a layout and, in onBuildDone, fills the field and
 * wires the buttons. The save button writes the typed number into that Transaction and posts it
 * with the app's persisted cookies. When the reply parses, a freshly built Transaction and cart
 * list go to the OnNumber callback and the dialog closes.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionBuyNumberForm {
    Context mContext;
    /**
     * Each edit call replaces this with the caller's object, so the setter below changes the
     * caller's Transaction directly.
     */
    Transaction mTransaction = new Transaction();

    AppPreferences appPreferences;

    /**
     * Receives the server's version of the transaction and its carts; it is called only on the
     * success path, after the reply parses.
     */
    public interface OnNumber { void onResponse(Transaction transaction, LinkedList<Cart> carts); }

    public TransactionBuyNumberForm(Context mContext){
        this.mContext = mContext;
        appPreferences = new AppPreferences(this.mContext);
    }

    public void edit(final Transaction _transaction, final OnNumber onNumber){
        mTransaction = _transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog){
                // -1 and -2 are the values Android uses for MATCH_PARENT and WRAP_CONTENT: full
                // width, with height fitted to the content.
                dialog.layoutParams(-1, -2);

                final EditText edtTransactionNumber = (EditText) dialog.findViewById(R.id.edtTransactionNumber);
                edtTransactionNumber.setText(mTransaction.getNumber());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The caller's Transaction takes the trimmed number here, before the
                        // request runs, and keeps it whatever the server answers.
                        mTransaction.setNumber(edtTransactionNumber.getText().toString().trim());

                        final LoadingView loadingView;
                        loadingView = new LoadingView(mContext);

                        AsyncHttpClient client = new AsyncHttpClient();

                        // Sends cookies persisted by earlier requests that used a
                        // PersistentCookieStore on this context.
                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        params.put("transaction_number", mTransaction.getNumber());

                        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/owner_api_v2/buy/transaction_number_update/";
                        client.post(url, params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                loadingView.hide();

                                String response = new String(responseBody);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    String result;
                                    Transaction _transaction;

                                    // getString returns the value as text, so a nested JSON object
                                    // reaches the Transaction constructor as its JSON string.
                                    result = jsonObject.getString("transaction");
                                    _transaction = new Transaction(result);

                                    result = jsonObject.getString("cart_list");
                                    JSONArray jsonArray = new JSONArray(result);
                                    LinkedList<Cart> _carts = new LinkedList<>();
                                    // Builds one Cart per array element. A cart_list of 2 entries
                                    // runs i = 0 and 1 and yields two carts; an empty array yields
                                    // an empty list, and the callback still runs.
                                    for (int i=0; jsonArray.length() > 0 && i < jsonArray.length(); i++) {
                                        result = jsonArray.getString(i);
                                        _carts.add(new Cart(result));
                                    }
                                    onNumber.onResponse(_transaction, _carts);

                                    // The dialog is dismissed only after the callback. A
                                    // JSONException from a missing key or a bad body skips both,
                                    // so the dialog stays open with the loading view already
                                    // hidden.
                                    dialog.dismiss();
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // On an HTTP or network failure the dialog stays open and no
                                // callback fires, so the user can press save again.
                                loadingView.hide();
                            }
                        });
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets the first keystroke replace the current number.
                edtTransactionNumber.setSelectAllOnFocus(true);
                edtTransactionNumber.requestFocus();
            }
        };
        builder.title("Edit Nomor Transaksi")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_transaction_number_form);

        builder.build(mContext).show();
    }
}
