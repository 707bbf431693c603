/*
 * Edits the discount of a purchase transaction in a dialog and saves it through the owner API. The
 * form works on the caller's Transaction object itself. The value field and the type switch start
 * from it, and the typed value is written into it before posting. The chosen type is written only
 * after the server replies with a parseable transaction and cart list. On that reply the caller
 * gets a fresh Transaction and cart list built from the JSON, then the dialog closes. A parse
 * error or a failed request leaves the dialog open with no callback.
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
import com.gentatekno.mymaterial.widget.Switch;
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

public class TransactionBuyDiscountForm {

    Context mContext;
    AppPreferences appPreferences;
    /**
     * Replaced by the caller's object in open, so setDiscountValue and setDiscountType change that
     * shared instance. The empty Transaction here is only what the field holds before open is
     * first called.
     */
    Transaction mTransaction = new Transaction();


    /**
     * Receives the transaction and cart lines parsed from the server reply, not the object held in
     * mTransaction.
     */
    public interface OnDiscount{
        public void onResponse(Transaction transaction, LinkedList<Cart> cartLinkedList);
    }

    public TransactionBuyDiscountForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    public void open(final Transaction transaction, final OnDiscount onDiscount){
        mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtTransactionDiscountValue =
                        (com.gentatekno.mymaterial.widget.EditText) dialog
                                .findViewById(R.id.edtTransactionDiscountValue);
                // A positive discount is shown in StringFunc's dollar text form. Zero or a
                // negative value shows plain 0, e.g. a value of 0.0 gives "0".
                edtTransactionDiscountValue.setText(mTransaction.getDiscountValue()>0?StringFunc.toDollar(mTransaction.getDiscountValue()):"0");

                // The switch is on for PERCENTAGE and off for any other type, including MONEY.
                boolean checked = mTransaction.getDiscountType().equals("PERCENTAGE");

                Switch swTransactionDiscountType = (Switch)  dialog.findViewById(R.id.swTransactionDiscountType);
                swTransactionDiscountType.setChecked(checked);
                // The type is kept aside when the switch flips and written to the transaction
                // only after a successful save.
                final String[] discountType = {mTransaction.getDiscountType()};
                // Anonymous listeners can only capture effectively final locals. The one-element
                // array is a mutable slot shared by this listener and the save handler.
                swTransactionDiscountType.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean isChecked) {
                        String discount_type = isChecked?"PERCENTAGE":"MONEY";
                        discountType[0] = discount_type;
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The text is parsed back with dollarToDouble and stored on the caller's
                        // transaction at once, before any request is made.
                        double discount_value = StringFunc.dollarToDouble(edtTransactionDiscountValue.getText().toString().trim());
                        mTransaction.setDiscountValue(discount_value);

                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();

                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        params.put("discount_type", discountType[0]);
                        params.put("discount_value", StringFunc.toDollar(mTransaction.getDiscountValue()));

                        // Send Data
                        client.post(new AppPreferences(mContext).getString("protocolHost","https://")+"shop.example/owner_api_v2/buy/discount_update/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // called before request is started
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] isSuccess) {
                                loadingView.hide();
                                String stateinfo = new String(isSuccess);

                                try {
                                    // The reply must carry both transaction and cart_list.
                                    // getString throws when either is missing, and the empty catch
                                    // below then drops the whole reply.
                                    JSONObject wrapArray = new JSONObject(stateinfo);

                                    String transactionStr = wrapArray.getString("transaction");
                                    Transaction t = new Transaction(transactionStr);

                                    String cartListStr = wrapArray.getString("cart_list");
                                    JSONArray cartListArray = new JSONArray(cartListStr);

                                    LinkedList<Cart> cartList = new LinkedList<Cart>();
                                    // The length check only skips the loop, so an empty cart_list
                                    // gives an empty list for the callback. A single bad entry
                                    // throws and cancels every step after it, including the type
                                    // update.
                                    if(cartListArray.length()>0)
                                        for(int i=0; i< cartListArray.length();i++){
                                            Cart c = new Cart(cartListArray.getString(i));
                                            cartList.add(c);
                                        }

                                    // The type is committed before the callback, so onResponse
                                    // code that reads the caller's transaction sees the new type.
                                    // Dismiss comes last.
                                    mTransaction.setDiscountType(discountType[0]);
                                    onDiscount.onResponse(t,cartList);
                                    dialog.dismiss();

                                } catch (JSONException e) {
                                }
                            }

                            // Only the loading view is hidden. The discount value already
                            // set on the transaction stays as it is.
                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // called when the request fails
                                loadingView.hide();

                            }
                        });
                    }
                });

                // BATAL closes without a request. A switch change is dropped, because the type is
                // only written after a successful save.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets the shown value be replaced by typing rather than
                // appended to.
                edtTransactionDiscountValue.setSelectAllOnFocus(true);
                edtTransactionDiscountValue.requestFocus();
            }
        };
        builder.title("Diskon Transaksi")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_transaction_discount_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
