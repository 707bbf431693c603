/*
 * Shows a dialog for editing a sale's shipping note, posts the note to the shipping-note update
 * endpoint, and gives the caller the transaction and cart list parsed from the reply. edit stores
 * the given transaction in mTransaction and onBuildDone loads its current note into the single
 * field. Save writes the trimmed text back into that object first and then sends it. Only a reply
 * that parses with both "transaction" and "cart_list" triggers the callback and closes the dialog.
 */
package com.peldetor.id.owner.controller;

import android.app.ActionBar;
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

public class TransactionSellShippingNoteForm {
    Context mContext;

    /**
     * Receives objects built from the server reply, not the Transaction passed to edit.
     */
    public interface OnNote {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    /**
     * Provides the "protocolHost" prefix for the request URL.
     */
    AppPreferences appPreferences;

    public TransactionSellShippingNoteForm(final Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Non-null placeholder until edit assigns the caller's object. From then on, changes land in
     * the caller's instance.
     */
    Transaction mTransaction = new Transaction();

    public void edit(final Transaction transaction, final OnNote onNote) {
        mTransaction = transaction;

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

                // EditText shipping note
                final EditText edtTransactionShippingNote = (EditText) dialog.findViewById(R.id.edtTransactionShippingNote);
                // The note is shown exactly as stored. Unlike the cost form, no default is put in
                // for an empty note.
                edtTransactionShippingNote.setText(mTransaction.getShippingNote());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The trimmed note is stored before the request, so the caller's
                        // transaction keeps it even if the post fails.
                        mTransaction.setShippingNote(edtTransactionShippingNote.getText().toString().trim());


                        // A new spinner and client are created per press of save, so repeated
                        // presses send repeated posts.
                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();

                        // Reuses cookies persisted by earlier requests through the same store.
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(myCookieStore);

                        RequestParams params = new RequestParams();
                        params.put("shipping_note", mTransaction.getShippingNote());
                        client.post(appPreferences.getString("protocolHost", "https://")  +"shop.example/owner_api_v2/sell/shipping_note_update/", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                loadingView.hide();

                                // Decodes the body with the platform default charset.
                                final String strResponse = new String(response);
                                try {
                                    JSONObject jsonObject = new JSONObject(strResponse);

                                    // return transaction
                                    final String strTransaction = jsonObject.getString("transaction");
                                    final Transaction transaction = new Transaction(strTransaction);

                                    // return cart_list
                                    final String strCartList = jsonObject.getString("cart_list");
                                    JSONArray jsonArray = new JSONArray(strCartList);
                                    LinkedList<Cart> carts = new LinkedList<>();
                                    // An empty array simply leaves the cart list empty.
                                    if( jsonArray.length() > 0 ) {
                                        for( int i=0; i< jsonArray.length(); i++ ) {
                                            final String strCart = jsonArray.getString(i);
                                            carts.add(new Cart(strCart));
                                        }
                                    }
                                    // The callback runs before dismiss, so the caller can update
                                    // its views while the dialog is still showing.
                                    onNote.onResponse(transaction, carts);
                                    dialog.dismiss();
                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // On failure only the spinner hides, and the dialog keeps the
                                // typed note.
                                loadingView.hide();
                            }
                        });

                    }
                });

                // Cancel closes without sending anything and leaves mTransaction untouched.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets new typing replace the whole existing note.
                edtTransactionShippingNote.setSelectAllOnFocus(true);
                edtTransactionShippingNote.requestFocus();
            }
        };

        builder.title("Edit Catatan Pengiriman")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_transaction_shipping_note_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
