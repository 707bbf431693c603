/*
 * Shows a dialog for editing a transaction's note and sends the new note to the server. edit
 * stores the caller's transaction and fills the text box. SIMPAN writes the trimmed note into that
 * transaction at once and posts it; on a parsable reply it passes the server's transaction and
 * carts to OnNote, then closes. BATAL closes without sending anything.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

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

public class TransactionMsoNoteForm {
    Context mContext;
    /**
     * The listeners read this field when clicked, so it points at the transaction from the latest
     * edit call. That object is the caller's, and SIMPAN changes it directly.
     */
    Transaction mTransaction = new Transaction();
    AppPreferences appPreferences;

    public TransactionMsoNoteForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Receives a new transaction built from the server reply, not the object passed to edit,
     * together with the reply's cart list.
     */
    public interface OnNote {
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }

    public void edit(final Transaction transaction, final OnNote onNote) {
        this.mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionNote = (EditText) dialog.findViewById(R.id.edtTransactionNote);
                edtTransactionNote.setText(mTransaction.getNote());
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The note is written to the caller's transaction before the request, so
                        // it keeps the new text even if the request fails or the reply cannot be
                        // parsed. An empty note is not blocked: it is stored and sent as an empty
                        // string.
                        mTransaction.setNote(edtTransactionNote.getText().toString().trim());

                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();

                        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(cookieStore);
                        RequestParams requestParams = new RequestParams();
                        requestParams.put("transaction_note", mTransaction.getNote());
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/mso/transaction_note_update/", requestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                loadingView.hide();
                                String reponse_string = new String(response);
                                JSONObject jObject;
                                try {
                                    jObject = new JSONObject(reponse_string);
                                    // The reply needs a "transaction" value and a "cart_list" JSON
                                    // array. If either is missing or malformed, the empty catch
                                    // skips the callback and dismiss without a message, and the
                                    // dialog stays open.
                                    String transaction_data = jObject.getString("transaction");
                                    Transaction transaction = new Transaction(transaction_data);
                                    String cart_list_data = jObject.getString("cart_list");
                                    JSONArray jsonArray = new JSONArray(cart_list_data);
                                    LinkedList<Cart> cartList = new LinkedList<>();
                                    // An empty cart_list gives an empty list, which is still
                                    // passed on.
                                    if (jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String cart_data = jsonArray.getString(i);
                                            Cart cartTemp = new Cart(cart_data);
                                            cartList.add(cartTemp);
                                        }
                                    }
                                    onNote.onResponse(transaction, cartList);


                                    // Closing after the callback keeps the dialog up while the
                                    // caller refreshes with the returned data.
                                    dialog.dismiss();
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // A failure only hides the spinner. The dialog stays open, so
                                // pressing SIMPAN again resends the note already stored locally.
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
                // Selecting all on focus lets a new note replace the old one as the user types.
                edtTransactionNote.setSelectAllOnFocus(true);
                edtTransactionNote.requestFocus();
            }
        };
        builder.title("Edit Catatan Mutasi").positiveAction("SIMPAN")
                .neutralAction("BATAL").contentView(R.layout.sika_frm_transaction_note_form);
        builder.build(mContext).show();
    }
}
