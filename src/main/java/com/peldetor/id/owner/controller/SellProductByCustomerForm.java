/*
 * Shows one customer's product sales report in a full-screen dialog, covering one month, one year
 * or all time depending on which open overload is called. Each open builds the dialog, creates a
 * fresh list adapter and, from onBuildDone, starts a first load that clears the list and fills it
 * from the server. Every down-scroll then sends a follow-up request whose last_count is the
 * current row count, and the rows it returns are added or merged into the list. All three variants
 * share the same fields, so the progress view, adapter and customer id belong to whichever dialog
 * was opened last. Requests are asynchronous POSTs that carry persisted cookies, and each reply is
 * read from the report_cart_list array of a JSON object.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.ReportProductSellAdapter;
import com.peldetor.id.owner.model.Cart;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.listener.ListViewListener;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance can open any of the three variants; opening a second dialog reassigns progressView
 * and the adapter, so callbacks still pending from the first dialog then write into the second.
 */
public class SellProductByCustomerForm {
    /**
     * Used for the dialog, the adapter, cookie storage, preferences and toasts.
     */
    Context mContext;
    /**
     * Period values sent to the month and year endpoints; each open overload sets the ones its
     * variant sends before the first request.
     */
    String mBulan, mTahun;
    String mCustomerUxid;
    /**
     * Assigned only in onBuildDone, before any load is started, so the request callbacks that show
     * and hide it find it set.
     */
    ProgressView progressView;
    /**
     * Replaced by a new empty adapter on every open; the paging methods take their offset from its
     * getCount.
     */
    ReportProductSellAdapter reportProductSellAdapter;

    /**
     * Starts with the current month and year from TimeFunc and an empty customer id; every open
     * overload sets the id before a request is sent.
     */
    public SellProductByCustomerForm(Context mContext) {
        this.mContext = mContext;
        mBulan = TimeFunc.getMonth();
        mTahun = TimeFunc.getYear();
        mCustomerUxid = "";
    }

