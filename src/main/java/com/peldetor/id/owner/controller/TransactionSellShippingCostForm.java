/*
 * Shows a dialog for editing a sale's shipping description and shipping cost, posts both values to
 * the shipping-cost update endpoint, and passes the transaction and cart list parsed from the
 * reply to the caller. edit keeps the given transaction in mTransaction, and onBuildDone fills the
 * fields from it. The save handler writes the edited values back into that same object before the
 * request is sent. The callback runs and the dialog closes only when the reply parses and holds
 * both "transaction" and "cart_list". Otherwise the dialog stays open.
 */
package com.peldetor.id.owner.controller;

import android.app.ActionBar;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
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

public class TransactionSellShippingCostForm {
    Context mContext;

    /**
     * Receives objects built from the server reply, not the Transaction that was passed to edit.
     */
    public interface OnShipping {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    /**
     * Supplies the "protocolHost" prefix used to build the request URL.
     */
    AppPreferences appPreferences;

    public TransactionSellShippingCostForm(final Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Starts as an empty Transaction so the field is never null, and edit replaces it with the
     * caller's object. Later saves therefore change the caller's instance directly.
     */
    Transaction mTransaction = new Transaction();

    public void edit(final Transaction transaction, final OnShipping onShipping) {
        mTransaction = transaction;

        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.WRAP_CONTENT);

                // EditText shipping detail
                final EditText edtTransactionShippingDetail = (EditText) dialog.findViewById(R.id.edtTransactionShippingDetail);
                // TextUtils.isEmpty is true for both null and "". Either case puts a fixed default
                // label into the transaction itself, even if the dialog is later cancelled.
                if( TextUtils.isEmpty(mTransaction.getShippingDetail()) ) {
                    mTransaction.setShippingDetail("Biaya Pengiriman");
                }
                edtTransactionShippingDetail.setText(mTransaction.getShippingDetail());

                // EditText shipping weight
                final EditText edtTransactionWeight = (EditText) dialog.findViewById(R.id.edtTransactionWeight);
                // Weight is only shown, formatted. The field is disabled and its value is never
                // read back or sent.
                edtTransactionWeight.setText(StringFunc.toDollar(mTransaction.getWeight()));
                edtTransactionWeight.setEnabled(false);

                // EditText shipping cost
                final EditText edtTransactionShippingCost = (EditText) dialog.findViewById(R.id.edtTransactionShippingCost);
                // A cost of zero or below shows as "0" and a positive cost is formatted, so a
                // negative stored cost also starts at "0".
                String transaction_shipping_cost = mTransaction.getShippingCost() > 0 ? StringFunc.toDollar(mTransaction.getShippingCost()) : "0";
                // The watcher is attached before setText so that the initial value also goes
                // through its formatting.
                edtTransactionShippingCost.addTextChangedListener(new NumberUSDTextWatcher(edtTransactionShippingCost));
                edtTransactionShippingCost.setText(StringFunc.toDollar(transaction_shipping_cost));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The trimmed detail and the parsed cost overwrite mTransaction before the
                        // request. A failed save still leaves the caller's object edited.
                        mTransaction.setShippingDetail(edtTransactionShippingDetail.getText().toString().trim());
                        mTransaction.setShippingCost(StringFunc.dollarToDouble(edtTransactionShippingCost.getText().toString().trim()));


                        // Each press of save creates a new loading view and HTTP client, so
                        // pressing twice sends two requests.
                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();

                        // Uses the app's persisted cookie store, so cookies saved by earlier
                        // requests are sent with this one.
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(myCookieStore);

                        RequestParams params = new RequestParams();
                        params.put("shipping_detail", mTransaction.getShippingDetail());
                        params.put("shipping_cost", StringFunc.toDollar(mTransaction.getShippingCost()));
                        client.post(appPreferences.getString("protocolHost", "https://")  +"shop.example/owner_api_v2/sell/shipping_cost_update/", params, new AsyncHttpResponseHandler() {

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
                                    // An empty array leaves the cart list empty. Each element is
                                    // handed to Cart as its JSON string.
                                    if( jsonArray.length() > 0 ) {
                                        for( int i=0; i< jsonArray.length(); i++ ) {
                                            final String strCart = jsonArray.getString(i);
                                            carts.add(new Cart(strCart));
                                        }
                                    }
                                    // The caller is notified before the dialog is dismissed.
                                    onShipping.onResponse(transaction, carts);
                                    dialog.dismiss();
                                } catch (JSONException e) {

                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // Only the spinner is hidden, so the dialog stays open with the
                                // user's input for another try.
                                loadingView.hide();
                            }
                        });

                    }
                });

                // Cancel sends nothing and only closes the dialog. Any default detail set while
                // the dialog was built stays in the transaction.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focus goes to the cost field with its text selected, so typing replaces the
                // preset value.
                edtTransactionShippingCost.setSelectAllOnFocus(true);
                edtTransactionShippingCost.requestFocus();
            }
        };

        // The layout set here must contain the three EditText ids looked up in onBuildDone.
        builder.title("Biaya Pengiriman")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_transaction_shipping_cost_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
