/*
 * Asks for a name and saves the current purchase transaction as a draft through the owner API. The
 * name field starts with the transaction's draft name or, if that is empty, its number, and Enter
 * on the keyboard acts like SIMPAN. A blank name sends nothing. Otherwise draft_name is posted
 * with the persistent cookie store. A reply holding a transaction and cart list marks the caller's
 * transaction as a named draft, hands the parsed server copy to the callback and closes the
 * dialog. Parse errors and failed requests leave the dialog open.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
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

public class TransactionBuyDraftForm {

    Context mContext;
    AppPreferences appPreferences;
    /**
     * Set to the caller's object in open, so the draft name and status written on success land on
     * that shared instance.
     */
    Transaction mTransaction = new Transaction();

    /**
     * Gets the transaction and cart lines parsed from the reply, not the mTransaction object.
     */
    public interface OnDraft{
        public void onResponse(Transaction transaction, LinkedList<Cart> cartLinkedList);
    }

    public TransactionBuyDraftForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    public void open(final Transaction transaction, final OnDraft onDraft){
        mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtTransactionDraftName =
                        (com.gentatekno.mymaterial.widget.EditText) dialog
                                .findViewById(R.id.edtTransactionDraftName);

                String draft_name = mTransaction.getDraftName();
                // TextUtils.isEmpty treats null and "" alike, so a transaction with no draft name
                // proposes its number as the name.
                edtTransactionDraftName.setText(TextUtils.isEmpty(draft_name)?mTransaction.getNumber():draft_name);

                // Enter and numpad Enter both trigger the positive action on key down and consume
                // the event. The matching key up and every other key return false, so the field
                // handles them itself.
                edtTransactionDraftName.setOnKeyListener(new View.OnKeyListener()
                {
                    @Override
                    public boolean onKey(View view, int keyCode, KeyEvent event)
                    {
                        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && (keyCode == KeyEvent.KEYCODE_ENTER))
                        {
                            dialog.positiveActionPerformClick();
                            return true;
                        }
                        else if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER))
                        {
                            dialog.positiveActionPerformClick();
                            return true;
                        }
                        return false;
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The name and the DRAFT status are written to the caller's transaction
                        // once the server has saved the draft. The status is kept locally only,
                        // and just draft_name is posted.
                        final String newDraftName = edtTransactionDraftName.getText().toString().trim();

                        // A name that is empty after trimming, e.g. three spaces, does nothing. No
                        // request is sent, no message appears, and the dialog stays open.
                        if(!TextUtils.isEmpty(newDraftName)){

                            // A new loading view and client are made on every press. The cookie
                            // store sends cookies saved earlier in this context.
                            final LoadingView loadingView = new LoadingView(mContext);
                            AsyncHttpClient client = new AsyncHttpClient();

                            client.setCookieStore(new PersistentCookieStore(mContext));

                            RequestParams params = new RequestParams();
                            params.put("draft_name", newDraftName);

                            // Send Data
                            client.post(new AppPreferences(mContext).getString("protocolHost","https://")+"shop.example/owner_api_v2/buy/draft_save/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // called before request is started
                                    loadingView.show();;
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] isSuccess) {
                                    loadingView.hide();
                                    String stateinfo = new String(isSuccess);

                                    try {
                                        JSONObject wrapArray = new JSONObject(stateinfo);

                                        // Both transaction and cart_list are required. getString
                                        // throws if either is missing, and the catch below ignores
                                        // the reply, leaving the caller's transaction unchanged.
                                        String transactionStr = wrapArray.getString("transaction");
                                        Transaction t = new Transaction(transactionStr);

                                        String cartListStr = wrapArray.getString("cart_list");
                                        JSONArray cartListArray = new JSONArray(cartListStr);

                                        LinkedList<Cart> cartList = new LinkedList<Cart>();
                                        // The guard only skips the loop, so an empty cart_list
                                        // gives an empty list. One bad entry throws and stops all
                                        // the remaining steps.
                                        if(cartListArray.length()>0)
                                            for(int i=0; i< cartListArray.length();i++){
                                                Cart c = new Cart(cartListArray.getString(i));
                                                cartList.add(c);
                                            }

                                        // These local updates come before the callback, so onDraft
                                        // can read the new name and DRAFT status on the caller's
                                        // object. Dismiss comes last.
                                        mTransaction.setDraftName(newDraftName);
                                        mTransaction.setStatus("DRAFT");
                                        onDraft.onResponse(t,cartList);
                                        dialog.dismiss();

                                    } catch (JSONException e) {
                                    }
                                }

                                // Only the loading view is hidden.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // called when the request fails
                                    loadingView.hide();;
                                }
                            });
                        }
                    }
                });

                // BATAL closes without a request and without changing the transaction.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets the proposed name be replaced by typing.
                edtTransactionDraftName.setSelectAllOnFocus(true);
                edtTransactionDraftName.requestFocus();
            }
        };
        builder.title("Simpan Ke Antrian")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_transaction_draft_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
