/*
 * Shows a dialog for changing an order's tax percentage and posts the new value to the server.
 * `open` fills the field from the order or a stored preference. The save button sends the order's
 * uxid and the parsed percent. On an OK reply the order, its items and its banks are rebuilt from
 * the JSON and passed to `OnUpdate` before the dialog closes. One `onProcess` flag per instance
 * blocks a second post until the first succeeds or fails.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Bank;
import com.peldetor.id.owner.model.Item;
import com.peldetor.id.owner.model.Order;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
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

public class OrderTaxForm {

    Context mContext;
    AppPreferences appPreferences;
    Loading loading;

    /**
     * Receives the order, items and banks rebuilt from one OK reply. It is not called on cancel,
     * on a failed request or on a non-OK status.
     */
    public interface OnUpdate{
        void onResponse(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList);
    }

    /**
     * Replaced by the argument of `open`, then again by the order parsed from `order_info`. After
     * an OK save it no longer refers to the object the caller passed in.
     */
    Order mOrder = new Order();

    /**
     * Each OK reply assigns new lists rather than clearing these, so lists already handed to a
     * callback are not changed by a later save.
     */
    LinkedList<Item> mItemList = new LinkedList<>();
    LinkedList<Bank> mBankList = new LinkedList<>();

    /**
     * Set just before a post and cleared in both `onSuccess` and `onFailure`; while true, save
     * clicks return at once.
     */
    boolean onProcess = false;
    public OrderTaxForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appPreferences = new AppPreferences(mContext);
    }

    public void open(Order order, final OnUpdate onUpdate){
        mOrder = order;
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                final EditText edtOrderTaxPercent = (EditText) dialog.findViewById(R.id.edtOrderTaxPercent);
                String order_tax_default = appPreferences.getString("order_tax_default", "10");
                edtOrderTaxPercent.setText(mOrder.getTaxPercent() > 0? StringFunc.toDollar(mOrder.getTaxPercent()) : order_tax_default);
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The typed value is saved as the next default and written into mOrder
                        // only after the server answers with an OK status.
                        final String numberOr = edtOrderTaxPercent.getText().toString().trim();

                        // The guard runs before any request is built, so a double tap while the
                        // first post is pending sends nothing.
                        if (onProcess) {
                            return;
                        }
                        onProcess = true;
                        AsyncHttpClient client = new AsyncHttpClient();
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(myCookieStore);
                        RequestParams params = new RequestParams();

                        params.put("order_uxid", mOrder.getUxid());
                        params.put("order_tax_percent", StringFunc.dollarToDouble(numberOr));

                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner.example/owner_api_v2/order/order_tax_update/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // The flag and spinner are cleared before parsing, so a body that
                                // is not JSON still frees the form for another try.
                                onProcess = false;
                                loading.hide();
                                String response = new String(responseBody);

                                try {
                                    JSONObject jObj = new JSONObject(response);
                                    try {
                                        String message = jObj.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                        // do nothing
                                    }

                                    // A non-OK status leaves the dialog open and the order
                                    // unchanged. A missing status, `order_info`, `item_list` or
                                    // `bank_list` key throws into the outer catch, which drops the
                                    // reply. If that throw comes after the preference save below,
                                    // the new default is kept while the callback is skipped.
                                    if (jObj.getString("status").equals("OK")){
                                        appPreferences.saveString("order_tax_default", numberOr);
                                        mOrder.setTaxPercent(StringFunc.dollarToDouble(numberOr));
                                        String mOrderInfo = jObj.getString("order_info");
                                        mOrder = new Order(mOrderInfo);

                                        // Each array element string becomes one model object, so
                                        // an empty array yields an empty list, not null.
                                        String item_list = jObj.getString("item_list");
                                        mItemList = new LinkedList<>();
                                        JSONArray arrItemList = new JSONArray(item_list);
                                        if (arrItemList.length() > 0){
                                            for (int i=0; i< arrItemList.length(); i++){
                                                String mItemInfo = arrItemList.getString(i);
                                                Item mItem = new Item(mItemInfo);
                                                mItemList.add(mItem);
                                            }
                                        }

                                        String bank_list = jObj.getString("bank_list");
                                        mBankList = new LinkedList<>();
                                        JSONArray arrBankList = new JSONArray(bank_list);
                                        if (arrBankList.length() > 0){
                                            for (int i=0; i< arrBankList.length(); i++){
                                                String mBankInfo = arrBankList.getString(i);
                                                Bank mBank = new Bank(mBankInfo);
                                                mBankList.add(mBank);
                                            }
                                        }

                                        onUpdate.onResponse(mOrder, mItemList, mBankList);
                                        // Dismissal follows the callback, so the caller receives
                                        // the new data before the dialog goes away.
                                        dialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    // do nothing
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                onProcess = false;
                                loading.hide();
                            }
                        });
                    }
                });

                // Cancelling closes the dialog without a request and without calling `onUpdate`.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets the first keystroke replace the prefilled percent.
                edtOrderTaxPercent.setSelectAllOnFocus(true);
                edtOrderTaxPercent.requestFocus();
            }
        };

        builder
                .title("Pajak")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_order_tax_form);

        Dialog mDialog = builder.build(mContext);
        mDialog.show();

    }

}
