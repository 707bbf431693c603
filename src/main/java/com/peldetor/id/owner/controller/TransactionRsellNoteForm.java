/*
 * Lets the user edit a sale transaction's note and sends it to the server, then returns the
 * transaction and carts parsed from the reply through OnNote. edit prefills the field from the
 * caller's transaction. A save click first writes the trimmed text into that transaction and then
 * posts it, so the caller's object holds the new note whatever the request's outcome. A parsed
 * reply fires the callback and closes the dialog. A failure or a reply that does not parse only
 * hides the loading view.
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

public class TransactionRsellNoteForm {

    /**
     * Receives a Transaction parsed from the reply's transaction field and one Cart per cart_list
     * element, in order.
     */
    public interface OnNote {
        void onResponse(Transaction transaction, LinkedList<Cart> cartLinkedList);
    }

    Transaction mTransaction = new Transaction();
    Context mContext;
    AppPreferences appPreferences;

    /**
     * The context must be able to show a dialog.
     */
    public TransactionRsellNoteForm(Context context) {
        mContext = context;

        appPreferences = new AppPreferences(mContext);
    }

    /**
     * The method returns as soon as the dialog is shown, and onNote fires later, only on a parsed
     * reply.
     */
    public void edit(Transaction transaction, final OnNote onNote) {

        mTransaction = transaction;

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionNote = (EditText) dialog.findViewById(R.id.edtTransactionNote);
                // The field starts with the note already on the transaction.
                edtTransactionNote.setText(mTransaction.getNote());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The caller's transaction is updated here, before the request, so the new
                        // note stays on it even if the post fails or the dialog is cancelled
                        // afterwards.
                        mTransaction.setNote(edtTransactionNote.getText().toString().trim());

                        final LoadingView loadingView = new LoadingView(mContext);

                        AsyncHttpClient client = new AsyncHttpClient();

                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(myCookieStore);

                        RequestParams params_setting_request = new RequestParams();
                        // The posted value is read back from mTransaction, so it is the same
                        // trimmed text. An empty note is sent as an empty string, because there is
                        // no blank check.
                        params_setting_request.put("transaction_note", mTransaction.getNote());

                        client.post(new AppPreferences(mContext).getString("protocolHost","https://") + "shop.example/owner_api_v2/rsell/transaction_note_update/", params_setting_request, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                loadingView.hide();

                                // The bytes are decoded with the platform default charset.
                                String response = new String(responseBody);
                                try {

                                    JSONObject  jsonObject     = new JSONObject(response);

                                    // If either key is missing, JSONException skips the callback
                                    // and the dismiss, but the note written earlier stays on
                                    // mTransaction.
                                    String transactionVar      = jsonObject.getString("transaction");
                                    Transaction transaction    = new Transaction(transactionVar);

                                    String cartListVar         = jsonObject.getString("cart_list");
                                    JSONArray cartJsonArray    = new JSONArray(cartListVar);
                                    LinkedList<Cart> cartLinkedList   = new LinkedList<>();
                                    // An empty array yields an empty list. Otherwise there is one
                                    // Cart per element string.
                                    if (cartJsonArray.length() > 0) {
                                        for (int i = 0; i < cartJsonArray.length(); i++) {
                                            String cartClient   = cartJsonArray.getString(i);
                                            Cart cart           = new Cart(cartClient);
                                            cartLinkedList.add(cart);
                                        }
                                    }

                                    // The callback runs before the dismiss.
                                    onNote.onResponse(transaction, cartLinkedList);

                                    dialog.dismiss();
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                // The dialog stays open, so pressing save again sends a new
                                // request.
                                loadingView.hide();
                            }
                        });
                    }
                });

                // Cancel only closes the dialog. A note already written by an earlier save click
                // is not rolled back.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focusing the field selects the whole note, so typing replaces it.
                edtTransactionNote.setSelectAllOnFocus(true);
                edtTransactionNote.requestFocus();

            }

        };

        builder.title("Edit Catatan Transaksi").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_transaction_note_form);
        builder.build(mContext).show();
    }

}