    /**
     * Month variant: stores the three values, then builds and shows the dialog. Loading starts
     * from onBuildDone rather than here because the list and progress views exist only once the
     * layout is built.
     */
    public void open(final String customerUxid, final String bulan, final String tahun){
        mCustomerUxid = customerUxid;
        mBulan = bulan;
        mTahun = tahun;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // Stretches the dialog to fill the screen in both directions.
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                ListView lv = (ListView) dialog.findViewById(R.id.listView);
                // Only downward scrolling is handled; each such event sends one more page request,
                // while upward scrolling does nothing.
                lv.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        dataOlder();
                    }
                });
                // Starts from a new empty list each time, so rows from an earlier dialog never
                // carry over.
                reportProductSellAdapter = new ReportProductSellAdapter(mContext, R.layout.sika_a_report_product_sell_adapter, new LinkedList<Cart>());
                lv.setAdapter(reportProductSellAdapter);

                // Closing only dismisses the dialog; no request is cancelled, so a reply arriving
                // afterwards still updates the adapter field.
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Called last so that progressView and the adapter are already assigned when
                // onStart or onSuccess runs.
                dataLoad();
            }
        };
        // The layout must contain the progressView and listView ids that onBuildDone looks up.
        builder.contentView(R.layout.sika_frm_sell_product_by_customer_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * First page for the month view: last_count 0 asks from the start, and onSuccess clears the
     * list before adding, so a repeated call replaces rows instead of stacking them.
     */
    private void dataLoad(){
        final String bulan = mBulan;
        final String tahun = mTahun;

        AsyncHttpClient client = new AsyncHttpClient();
        // Cookies stored by earlier requests are sent with this POST, and cookies set by the reply
        // are kept for later ones.
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        requestParams.put("last_count", 0);
        requestParams.put("customer_uxid", mCustomerUxid);
        requestParams.put("month", bulan);
        requestParams.put("year", tahun);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/report/sales_by_customer_month_load/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Stays visible for the whole round trip; onSuccess and onFailure both hide it,
                // and onRetry leaves it as it is.
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                // Decodes the body with the platform default charset.
                String response = new String(responseBody);

                // Cleared before parsing, so a reply that fails to parse leaves the list empty and
                // shows the toast.
                reportProductSellAdapter.clear();
                try {
                    JSONObject obj = new JSONObject(response);
                    // getString returns the array as JSON text, which is parsed again into a
                    // JSONArray; a missing key throws JSONException and ends in the catch.
                    JSONArray jsonArray = new JSONArray(obj.getString("report_cart_list"));

                    // An empty array adds nothing, so after the clear above the list stays empty.
                    if (jsonArray.length() > 0){
                        for (int i = 0; i < jsonArray.length(); i++){
                            // Each element is handed to the Cart constructor as JSON text.
                            String jsonCart = jsonArray.getString(i);
                            Cart cart = new Cart(jsonCart);
                            // The row's uxid is replaced by its product uxid, so exists and update
                            // match rows per product rather than per cart entry.
                            cart.setUxid(cart.getProductUxid());
                            // Branches on the adapter's own lookup: a product it already reports
                            // as present goes to update, any other to add.
                            if (reportProductSellAdapter.exists(cart.getUxid())){
                                reportProductSellAdapter.update(cart);
                            } else {
                                reportProductSellAdapter.add(cart);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Shown only for JSON errors; HTTP failures go to onFailure, which shows no
                    // message.
                    Toast.makeText(mContext, "Gagal memuat data", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Hides the spinner and leaves the list with whatever it already held.
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    // Loads the next page, offset by the number of rows already shown
    private void dataOlder(){
        final String bulan = mBulan;
        final String tahun = mTahun;
        // Read before sending. For example, with 20 rows shown last_count is 20, asking the server
        // for rows after those; if update merges a row without adding one, the count and so the
        // next offset grow by less than the number of rows received.
        final int lastCount = reportProductSellAdapter.getCount();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        requestParams.put("last_count", lastCount);
        requestParams.put("customer_uxid", mCustomerUxid);
        requestParams.put("month", bulan);
        requestParams.put("year", tahun);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/report/sales_by_customer_month_load/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);

                // No clear here: returned rows are added to or merged into what is already shown.
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray jsonArray = new JSONArray(obj.getString("report_cart_list"));

                    // An empty reply changes nothing, so scrolling past the last page only costs a
                    // request.
                    if (jsonArray.length() > 0){
                        for (int i = 0; i < jsonArray.length(); i++){
                            String jsonCart = jsonArray.getString(i);
                            Cart cart = new Cart(jsonCart);
                            cart.setUxid(cart.getProductUxid());
                            if (reportProductSellAdapter.exists(cart.getUxid())){
                                reportProductSellAdapter.update(cart);
                            } else {
                                reportProductSellAdapter.add(cart);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Year variant: the same dialog as the month one, but mBulan is left as it was and never sent;
     * loading and paging go through the year endpoint.
     */
    public void open(final String customerUxid, final String tahun){
        mCustomerUxid = customerUxid;
        mTahun = tahun;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                ListView lv = (ListView) dialog.findViewById(R.id.listView);
                lv.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        // Pages through the year endpoint so follow-up rows match the initial year
                        // load.
                        yearDataOlder();
                    }
                });
                // A new empty adapter, so the offset for the first scroll counts only this
                // dialog's rows.
                reportProductSellAdapter = new ReportProductSellAdapter(mContext, R.layout.sika_a_report_product_sell_adapter, new LinkedList<Cart>());
                lv.setAdapter(reportProductSellAdapter);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Started once the views and adapter are assigned, as in the month variant.
                yearDataLoad();
            }
        };
        builder.contentView(R.layout.sika_frm_sell_product_by_customer_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Like dataLoad, but posts only customer_uxid and year with last_count 0, and clears the list
     * before adding.
     */
    private void yearDataLoad(){
        final String tahun = mTahun;

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        requestParams.put("last_count", 0);
        requestParams.put("customer_uxid", mCustomerUxid);
        requestParams.put("year", tahun);
        // Same host prefix rule as the month requests, with the year endpoint path.
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/report/sales_by_customer_year_load/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);

                // Clearing first means reopening the year view, or a second load, shows only this
                // reply's rows.
                reportProductSellAdapter.clear();
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray jsonArray = new JSONArray(obj.getString("report_cart_list"));

                    if (jsonArray.length() > 0){
                        for (int i = 0; i < jsonArray.length(); i++){
                            String jsonCart = jsonArray.getString(i);
                            Cart cart = new Cart(jsonCart);
                            // Keys rows by product uxid so that update can match a product already
                            // listed.
                            cart.setUxid(cart.getProductUxid());
                            if (reportProductSellAdapter.exists(cart.getUxid())){
                                reportProductSellAdapter.update(cart);
                            } else {
                                reportProductSellAdapter.add(cart);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Reached when the reply is not the expected JSON or lacks report_cart_list;
                    // the list stays empty.
                    Toast.makeText(mContext, "Gagal memuat data", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Next year page: the offset is the adapter's current count, and no month is sent.
     */
    private void yearDataOlder(){
        final String tahun = mTahun;
        // With 35 rows listed, last_count is 35; before any row arrives it is 0, which asks for
        // the first page again.
        final int lastCount = reportProductSellAdapter.getCount();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        requestParams.put("last_count", lastCount);
        requestParams.put("customer_uxid", mCustomerUxid);
        requestParams.put("year", tahun);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/report/sales_by_customer_year_load/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);

                // Rows are merged into the existing list; a JSON error is swallowed without a
                // toast.
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray jsonArray = new JSONArray(obj.getString("report_cart_list"));

                    if (jsonArray.length() > 0){
                        for (int i = 0; i < jsonArray.length(); i++){
                            String jsonCart = jsonArray.getString(i);
                            Cart cart = new Cart(jsonCart);
                            cart.setUxid(cart.getProductUxid());
                            if (reportProductSellAdapter.exists(cart.getUxid())){
                                reportProductSellAdapter.update(cart);
                            } else {
                                reportProductSellAdapter.add(cart);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Hides the spinner; a failed page can be retried by scrolling down again.
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * All-time variant: neither period field is set or sent, and only the customer id goes with
     * the requests.
     */
    public void open(final String customerUxid){
        mCustomerUxid = customerUxid;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                progressView = (ProgressView) dialog.findViewById(R.id.progressView);
                ListView lv = (ListView) dialog.findViewById(R.id.listView);
                lv.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onUpScrolling() {

                    }

                    @Override
                    public void onDownScrolling() {
                        // Pages through the all-time endpoint, offset by the rows already listed.
                        allDataOlder();
                    }
                });
                // Fresh adapter, so paging restarts from zero for this dialog.
                reportProductSellAdapter = new ReportProductSellAdapter(mContext, R.layout.sika_a_report_product_sell_adapter, new LinkedList<Cart>());
                lv.setAdapter(reportProductSellAdapter);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // The first all-time load starts only after the views and adapter exist.
                allDataLoad();
            }
        };
        builder.contentView(R.layout.sika_frm_sell_product_by_customer_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * First all-time page: posts last_count 0 and customer_uxid only, then replaces the list with
     * the reply.
     */
    private void allDataLoad(){

        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        requestParams.put("last_count", 0);
        requestParams.put("customer_uxid", mCustomerUxid);
        // Same host prefix rule, with the all-time endpoint path.
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/report/sales_by_customer_all_load/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);

                // Cleared before parsing, so a bad reply leaves an empty list rather than stale
                // rows.
                reportProductSellAdapter.clear();
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray jsonArray = new JSONArray(obj.getString("report_cart_list"));

                    if (jsonArray.length() > 0){
                        for (int i = 0; i < jsonArray.length(); i++){
                            String jsonCart = jsonArray.getString(i);
                            Cart cart = new Cart(jsonCart);
                            // Product uxid becomes the row key, matching the other variants so
                            // exists and update compare like with like.
                            cart.setUxid(cart.getProductUxid());
                            if (reportProductSellAdapter.exists(cart.getUxid())){
                                reportProductSellAdapter.update(cart);
                            } else {
                                reportProductSellAdapter.add(cart);
                            }
                        }
                    }
                } catch (JSONException e) {
                    // Only JSON errors reach this toast; transport errors end in onFailure.
                    Toast.makeText(mContext, "Gagal memuat data", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Hides the spinner without changing the list.
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    private void allDataOlder(){
        // Taken at call time; two quick scrolls before a reply both send the same offset.
        final int lastCount = reportProductSellAdapter.getCount();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams requestParams = new RequestParams();
        requestParams.put("last_count", lastCount);
        requestParams.put("customer_uxid", mCustomerUxid);
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/report/sales_by_customer_all_load/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressView.setVisibility(View.GONE);
                String response = new String(responseBody);

                // Adds or merges rows onto the current list, and ignores replies that fail to
                // parse.
                try {
                    JSONObject obj = new JSONObject(response);
                    JSONArray jsonArray = new JSONArray(obj.getString("report_cart_list"));

                    if (jsonArray.length() > 0){
                        for (int i = 0; i < jsonArray.length(); i++){
                            String jsonCart = jsonArray.getString(i);
                            Cart cart = new Cart(jsonCart);
                            cart.setUxid(cart.getProductUxid());
                            // A product the adapter reports as present is passed to update instead
                            // of being added again.
                            if (reportProductSellAdapter.exists(cart.getUxid())){
                                reportProductSellAdapter.update(cart);
                            } else {
                                reportProductSellAdapter.add(cart);
                            }
                        }
                    }
                } catch (JSONException e) {

                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Hides the spinner; the list keeps the rows it already had.
                progressView.setVisibility(View.GONE);
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }
}
