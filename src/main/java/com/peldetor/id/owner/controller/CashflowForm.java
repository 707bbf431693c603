/*
 * Shows a full-screen dialog listing cash flow entries for one day or one month, optionally
 * limited to one cashbox, and pages in further entries as the user scrolls down. openDay and
 * openMonth store the filter in fields and then build the dialog. Once its views exist, the
 * progress view and adapter are set and the first page is requested with last_count 0. Scrolling
 * down triggers the matching Older method, which sends the adapter's current row count as
 * last_count and merges the reply into the list without clearing it. Each request uses a new
 * client with the persistent cookie store, and the protocolHost preference as the URL prefix.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.CashflowAdapter;
import com.peldetor.id.owner.model.Cashflow;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.listener.ListViewListener;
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

/**
 * Cashflow Form Class
 */
public class CashflowForm {

    Context mContext;
    /**
     * Looked up in the dialog layout during onBuildDone; every request shows it on start and hides
     * it on success or failure.
     */
    ProgressView progressView;
    /**
     * Replaced with a new empty adapter each time a dialog is built; all four loaders write into
     * whichever adapter was built last.
     */
    CashflowAdapter cashflowAdapter;

    /**
     * Filter values sent with each request, passed through unchanged as strings; an empty cashbox
     * name means no cashbox filter.
     */
    String mCashboxName, mDay, mMonth, mYear;

    /**
     * Constructor
     */
    public CashflowForm(Context context) {
        // Empty strings rather than null, so the isEmpty checks and the put calls in the loaders
        // never see null when a field was never set.
        mCashboxName = mDay = mMonth = mYear = "";
        this.mContext = context;
    }

    /**
     * Open By Day
     */
    public void openDay(String cashboxName, String day, String month, String year) {
        // Fields are set before the dialog is built because the loaders started from onBuildDone
        // read these fields, not the method arguments.
        this.mCashboxName = cashboxName;
        this.mDay = day;
        this.mMonth = month;
        this.mYear = year;
        //Building Simple Dialog....
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Arus Uang");

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                        // Fires on each downward scroll the list reports, fetching the next page
                        // for the same day filter.
                        cashflowDayOlder();
                    }

