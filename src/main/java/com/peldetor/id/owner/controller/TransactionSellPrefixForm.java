/*
 * Shows a dialog for entering a new prefix for sale transaction numbers, posts it to the server,
 * and passes the server's updated transaction and cart lines to the caller. edit builds the
 * dialog. The save button sends the uppercase, trimmed text asynchronously, and the reply is
 * parsed into a Transaction and a list of Cart objects. OnPrefix is then called and the dialog
 * closes. Unlike the number form, the field starts empty and the typed value is never written into
 * the transaction given to edit.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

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

public class TransactionSellPrefixForm {

    Context mContext;
    AppPreferences appPreferences;
    Transaction mTransaction = new Transaction();

    public TransactionSellPrefixForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    public void edit(Transaction transaction, final OnPrefix onPrefix) {
        mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionPrefix = (EditText) dialog.findViewById(R.id.edtTransactionPrefix);
                // AllCaps converts letters to upper case as they enter the field, whether typed or
                // pasted, so the prefix is sent in capitals.
                edtTransactionPrefix.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                // Starts blank. No current prefix is read from the transaction.
                edtTransactionPrefix.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only whitespace at the ends is removed. An empty field still sends an
                        // empty string as prefix_number.
                        String value = edtTransactionPrefix.getText().toString().trim();

                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();
                        // PersistentCookieStore keeps cookies across app runs, so this fresh
                        // client still sends the cookies stored by earlier requests.
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        params.put("prefix_number", value);
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/sell/transaction_prefix_update/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] utf8String) {
                                loadingView.hide();

                                // Decoded with the platform default charset, which is UTF-8 on
                                // Android.
                                String response = new String(utf8String);

                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    String transactionData = jsonObject.getString("transaction");
                                    Transaction transaction = new Transaction(transactionData);

                                    // Android's getString turns a non-string value into text, so
                                    // an array under cart_list is reparsed here. An empty array
                                    // gives an empty list that is still delivered.
                                    String cartListData = jsonObject.getString("cart_list");
                                    JSONArray cartListJsonArray = new JSONArray(cartListData);
                                    LinkedList<Cart> cartList = new LinkedList<>();
                                    if (cartListJsonArray.length() > 0) {
                                        for (int i = 0; i < cartListJsonArray.length(); i++) {
                                            String cartData = cartListJsonArray.getString(i);
                                            Cart cart = new Cart(cartData);
                                            cartList.add(cart);
                                        }
                                    }

                                    // The transaction handed over is built from the reply, not
                                    // taken from the object given to edit, which this form leaves
                                    // unchanged. The dialog is dismissed only after the callback
                                    // returns.
                                    onPrefix.onResponse(transaction, cartList);

                                    dialog.dismiss();

                                } catch (JSONException e) {
                                    // On a malformed reply, the stack trace is logged, a toast is
                                    // shown, and the dialog stays open so the user can try again.
                                    e.printStackTrace();
                                    Toast.makeText(mContext, "Gagal menyimpan prefix", Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] utf8String, Throwable error) {
                                // On an HTTP or network failure only the loading view is hidden.
                                // The dialog stays open and no callback is made.
                                loadingView.hide();
                            }
                        });
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                edtTransactionPrefix.setSelectAllOnFocus(true);
                edtTransactionPrefix.requestFocus();
            }
        };

        // The content layout must contain edtTransactionPrefix, which onBuildDone looks up.
        builder.title("Edit Prefix Nomor Transaksi")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_transaction_prefix_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Called once for each save whose reply parses, with the transaction and cart lines from the
     * server.
     */
    public interface OnPrefix {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }
}
