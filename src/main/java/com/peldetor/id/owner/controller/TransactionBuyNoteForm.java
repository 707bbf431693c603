/*
 * Lets the user edit the note of a purchase transaction and saves it through the owner API. The
 * field starts with the caller's note. SIMPAN trims the text, writes it into the caller's
 * Transaction at once, and posts it as transaction_note with the persistent cookie store. A reply
 * holding a transaction and cart list is parsed and handed to the callback before the dialog
 * closes. A parse error or a failed request only hides the loading view, which leaves the dialog
 * open and the new note already set locally.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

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

public class TransactionBuyNoteForm {

    Context mContext;
    AppPreferences appPreferences;
    /**
     * Replaced by the caller's object in edit, so setNote changes that shared instance.
     */
    Transaction mTransaction = new Transaction();

    /**
     * Receives the transaction and cart list parsed from the server reply, not mTransaction.
     */
    public interface OnNote{
        public void onResponse(Transaction transaction, LinkedList<Cart> cartLinkedList);
    }

    public TransactionBuyNoteForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    public void edit(final Transaction transaction, final OnNote onNote){
        mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtTransactionNote =
                        (com.gentatekno.mymaterial.widget.EditText) dialog
                                .findViewById(R.id.edtTransactionNote);
                edtTransactionNote.setText(mTransaction.getNote());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The note is trimmed and stored before the request, so the posted text
                        // and the local note match. For example, "  pay later " becomes "pay
                        // later", and that change stays even if saving fails.
                        mTransaction.setNote(edtTransactionNote.getText().toString().trim());

                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();

                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        // Only the note is posted; no transaction identifier is among the
                        // parameters.
                        params.put("transaction_note",mTransaction.getNote());

                        // Send Data
                        client.post(new AppPreferences(mContext).getString("protocolHost","https://")+"shop.example/owner_api_v2/buy/transaction_note_update/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // called before request is started
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] isSuccess) {
                                loadingView.hide();
                                String stateinfo = new String(isSuccess);

                                try {
                                    JSONObject wrapArray = new JSONObject(stateinfo);

                                    // The reply needs both transaction and cart_list. If either is
                                    // missing or malformed, the empty catch below drops the reply
                                    // and no callback runs.
                                    String transactionStr = wrapArray.getString("transaction");
                                    Transaction t = new Transaction(transactionStr);

                                    String cartListStr = wrapArray.getString("cart_list");
                                    JSONArray cartListArray = new JSONArray(cartListStr);

                                    LinkedList<Cart> cartList = new LinkedList<Cart>();
                                    // An empty cart_list yields an empty list, while one bad entry
                                    // aborts the whole reply.
                                    if(cartListArray.length()>0)
                                        for(int i=0; i< cartListArray.length();i++){
                                            Cart c = new Cart(cartListArray.getString(i));
                                            cartList.add(c);
                                        }

                                    // The callback runs before dismiss and gets the server's copy
                                    // rather than the locally edited object.
                                    onNote.onResponse(t,cartList);
                                    dialog.dismiss();

                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // called when the request fails
                                loadingView.hide();

                            }
                        });
                    }
                });

                // BATAL closes without a request. The caller's note stays unchanged, because it is
                // only set when SIMPAN is pressed.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets the existing note be replaced by typing.
                edtTransactionNote.setSelectAllOnFocus(true);
                edtTransactionNote.requestFocus();
            }
        };
        builder.title("Edit Catatan Transaksi")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_transaction_note_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
