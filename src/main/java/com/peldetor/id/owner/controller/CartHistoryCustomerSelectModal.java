/*
 * Shows a dialog of a product's past sale prices for one customer and returns the row the user
 * taps. open builds the dialog, and its onBuildDone fills the progressView and adapter fields
 * before calling dataLoad, which needs both, so dataLoad only runs after the views exist. dataLoad
 * posts the product and customer ids and fills the adapter from the "cart_list" array in the
 * reply. Tapping a row hands its Cart to the caller's OnSelect and closes the dialog; load
 * failures only hide the progress view.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.SellCartHistorySelectAdapter;
import com.peldetor.id.owner.model.Cart;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.mymaterial.widget.TextView;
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

public class CartHistoryCustomerSelectModal {

    AppPreferences appPreferences;
    Context mContext;
    /**
     * Both this and progressView are replaced on every open; the HTTP callbacks read the fields
     * when they run, so a reply always lands in the most recently built dialog.
     */
    SellCartHistorySelectAdapter sellCartHistorySelectAdapter;
    ProgressView progressView;
    public CartHistoryCustomerSelectModal (Context context) {

        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Receives the Cart of the tapped row; it runs before the dialog is dismissed.
     */
    public interface OnSelect {
        void onClick(Cart cart);
    }

    public void open (final String productUxid, final String customerUxid, final OnSelect onSelect) {

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("RIWAYAT HARGA");

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);

                sellCartHistorySelectAdapter = new SellCartHistorySelectAdapter(mContext, R.layout.sika_a_cart_select_adapter, new LinkedList<Cart>());
                listView.setAdapter(sellCartHistorySelectAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Cart cart = sellCartHistorySelectAdapter.getItem(position);
                        onSelect.onClick(cart);
                        dialog.dismiss();

                    }
                });

                dataLoad(productUxid, customerUxid);
            }
        };

        builder.contentView(R.layout.sika_mdl_cart_history_modal);

        Dialog positiveAction = builder.build(mContext);
        positiveAction.show();
    }

    private void dataLoad(String productUxid, String customerUxid) {


        // Clearing before the request means the list is empty while the progress view spins, and
        // it stays empty if the request fails.
        sellCartHistorySelectAdapter.clear();

        AsyncHttpClient myClient = new AsyncHttpClient();

        // Cookies kept by loopj's persistent store are attached, so the server sees the session
        // held from earlier requests.
        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        myClient.setCookieStore(myCookieStore);

        RequestParams params = new RequestParams();
        params.put("product_uxid", productUxid);
        params.put("customer_uxid", customerUxid);
        myClient.post(appPreferences.getString("protocolHost", "https://") + "api.example/owner_api_v2/product/product_price_history_customer/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                // The body is decoded with the platform default charset.
                String response = new String(responseBody);
                JSONObject mJsonObject = null;
                try {
                    mJsonObject = new JSONObject(response);


                } catch (JSONException e) {
                    // A reply that is not JSON ends here silently, with the list still empty.
                    return;
                }

                try {
                    String readCart = mJsonObject.getString("cart_list");


                    JSONArray jsonArrCart = new JSONArray(readCart);
                    // Each element is read as text and passed to the Cart constructor; a missing
                    // "cart_list" or an unreadable element lands in the empty catch, and rows
                    // added before it stay.
                    if (jsonArrCart.length() > 0) {
                        for (int i = 0; i < jsonArrCart.length(); i++) {
                            String readCartObject = jsonArrCart.getString(i);
                            final Cart cart = new Cart(readCartObject);

                            // Rows are matched by uxid: a uxid already in the adapter is updated
                            // instead of being added again.
                            if (sellCartHistorySelectAdapter.exists(cart.getUxid())) {
                                sellCartHistorySelectAdapter.update(cart);
                            } else {
                                sellCartHistorySelectAdapter.add(cart);
                            }
                        }
                    }

                } catch (JSONException e) {

                }

            }

            // No message is shown; the dialog stays open with an empty list.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });

    }
}
