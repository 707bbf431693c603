/*
 * Shows a dialog for changing a transaction's number and saving it through the rbuy number
 * endpoint. edit stores the caller's transaction in mTransaction, and onBuildDone prefills the
 * number field and wires save and cancel. Save writes the trimmed number into the caller's
 * transaction and posts it asynchronously. When the reply parses, it passes the reply's
 * transaction and cart lines to OnNumber and closes the dialog.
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

public class TransactionRbuyNumberForm {
    Context mContext;

    AppPreferences appPreferences;
    /**
     * Holds the caller's object after edit, so setNumber below updates it in place.
     */
    Transaction mTransaction = new Transaction();

    /**
     * Reached only when a save's reply parses; cancelling, a failed post or an unreadable reply
     * never call it.
     */
    public interface OnNumber {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    public TransactionRbuyNumberForm(Context context){
        this.mContext = context;
        this.appPreferences = new AppPreferences(this.mContext);
    }

    /**
     * Returns as soon as the dialog shows; the update is posted later by the save button.
     */
    public void edit(Transaction transaction, final OnNumber onNumber){
        this.mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionNumber = (EditText)dialog.findViewById(R.id.edtTransactionNumber);
                edtTransactionNumber.setText(mTransaction.getNumber());

                dialog.positiveActionClickListener(new View.OnClickListener(){
                    public void onClick(View v) {

                        // Updated before the post, so the caller's transaction keeps the new
                        // number even if the request fails; for example, typing " 0042 " stores
                        // 0042.
                        mTransaction.setNumber(edtTransactionNumber.getText().toString().trim());

                        final LoadingView loadingView = new LoadingView(mContext);

                        AsyncHttpClient mClient = new AsyncHttpClient();

                        mClient.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams mRequestParams = new RequestParams();
                        // Any trimmed text is sent, including an empty string, since no check
                        // comes first.
                        mRequestParams.put("transaction_number",mTransaction.getNumber());

                        String apiUrl = appPreferences.getString("protocolHost","https://");
                        apiUrl += "shop.example/owner_api_v2/rbuy/transaction_number_update/";

                        mClient.post(apiUrl, mRequestParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // Shown when the request begins; both the success and failure
                                // handlers hide it.
                                loadingView.show();
                            }
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                            {
                                loadingView.hide();
                                String str = new String(responseBody);
                                try {
                                    // Non-JSON text or a missing transaction or cart_list key
                                    // throws JSONException, which the empty catch ends without a
                                    // callback or dismissal.
                                    final JSONObject json = new JSONObject(str);

                                    String transactionJson = json.getString("transaction");
                                    final Transaction transaction = new Transaction(transactionJson);

                                    String cartListJson = json.getString("cart_list");
                                    JSONArray jcartArray = new JSONArray(cartListJson);

                                    final LinkedList<Cart> cartList = new LinkedList<>();
                                    // Each array element becomes one Cart, in order; an empty
                                    // array gives an empty list.
                                    if(jcartArray.length()>0){
                                        for(int i=0; i<jcartArray.length(); i++)
                                        {
                                            String cartJson = jcartArray.getString(i);
                                            cartList.add(new Cart(cartJson));
                                        }
                                    }
                                    // Passes the reply's Transaction, built separately from
                                    // mTransaction, together with its carts.
                                    onNumber.onResponse(transaction,cartList);
                                    dialog.dismiss();
                                } catch (JSONException e) {}
                            }
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                            {
                                // A failed request leaves the dialog open with the edited number
                                // still in the field.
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

                // Called before requestFocus so the prefilled number is selected and typing
                // replaces it.
                edtTransactionNumber.setSelectAllOnFocus(true);
                edtTransactionNumber.requestFocus();
            }
        };
        builder.title("Edit Nomor Transaksi").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_transaction_number_form);
        builder.build(this.mContext).show();
    }

}
