/*
 * Shows a dialog that names the current sale and saves it to the server as a queued draft. open()
 * fills the name field with the record's draft name, or with the transaction number when no draft
 * name exists. The Enter keys act like the save button. Saving posts the trimmed name to the sell
 * draft_save endpoint. After a reply that parses, the caller's record gets the name and the DRAFT
 * status, and the OnDraft callback receives the server's transaction and cart lines.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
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
 * Each call to open builds a fresh dialog; the Context is kept for the dialog, toasts, preferences
 * and cookies.
 */
public class TransactionSellDraftForm
{
    /**
     * Called only after a parsable reply, and after the caller's record has been updated with the
     * draft name and status.
     */
    public interface OnDraft
    {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    AppPreferences appPreferences;
    Transaction mTransaction = new Transaction();
    Context mContext;

    public TransactionSellDraftForm(Context context)
    {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    public void open(Transaction record, final OnDraft onDraft)
    {
        mTransaction = record;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog)
            {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionDraftName = (EditText) dialog.findViewById(R.id.edtTransactionDraftName);
                String draftName = mTransaction.getDraftName();
                // For example, a record with an empty draft name opens with its transaction number
                // in the field, so saving without editing uses that number as the name.
                draftName = TextUtils.isEmpty( draftName) ? mTransaction.getNumber() : draftName;
                edtTransactionDraftName.setText(draftName);

                edtTransactionDraftName.setOnKeyListener(new View.OnKeyListener()
                {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent keyEvent)
                    {
                        // Only the key-down event is handled, so one press saves once. Returning
                        // true stops the field from also inserting a newline.
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER)
                        {
                            dialog.positiveActionPerformClick();
                            return true;
                        }
                        else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                        {
                            dialog.positiveActionPerformClick();
                            return true;
                        }

                        // Every other key passes through to the field's normal handling.
                        return false;
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // The caller's record is changed only once the server has saved the draft.
                        final String newDraftName = edtTransactionDraftName.getText().toString().trim();

                        // A name that is empty after trimming does nothing at all: no request is
                        // sent, no message is shown, and the dialog stays open.
                        if(!TextUtils.isEmpty(newDraftName))
                        {
                            final LoadingView loadingView = new LoadingView(mContext);

                            AsyncHttpClient httpClient = new AsyncHttpClient();
                            // Cookies saved in the persistent store by earlier requests are sent,
                            // which carries the existing session.
                            httpClient.setCookieStore(new PersistentCookieStore(mContext));
                            RequestParams params = new RequestParams();

                            // Only the name is posted; the server works out which sale to save
                            // from its own session state.
                            params.put("draft_name", newDraftName);

                            httpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/sell/draft_save/", params, new AsyncHttpResponseHandler() {

                                @Override
                                public void onStart() {
                                    loadingView.show();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    // The spinner is hidden first, so it closes even if the reply
                                    // cannot be parsed.
                                    loadingView.hide();
                                    String result = new String(responseBody);
                                    try
                                    {
                                        JSONObject responseObj = new JSONObject(result);
                                        String transactionNode = responseObj.getString("transaction");
                                        Transaction mTransaction = new Transaction(transactionNode);

                                        String cartListNode = responseObj.getString("cart_list");
                                        JSONArray jArray = new JSONArray(cartListNode);
                                        LinkedList<Cart> cartList = new LinkedList<Cart>();
                                        // Each element of cart_list becomes one Cart, in the same
                                        // order; an empty array leaves the list empty.
                                        if(jArray.length() > 0)
                                        {
                                            for(int i = 0; i < jArray.length(); i++)
                                            {
                                                String cartNode = jArray.getString(i);
                                                cartList.add(new Cart(cartNode));
                                            }
                                        }

                                        TransactionSellDraftForm.this.mTransaction.setDraftName(newDraftName);
                                        // The status is set on the client side rather than read
                                        // from the reply, so the caller's record shows DRAFT even
                                        // if the parsed transaction differs.
                                        TransactionSellDraftForm.this.mTransaction.setStatus("DRAFT");
                                        onDraft.onResponse(mTransaction, cartList);
                                        dialog.dismiss();
                                    }
                                    catch(JSONException jObjectError)
                                    {
                                        // On a JSONException the caller's record stays as it was
                                        // and the dialog remains open.
                                        Toast.makeText(mContext, "Gagal menyimpan draft", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // A failed request only hides the spinner; nothing is changed
                                    // and no message is shown.
                                    loadingView.hide();
                                }
                            });
                        }
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The prefilled name is selected when the field gets focus, so typing replaces it.
                edtTransactionDraftName.setSelectAllOnFocus(true);
                edtTransactionDraftName.requestFocus();
            }
        };
        builder.title("Simpan Ke Antrian");
        builder.positiveAction("SIMPAN");
        builder.neutralAction("BATAL");
        builder.contentView(R.layout.sika_frm_transaction_draft_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
