/*
 * Shows a dialog for naming a transaction and saving it as a draft through the rbuy endpoint. open
 * stores the caller's transaction in mTransaction, and onBuildDone prefills the name field, maps
 * both Enter keys to the save button and wires save and cancel. Save posts the trimmed name
 * asynchronously. A parsable reply marks the caller's transaction as a draft, passes the reply's
 * transaction and cart lines to OnDraft and closes the dialog. An unparsable reply shows a toast
 * instead.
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

public class TransactionRbuyDraftForm {
    Context mContext;

    AppPreferences appPreferences;
    /**
     * Holds the caller's object after open, so changes made here after a save are seen by the
     * caller.
     */
    Transaction mTransaction = new Transaction();

    /**
     * Receives the reply's transaction and cart list; only a parsed reply that follows a non-empty
     * name reaches it.
     */
    public interface OnDraft {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    public TransactionRbuyDraftForm(Context context){
        this.mContext = context;
        this.appPreferences = new AppPreferences(this.mContext);
    }

    /**
     * Returns once the dialog is shown; the save request, if any, runs later from the save button.
     */
    public void open(Transaction transaction, final OnDraft onDraft){
        this.mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionDraftName = (EditText)dialog.findViewById(R.id.edtTransactionDraftName);
                String draftName = mTransaction.getDraftName();
                // Falls back to the transaction number when no draft name is set, so the field
                // starts blank only when both are empty.
                edtTransactionDraftName.setText((TextUtils.isEmpty(draftName))?mTransaction.getNumber():draftName);

                edtTransactionDraftName.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Acting on key-down alone keeps a single Enter press from saving twice,
                        // and returning true stops the field from also handling the key.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN)
                                && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            dialog.positiveActionPerformClick();

                            return true;
                        }

                        // The numeric keypad Enter has its own key code and triggers the same
                        // save.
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

                        final String draftName = edtTransactionDraftName.getText().toString().trim();

                        // Whitespace-only input trims to empty, so nothing is sent and the dialog
                        // stays open.
                        if(!TextUtils.isEmpty(draftName)){
                            final LoadingView loadingView = new LoadingView(mContext);

                            AsyncHttpClient mClient = new AsyncHttpClient();

                            // Attaches the persistent cookie store so cookies kept from earlier
                            // requests go out with this post.
                            mClient.setCookieStore(new PersistentCookieStore(mContext));

                            RequestParams mRequestParams = new RequestParams();
                            mRequestParams.put("draft_name",draftName);

                            String apiUrl = appPreferences.getString("protocolHost","https://");
                            apiUrl += "shop.example/owner_api_v2/rbuy/draft_save/";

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

                                        String transactionJson = json.getString("transaction");
                                        final Transaction transaction = new Transaction(transactionJson);

                                        String cartListJson = json.getString("cart_list");
                                        // cart_list is fetched as text and parsed again as an
                                        // array; missing keys or bad JSON jump to the toast below.
                                        JSONArray jcartArray = new JSONArray(cartListJson);

                                        final LinkedList<Cart> cartList = new LinkedList<>();
                                        if(jcartArray.length()>0){
                                            for(int i=0; i<jcartArray.length(); i++)
                                            {
                                                String cartJson = jcartArray.getString(i);
                                                cartList.add(new Cart(cartJson));
                                            }
                                        }
                                        // These updates reach the caller's transaction only after
                                        // parsing succeeds, so an unreadable reply leaves its
                                        // draft name and status unchanged.
                                        mTransaction.setDraftName(draftName);
                                        mTransaction.setStatus("DRAFT");
                                        onDraft.onResponse(transaction,cartList);
                                        dialog.dismiss();
                                    } catch (JSONException e) {
                                        // A reply that cannot be parsed keeps the dialog open and
                                        // reports the failure to the user; the callback is
                                        // skipped.
                                        Toast.makeText(mContext, "Gagal menyimpan draft", Toast.LENGTH_LONG).show();
                                    }
                                }
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                                {
                                    // A failed request only hides the loading view, leaving the
                                    // dialog open with the typed name.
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

                // Called before requestFocus so that focusing selects the whole prefilled name.
                edtTransactionDraftName.setSelectAllOnFocus(true);
                edtTransactionDraftName.requestFocus();
            }
        };
        builder.title("Simpan Ke Antrian").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_transaction_draft_form);
        builder.build(this.mContext).show();
    }

}