                    @Override
                    public void onUpScrolling() {

                    }
                });
                cashflowAdapter = new CashflowAdapter(mContext, R.layout.sika_a_cashflow_adapter, new LinkedList<Cashflow>());
                listView.setAdapter(cashflowAdapter);
                // Rows are display only; tapping one does nothing.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    }
                });
                // Runs after progressView and cashflowAdapter are assigned above, since the
                // request callbacks use both.
                cashflowDayLoad();
            }
        };

        builder.contentView(R.layout.sika_frm_cashflow_form);
        builder.build(mContext).show();
    }

    /**
     * Open By Month
     */
    public void openMonth(String cashboxName, String month, String year) {
        // mDay keeps its previous value, but the month requests never send a day, so a value left
        // from an earlier openDay has no effect here.
        this.mCashboxName = cashboxName;
        this.mMonth = month;
        this.mYear = year;
        //Building Simple Dialog....
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                TextView txtTitle = (TextView) dialog.findViewById(R.id.txtTitle);
                txtTitle.setText("Arus Uang");

                progressView = (ProgressView) dialog.findViewById(R.id.progressView);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                listView.setListViewScrollListener(new ListViewListener() {
                    @Override
                    public void onDownScrolling() {
                        // Pages through the month endpoint rather than the day one.
                        cashflowMonthOlder();
                    }

                    @Override
                    public void onUpScrolling() {

                    }
                });
                cashflowAdapter = new CashflowAdapter(mContext, R.layout.sika_a_cashflow_adapter, new LinkedList<Cashflow>());
                listView.setAdapter(cashflowAdapter);
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    }
                });
                // Has the same ordering requirement as in openDay: the views and adapter must
                // already be assigned.
                cashflowMonthLoad();
            }
        };

        builder.contentView(R.layout.sika_frm_cashflow_form);
        builder.build(mContext).show();
    }

    /**
     * Do Load data
     */
    private void cashflowDayLoad() {
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams requestParams = new RequestParams();
        // The cashbox_name parameter is left out entirely when no cashbox is set, while day, month
        // and year are always sent, even when empty.
        if (!TextUtils.isEmpty(mCashboxName)) {
            requestParams.put("cashbox_name", mCashboxName);
        }
        requestParams.put("day", mDay);
        requestParams.put("month", mMonth);
        requestParams.put("year", mYear);
        // Zero asks for the first page; the Older methods instead send the number of rows already
        // shown.
        requestParams.put("last_count", 0);

        // The URL is the protocolHost preference, defaulting to the https scheme prefix, followed
        // by the day list path.
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backoffice.example/owner_api_v2/cashflow/cashflow_list_day/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                // Hidden again in both onSuccess and onFailure.
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // The list is cleared on success before parsing, so an unparsable reply leaves it
                // empty and shows the connection-error toast.
                cashflowAdapter.clear();
                progressView.setVisibility(View.GONE);
                String textRes = new String(response);
                try {
                    JSONObject object = new JSONObject(textRes);
                    String listText = object.getString("cashflow_list");
                    JSONArray array = new JSONArray(listText);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            String adapterText = array.getString(i);
                            Cashflow cashflow = new Cashflow(adapterText);
                            // Entries are keyed by uxid: an existing row is updated in place and a
                            // new one is appended.
                            if (cashflowAdapter.exists(cashflow.getUxid())) {
                                cashflowAdapter.update(cashflow);
                            } else {
                                cashflowAdapter.add(cashflow);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressView.setVisibility(View.GONE);
                // A transport failure and an unreadable reply show the same long toast.
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Do Load Older Day
     */
    private void cashflowDayOlder() {
        // The number of rows already listed becomes the paging value: with 20 rows shown, the
        // request carries last_count 20 instead of the 0 sent by cashflowDayLoad.
        int lastCount = cashflowAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams requestParams = new RequestParams();
        if (!TextUtils.isEmpty(mCashboxName)) {
            requestParams.put("cashbox_name", mCashboxName);
        }
        requestParams.put("day", mDay);
        requestParams.put("month", mMonth);
        requestParams.put("year", mYear);
        requestParams.put("last_count", lastCount);

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backoffice.example/owner_api_v2/cashflow/cashflow_list_day/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Nothing is cleared here, so the new page is appended to the rows already shown.
                progressView.setVisibility(View.GONE);
                String textRes = new String(response);
                try {
                    JSONObject object = new JSONObject(textRes);
                    String listText = object.getString("cashflow_list");
                    JSONArray array = new JSONArray(listText);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            String adapterText = array.getString(i);
                            Cashflow cashflow = new Cashflow(adapterText);
                            // Existing uxids are updated in place, so a page that overlaps the
                            // current rows adds no duplicates.
                            if (cashflowAdapter.exists(cashflow.getUxid())) {
                                cashflowAdapter.update(cashflow);
                            } else {
                                cashflowAdapter.add(cashflow);
                            }
                        }
                    }

                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // When paging fails, only the progress view is hidden; no toast is shown and the
                // list keeps its current rows. Parse errors in onSuccess are likewise ignored.
                progressView.setVisibility(View.GONE);

            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Do Load data
     */
    private void cashflowMonthLoad() {
        // Works like cashflowDayLoad, but sends no day parameter and posts to the month endpoint.
        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams requestParams = new RequestParams();
        if (!TextUtils.isEmpty(mCashboxName)) {
            requestParams.put("cashbox_name", mCashboxName);
        }
        requestParams.put("month", mMonth);
        requestParams.put("year", mYear);
        requestParams.put("last_count", 0);

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backoffice.example/owner_api_v2/cashflow/cashflow_list_month/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // As in the day load, the list is cleared before parsing, so a bad reply empties
                // it.
                cashflowAdapter.clear();
                progressView.setVisibility(View.GONE);
                String textRes = new String(response);
                try {
                    JSONObject object = new JSONObject(textRes);
                    String listText = object.getString("cashflow_list");
                    JSONArray array = new JSONArray(listText);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            String adapterText = array.getString(i);
                            Cashflow cashflow = new Cashflow(adapterText);
                            if (cashflowAdapter.exists(cashflow.getUxid())) {
                                cashflowAdapter.update(cashflow);
                            } else {
                                cashflowAdapter.add(cashflow);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                progressView.setVisibility(View.GONE);
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }

    /**
     * Do Load Older Month
     */
    private void cashflowMonthOlder() {
        // The paging value is taken from the rows shown, as in cashflowDayOlder; with 35 rows
        // listed, last_count is 35.
        int lastCount = cashflowAdapter.getCount();

        AsyncHttpClient client = new AsyncHttpClient();

        client.setCookieStore(new PersistentCookieStore(mContext));

        RequestParams requestParams = new RequestParams();
        if (!TextUtils.isEmpty(mCashboxName)) {
            requestParams.put("cashbox_name", mCashboxName);
        }
        requestParams.put("month", mMonth);
        requestParams.put("year", mYear);
        requestParams.put("last_count", lastCount);

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backoffice.example/owner_api_v2/cashflow/cashflow_list_month/", requestParams, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // Appends without clearing, and parse errors are ignored.
                progressView.setVisibility(View.GONE);
                String textRes = new String(response);
                try {
                    JSONObject object = new JSONObject(textRes);
                    String listText = object.getString("cashflow_list");
                    JSONArray array = new JSONArray(listText);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            String adapterText = array.getString(i);
                            Cashflow cashflow = new Cashflow(adapterText);
                            if (cashflowAdapter.exists(cashflow.getUxid())) {
                                cashflowAdapter.update(cashflow);
                            } else {
                                cashflowAdapter.add(cashflow);
                            }
                        }
                    }

                } catch (JSONException e) {
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failure only hides the progress view.
                progressView.setVisibility(View.GONE);

            }

            @Override
            public void onRetry(int retryNo) {

            }
        });
    }
}
