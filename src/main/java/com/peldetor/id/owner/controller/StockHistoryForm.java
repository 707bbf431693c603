/*
 * open builds a full-screen dialog with a list and a progress view, then runs the first stockLoad.
 * stockLoad posts the product uxid and the number of rows already shown to product_stock_history,
 * then appends one formatted line per movement. Scrolling to the last row calls stockLoad again,
 * which gives paged loading. onLoad and end are shared by the scroll listener and the response
 * callbacks: one page loads at a time, and an empty page stops further loads.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Product;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.mymaterial.widget.TextView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's stock movements, newest first: date, change, the stock after it and the note. The
 * next page loads when the list is scrolled to its end.
 */
public class StockHistoryForm {

    Context mContext;
    /**
     * Kept for stockLoad, which reads its uxid for the request and its unit for each row.
     */
    Product mProduct;
    ProgressView progressView;
    /**
     * The adapter's row count also serves as the paging offset sent to the server.
     */
    ArrayAdapter<String> stockAdapter;
    /**
     * True while a page request runs; it stops the scroll listener from sending duplicates.
     */
    boolean onLoad = false;
    /**
     * Set once a page comes back empty; after that, stockLoad sends nothing on this instance.
     */
    boolean end = false;

    public StockHistoryForm(Context context) {
        mContext = context;
    }

    public void open(final Product product) {
        mProduct = product;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                ((TextView) dialog.findViewById(R.id.txtTitle)).setText("Riwayat Stok " + product.getName());
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                // The adapter is created here, so stockLoad must not run before the dialog is
                // built; open's first load comes at the end of this method.
                stockAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, new ArrayList<String>());
                listView.setAdapter(stockAdapter);
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                    }

                    @Override
                    public void onScroll(AbsListView view, int first, int visible, int total) {
                        // onScroll fires often. total > 0 ignores the empty list, and first +
                        // visible >= total means the last row is visible; for example, 20 rows
                        // with 12 first and 8 visible loads the next page.
                        if (total > 0 && first + visible >= total) stockLoad();
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // The first page has to be requested here, because the scroll listener never fires
                // a load while the list is empty.
                stockLoad();
            }
        };
        builder.positiveAction("TUTUP").contentView(R.layout.sika_mdl_cart_history_modal);
        builder.build(mContext).show();
    }

    private void stockLoad() {
        if (onLoad || end) return;
        onLoad = true;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        params.put("product_uxid", mProduct.getUxid());
        // last_count is the number of rows held; after a first page of 20 rows, the next request
        // sends 20.
        params.put("last_count", stockAdapter.getCount());
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/product/product_stock_history/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onLoad = false;
                progressView.setVisibility(View.GONE);
                try {
                    JSONArray list = new JSONArray(new JSONObject(new String(responseBody)).getString("stock_list"));
                    // end is set before the loop, from this page's length alone.
                    end = list.length() == 0;
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject stock = list.getJSONObject(i);
                        double amount = stock.optDouble("stock_amount", 0);
                        // Each row has the date-time, then on a new line the amount (a "+" only
                        // for amounts above zero), the unit, the balance after the movement and
                        // the note.
                        stockAdapter.add(TimeFunc.getDateTimeId(stock.optInt("stock_timestamp")) + "\n"
                                + (amount > 0 ? "+" : "") + StringFunc.toRupiah(amount) + " " + mProduct.getUnit()
                                + "  (stok " + StringFunc.toRupiah(stock.optDouble("stock_balance", 0)) + ")  " + stock.optString("stock_note"));
                    }
                } catch (JSONException e) {
                    // A malformed reply keeps any rows appended before the error and shows a short
                    // toast.
                    Toast.makeText(mContext, "Gagal memuat riwayat stok", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure is silent; the next scroll to the last row tries the same offset
                // again.
                onLoad = false;
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
