/*
 * Shows a dialog that edits the free-text note of the current sale and saves it through the
 * server's sell note endpoint. edit() fills the field from the record's note. On save, the trimmed
 * text is written into the record and then posted. A reply that parses yields the server's
 * transaction and cart lines, which go to the OnNote callback before the dialog closes. A failed
 * request or an unparsable reply leaves the dialog open.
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

/**
 * A new dialog is built on each call to edit; the Context is kept for the dialog, toasts,
 * preferences and the cookie store.
 */
public class TransactionSellNoteForm
{
    /**
     * Receives the objects parsed from the reply, not the record passed to edit.
     */
    public interface OnNote
    {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    AppPreferences appPreferences;
    Transaction mTransaction = new Transaction();
    Context mContext;

    public TransactionSellNoteForm(Context context)
    {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    public void edit(Transaction record, final OnNote onNote)
    {
        mTransaction = record;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog)
            {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionNote = (EditText) dialog.findViewById(R.id.edtTransactionNote);
                // The field shows the record's existing note, so saving without editing posts the
                // same text back.
                edtTransactionNote.setText(mTransaction.getNote());

                dialog.positiveActionClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        final String transactionNote = edtTransactionNote.getText().toString().trim();
                        // The record is updated before the request is built because the posted
                        // value is read back from it on the next lines; an empty note is allowed
                        // and posted as it is.
                        mTransaction.setNote(transactionNote);

                        final LoadingView loadingView = new LoadingView(mContext);

                        AsyncHttpClient httpClient = new AsyncHttpClient();
                        // Cookies saved by earlier requests are sent, so the server sees the same
                        // session.
                        httpClient.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();

                        params.put("transaction_note", mTransaction.getNote());

                        httpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/sell/transaction_note_update/", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // Hiding first closes the spinner even when parsing fails below.
                                loadingView.hide();
                                String result = new String(responseBody);
                                try
                                {
                                    JSONObject responseObj = new JSONObject(result);
                                    String transactionNode = responseObj.getString("transaction");
                                    // This local shadows the mTransaction field, so the callback
                                    // gets the server's version of the transaction.
                                    Transaction mTransaction = new Transaction(transactionNode);

                                    String cartListNode = responseObj.getString("cart_list");
                                    JSONArray jArray = new JSONArray(cartListNode);
                                    LinkedList<Cart> cartList = new LinkedList<Cart>();
                                    // Each element of cart_list becomes one Cart, in reply order;
                                    // an empty array gives an empty list.
                                    if(jArray.length() > 0)
                                    {
                                        for(int i = 0; i < jArray.length(); i++)
                                        {
                                            String cartNode = jArray.getString(i);
                                            cartList.add(new Cart(cartNode));
                                        }
                                    }

                                    onNote.onResponse(mTransaction, cartList);
                                    // The dialog closes only after the callback; on a
                                    // JSONException a toast is shown and the dialog stays open.
                                    dialog.dismiss();
                                }
                                catch(JSONException jObjectError)
                                {
                                    Toast.makeText(mContext, "Gagal menyimpan catatan", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // A network or HTTP error only hides the spinner, so the user can
                                // press save again.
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

                // The existing note is selected on focus, so typing replaces it.
                edtTransactionNote.setSelectAllOnFocus(true);
                edtTransactionNote.requestFocus();
            }
        };
        builder.title("Edit Catatan Transaksi");
        builder.positiveAction("SIMPAN");
        builder.neutralAction("BATAL");
        builder.contentView(R.layout.sika_frm_transaction_note_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
