/*
 * Shows a dialog for editing a transaction's note and saving it through the rbuy note endpoint.
 * edit keeps the caller's transaction in mTransaction, and onBuildDone prefills the note field and
 * wires save and cancel. Save copies the trimmed text into the caller's transaction and posts it
 * asynchronously. On a parsable reply it passes the reply's transaction and cart lines to OnNote
 * and closes the dialog.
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

public class TransactionRbuyNoteForm {
    Context mContext;

    AppPreferences appPreferences;
    /**
     * edit replaces this with the caller's object, so setNote below changes that object directly.
     */
    Transaction mTransaction = new Transaction();

    /**
     * Called only after a parsable reply to a save; cancel, failed requests and unreadable replies
     * skip it.
     */
    public interface OnNote {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    public TransactionRbuyNoteForm(Context context){
        this.mContext = context;
        this.appPreferences = new AppPreferences(this.mContext);
    }

    /**
     * Shows the dialog and returns; nothing is sent until save is pressed.
     */
    public void edit(Transaction transaction, final OnNote onNote){
        this.mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionNote = (EditText)dialog.findViewById(R.id.edtTransactionNote);
                edtTransactionNote.setText(mTransaction.getNote());

                dialog.positiveActionClickListener(new View.OnClickListener(){
                    public void onClick(View v) {

                        // The note is written into the caller's transaction before the request, so
                        // it stays changed even if the post fails or the reply cannot be read.
                        mTransaction.setNote(edtTransactionNote.getText().toString().trim());

                        final LoadingView loadingView = new LoadingView(mContext);

                        AsyncHttpClient mClient = new AsyncHttpClient();

                        mClient.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams mRequestParams = new RequestParams();
                        // No empty check comes first, so clearing the field sends an empty note.
                        mRequestParams.put("transaction_note",mTransaction.getNote());

                        String apiUrl = appPreferences.getString("protocolHost","https://");
                        apiUrl += "shop.example/owner_api_v2/rbuy/transaction_note_update/";

                        mClient.post(apiUrl, mRequestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loadingView.show();
                            }
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                            {
                                loadingView.hide();
                                String str = new String(responseBody);
                                try {
                                    final JSONObject json = new JSONObject(str);

                                    // A missing transaction or cart_list key, or non-JSON text,
                                    // throws JSONException, which is caught below with no message
                                    // and leaves the dialog open.
                                    String transactionJson = json.getString("transaction");
                                    final Transaction transaction = new Transaction(transactionJson);

                                    String cartListJson = json.getString("cart_list");
                                    JSONArray jcartArray = new JSONArray(cartListJson);

                                    final LinkedList<Cart> cartList = new LinkedList<>();
                                    if(jcartArray.length()>0){
                                        // Builds one Cart per array element in order; an empty
                                        // array gives an empty list.
                                        for(int i=0; i<jcartArray.length(); i++)
                                        {
                                            String cartJson = jcartArray.getString(i);
                                            cartList.add(new Cart(cartJson));
                                        }
                                    }
                                    // The callback gets the Transaction built from the reply, not
                                    // mTransaction.
                                    onNote.onResponse(transaction,cartList);
                                    dialog.dismiss();
                                } catch (JSONException e) {}
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                            {
                                // On failure only the loading view is hidden; the dialog stays
                                // open.
                                loadingView.hide();
                            }
                        });
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Set before requestFocus so the existing note is selected when the field gains
                // focus.
                edtTransactionNote.setSelectAllOnFocus(true);
                edtTransactionNote.requestFocus();
            }
        };
        builder.title("Edit Catatan Transaksi").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_transaction_note_form);
        builder.build(this.mContext).show();
    }

}
