/*
 * Shows a dialog for setting a sale's tax percentage, posts it to the tax update endpoint, and
 * hands the caller the transaction and cart list parsed from the reply. open stores the given
 * transaction in mTransaction, and onBuildDone presets the field from that transaction or from a
 * saved default. Save first records the typed text as the new default in preferences, then writes
 * the parsed percentage into the transaction and sends it. The callback runs and the dialog closes
 * only when the reply parses with both expected keys.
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
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionSellTaxForm {
    Context mContext;

    /**
     * Receives objects built from the server reply rather than the Transaction passed to open.
     */
    public interface OnTax {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    /**
     * Supplies both the "protocolHost" URL prefix and the saved default tax text.
     */
    AppPreferences appPreferences;

    public TransactionSellTaxForm(final Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Placeholder until open assigns the caller's object, whose tax field save then changes in
     * place.
     */
    Transaction mTransaction = new Transaction();

    public void open(final Transaction transaction, final OnTax onTax) {
        mTransaction = transaction;

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

                // EditText tax_percent
                final EditText edtTransactionTaxPercent = (EditText) dialog.findViewById(R.id.edtTransactionTaxPercent);

                // The last value saved through this dialog, or "10" if none was ever saved.
                String transaction_tax_default = appPreferences.getString("transaction_tax_default", "10");
                // A stored percent above zero is shown formatted. Zero or below falls back to the
                // saved default, so a transaction with tax 0 opens showing, for example, "10".
                edtTransactionTaxPercent.setText(mTransaction.getTaxPercent() > 0 ? StringFunc.toDollar(mTransaction.getTaxPercent()) : transaction_tax_default);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String strTxPercent = edtTransactionTaxPercent.getText().toString().trim();
                        // The raw trimmed text becomes the next default before the request. A
                        // failed or rejected save still changes what the next open shows.
                        appPreferences.saveString("transaction_tax_default", strTxPercent);
                        // dollarToDouble turns the typed text into the number stored on the
                        // transaction.
                        mTransaction.setTaxPercent(StringFunc.dollarToDouble(strTxPercent));


                        // A fresh spinner and client are made per press of save, so each press
                        // posts again.
                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();

                        // Sends cookies persisted by earlier requests through the same store.
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(myCookieStore);

                        RequestParams params = new RequestParams();
                        params.put("tax_percent", StringFunc.toDollar(mTransaction.getTaxPercent()));
                        client.post(appPreferences.getString("protocolHost", "https://")  +"shop.example/owner_api_v2/sell/tax_update/", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                loadingView.hide();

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
                                    // An empty array gives an empty cart list. Each element string
                                    // becomes one Cart.
                                    if( jsonArray.length() > 0 ) {
                                        for( int i=0; i< jsonArray.length(); i++ ) {
                                            final String strCart = jsonArray.getString(i);
                                            carts.add(new Cart(strCart));
                                        }
                                    }
                                    // Notifies the caller first, then closes the dialog.
                                    onTax.onResponse(transaction, carts);
                                    dialog.dismiss();
                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // The spinner hides but the dialog remains open, even though the
                                // default was already saved.
                                loadingView.hide();
                            }
                        });
                    }
                });

                // Cancel sends nothing and leaves both the transaction and the saved default as
                // they were.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focus goes to the percent field with its text selected, so typing replaces the
                // preset.
                edtTransactionTaxPercent.setSelectAllOnFocus(true);
                edtTransactionTaxPercent.requestFocus();
            }
        };

        builder.title("Pajak Transaksi")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_transaction_tax_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
