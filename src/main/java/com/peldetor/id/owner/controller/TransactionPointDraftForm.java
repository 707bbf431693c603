/*
 * Shows a dialog that lets the user name the given transaction and save it as a draft through the
 * point endpoint. open keeps the caller's transaction in mTransaction, and onBuildDone prefills
 * the name field, maps both Enter keys to the save button and wires save and cancel. Save posts
 * the trimmed name asynchronously. When the reply parses, it marks the caller's transaction as a
 * draft, hands the reply's transaction and cart lines to OnDraft and closes the dialog, so the
 * callback fires after open has returned.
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

public class TransactionPointDraftForm {
    Context mContext;

    AppPreferences appPreferences;
    /**
     * open replaces this default with the caller's object, so the setDraftName and setStatus calls
     * after a save change the caller's transaction.
     */
    Transaction mTransaction = new Transaction();

    /**
     * Called once per successful save with the transaction and cart lines parsed from the reply;
     * cancel, an empty name, a failed request or an unreadable reply never reach it.
     */
    public interface OnDraft {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    public TransactionPointDraftForm(Context context){
        this.mContext = context;
        this.appPreferences = new AppPreferences(this.mContext);
    }

    /**
     * Shows the dialog at once and returns; the request is sent only when the user confirms.
     */
    public void open(Transaction transaction, final OnDraft onDraft){
        this.mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionDraftName = (EditText)dialog.findViewById(R.id.edtTransactionDraftName);
                String draftName = mTransaction.getDraftName();
                // Prefills the saved draft name, or the transaction number when there is none; an
                // empty draft name with number TRX-001 shows TRX-001.
                edtTransactionDraftName.setText((TextUtils.isEmpty(draftName))?mTransaction.getNumber():draftName);

                edtTransactionDraftName.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Only key-down triggers save, so one Enter press does not post twice;
                        // returning true consumes the key, and numeric keypad Enter gets the same
                        // handling below.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            dialog.positiveActionPerformClick();

                            return true;
                        }

                        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                            dialog.positiveActionPerformClick();

                            return true;
                        }

                        return false;
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener(){
                    public void onClick(View v) {

                        final String newDraftName = edtTransactionDraftName.getText().toString().trim();

                        // A name that is empty after trimming, such as only spaces, sends nothing
                        // and leaves the dialog open.
                        if(!TextUtils.isEmpty(newDraftName)){
                            final LoadingView loadingView = new LoadingView(mContext);

                            AsyncHttpClient mClient = new AsyncHttpClient();

                            mClient.setCookieStore(new PersistentCookieStore(mContext));

                            RequestParams mRequestParams = new RequestParams();
                            mRequestParams.put("draft_name",newDraftName);

                            String apiUrl = appPreferences.getString("protocolHost","https://");
                            apiUrl += "shop.example/owner_api_v2/point/draft_save/";

                            mClient.post(apiUrl, mRequestParams, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    loadingView.show();
                                }
                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                                {
                                    loadingView.hide();
                                    // A reply that is not JSON, or lacks the transaction or
                                    // cart_list key, throws JSONException; the empty catch then
                                    // leaves the dialog open and skips the callback.
                                    String str = new String(responseBody);
                                    try {
                                        final JSONObject json = new JSONObject(str);

                                        String transactionJson = json.getString("transaction");
                                        final Transaction transaction = new Transaction(transactionJson);

                                        String cartListJson = json.getString("cart_list");
                                        // Each array element becomes one Cart in order; an empty
                                        // array yields an empty list.
                                        JSONArray jcartArray = new JSONArray(cartListJson);

                                        final LinkedList<Cart> cartList = new LinkedList<>();
                                        if(jcartArray.length()>0){
                                            for(int i=0; i<jcartArray.length(); i++)
                                            {
                                                String cartJson = jcartArray.getString(i);
                                                cartList.add(new Cart(cartJson));
                                            }
                                        }
                                        // The caller's transaction gets the name and DRAFT status,
                                        // while the callback receives the separate Transaction
                                        // built from the reply.
                                        mTransaction.setDraftName(newDraftName);
                                        mTransaction.setStatus("DRAFT");
                                        onDraft.onResponse(transaction,cartList);
                                        dialog.dismiss();
                                    } catch (JSONException e) {}
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                                {
                                    // On failure the dialog stays open for another try and the
                                    // callback is not called.
                                    loadingView.hide();
                                }
                            });
                        }

                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener(){
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Set before requestFocus so gaining focus selects the prefilled text and typing
                // replaces it.
                edtTransactionDraftName.setSelectAllOnFocus(true);
                edtTransactionDraftName.requestFocus();
            }
        };
        builder.title("Simpan Ke Antrian").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_transaction_draft_form);
        builder.build(this.mContext).show();
    }

}
