/*
 * Shows a dialog of a product's past purchase prices and returns the row the user taps. One open
 * takes a supplier id and shows a content-width dialog; the other takes only the product, sends an
 * empty supplier id and spans the full width. Both build the adapter and progressView in
 * onBuildDone and then call dataLoad, which posts the ids and fills the list from the reply's
 * "cart_list". The list is cleared only when a reply arrives, and reply parse errors show a toast.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.BuyCartHistorySelectAdapter;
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

public class CartHistorySupplierSelectModal {

    Context mContext;
    /**
     * Reassigned by every open; the HTTP callbacks read this field and progressView when they
     * fire, so a reply fills the most recently built dialog.
     */
    BuyCartHistorySelectAdapter buyCartHistorySelectAdapter;
    ProgressView progressView;

    public CartHistorySupplierSelectModal (Context context) {

        mContext = context;

    }

    /**
     * Gets the tapped row's Cart before the dialog is dismissed; both open variants use it.
     */
    public interface OnSelect {
        void onClick(Cart cart);
    }

    public void open (final String productUxid, final String supplierUxid, final OnSelect onSelect) {

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("RIWAYAT HARGA");

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);

                buyCartHistorySelectAdapter = new BuyCartHistorySelectAdapter(mContext, R.layout.sika_a_cart_select_adapter, new LinkedList<Cart>());
                listView.setAdapter(buyCartHistorySelectAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Cart cart = buyCartHistorySelectAdapter.getItem(position);
                        onSelect.onClick(cart);
                        dialog.dismiss();

                    }
                });

                // dataLoad uses the fields set just above, so the call has to stay after them.
                dataLoad(productUxid, supplierUxid);
            }
        };

        builder.contentView(R.layout.sika_mdl_cart_history_modal);

        Dialog positiveAction = builder.build(mContext);
        positiveAction.show();
    }


    /**
     * Differs from the overload above only in the MATCH_PARENT width and in passing an empty
     * string as the supplier id.
     */
    public void open (final String productUxid, final OnSelect onSelect) {

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("RIWAYAT HARGA");

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);

                buyCartHistorySelectAdapter = new BuyCartHistorySelectAdapter(mContext, R.layout.sika_a_cart_select_adapter, new LinkedList<Cart>());
                listView.setAdapter(buyCartHistorySelectAdapter);

                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        Cart cart = buyCartHistorySelectAdapter.getItem(position);
                        onSelect.onClick(cart);
                        dialog.dismiss();

                    }
                });

                dataLoad(productUxid, "");


            }
        };

        builder.contentView(R.layout.sika_mdl_cart_history_modal);

        Dialog positiveAction = builder.build(mContext);
        positiveAction.show();

    }

    private void dataLoad(String productUxid, String supplierUxid) {

        AsyncHttpClient myClient = new AsyncHttpClient();

        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
        myClient.setCookieStore(myCookieStore);

        final AppPreferences appPreferences = new AppPreferences(mContext);
        RequestParams params = new RequestParams();
        params.put("product_uxid", productUxid);
        params.put("supplier_uxid", supplierUxid);
        myClient.post(appPreferences.getString("protocolHost", "https://") + "api.example/owner_api_v2/product/product_price_history_supplier/", params, new AsyncHttpResponseHandler() {

            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Clearing here, not before the request, keeps the previous rows visible while
                // loading and after a failed request; any reply, even one that fails to parse,
                // leaves only what it parses.
                buyCartHistorySelectAdapter.clear();
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);
                JSONObject mJsonObject = null;

                try {
                    mJsonObject = new JSONObject(response);


                } catch (JSONException e) {
                    // A body that is not JSON ends here with a message.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                    return;
                }

                // A missing "cart_list" or an unreadable element jumps to the catch below and
                // shows the toast; rows added before it stay.
                try {
                    String readCart = mJsonObject.getString("cart_list");


                    JSONArray jsonArrCart = new JSONArray(readCart);
                    if (jsonArrCart.length() > 0) {
                        for (int i = 0; i < jsonArrCart.length(); i++) {
                            String readCartObject = jsonArrCart.getString(i);
                            final Cart cart = new Cart(readCartObject);

                            // Matching on uxid updates an existing row instead of adding a
                            // duplicate.
                            if(buyCartHistorySelectAdapter.exists(cart.getUxid())) {
                                buyCartHistorySelectAdapter.update(cart);
                            } else {
                                buyCartHistorySelectAdapter.add(cart);
                            }
                        }
                    }

                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            // Network failures only hide the progress view, without a toast, and the old rows are
            // kept because clear runs only in onSuccess.
            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
