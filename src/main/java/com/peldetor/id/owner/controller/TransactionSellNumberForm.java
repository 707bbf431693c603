/*
 * Shows a dialog that lets the user change a sale transaction's number, sends the new number to
 * the server, and hands the server's updated transaction and cart lines back to the caller. edit
 * stores the transaction, builds the dialog and wires the save button to an asynchronous POST. The
 * reply handler parses the JSON into a Transaction and a list of Cart objects, calls OnNumber,
 * then closes the dialog. Cancel closes it without any request.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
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

public class TransactionSellNumberForm {

    Context mContext;
    AppPreferences appPreferences;
    /**
     * The transaction being edited. Each call to edit replaces it, so the dialog reads and writes
     * the very object the caller passed in.
     */
    Transaction mTransaction = new Transaction();

    public TransactionSellNumberForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    public void edit(Transaction transaction, final OnNumber onNumber) {
        mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Prefilled with the current number. Focus and select-all are set at the end of
                // onBuildDone, so typing replaces the old value.
                final EditText edtTransactionNumber = (EditText) dialog.findViewById(R.id.edtTransactionNumber);
                edtTransactionNumber.setText(mTransaction.getNumber());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes the trimmed input into the caller's transaction before the
                        // request is sent, so that object carries the new number whatever the
                        // server replies.
                        mTransaction.setNumber(edtTransactionNumber.getText().toString().trim());

                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();
                        // PersistentCookieStore keeps cookies across app runs, so this fresh
                        // client still sends the cookies stored by earlier requests.
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        params.put("transaction_number", mTransaction.getNumber());
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/sell/transaction_number_update/", params, new AsyncHttpResponseHandler() {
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
                                    // yields an empty list, which is still passed on.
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

                                    // The callback receives the new Transaction built from the
                                    // reply, not mTransaction. The dialog closes only after the
                                    // callback returns.
                                    onNumber.onResponse(transaction, cartList);

                                    dialog.dismiss();

                                } catch (JSONException e) {
                                    // A missing key or malformed JSON shows a toast and leaves the
                                    // dialog open with the typed number, so the user can press
                                    // save again.
                                    Toast.makeText(mContext, "Gagal memproses respon server", Toast.LENGTH_SHORT).show();
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] utf8String, Throwable error) {
                                // On an HTTP or network failure only the loading view goes away.
                                // The dialog stays open and nothing is reported to the caller.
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

                edtTransactionNumber.setSelectAllOnFocus(true);
                edtTransactionNumber.requestFocus();
            }
        };

        // The content layout must contain edtTransactionNumber, which onBuildDone looks up.
        builder.title("Edit Nomor Transaksi")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_transaction_number_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Called once for each save whose reply parses, with the transaction and cart lines rebuilt
     * from the server's JSON.
     */
    public interface OnNumber {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }
}
