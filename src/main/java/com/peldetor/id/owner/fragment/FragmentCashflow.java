/*
 * Lists one month's cash flows page by page and shows the month's money in and out. cashflowLoad
 * posts the month, the year, the optional cashflow_type and a row offset to cashflow_list_month.
 * Offset 0 starts a fresh list and bumps mLoadGeneration; scrolling down asks for the next page,
 * using the current row count as the offset. The first view and each date pick both start at
 * offset 0. A reply whose generation is no longer current is ignored, so pages of an old month
 * cannot mix into a new one.
 */
package com.peldetor.id.owner.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.CashflowAdapter;
import com.peldetor.id.owner.model.Cashflow;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.app.MyDatePicker;
import com.gentatekno.mymaterial.listener.ListViewListener;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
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
 * The cash flows of one month, newest first and paged on scrolling, with the money in and out of the whole month
 * as the server sums it. FragmentFinancialOut and FragmentFinancialIn show only one kind of flow.
 */
public class FragmentCashflow extends Fragment {
    Context mContext;
    ProgressView progressView;
    TextView txtTotal;
    CashflowAdapter cashflowAdapter;

    /** Title, and the cashflow_type asked ("" = every flow). */
    String mTitle = "Arus Uang", mType = "";
    /** Any day of the month shown; only the date picker changes it. */
    int mTimestamp = TimeFunc.getTimestamp();
    /** Counts list replacements; a page answered for an earlier one is dropped. */
    int mLoadGeneration = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mContext = getActivity();
        new AppMessageSender(mContext).setActionBarTitle(mTitle);

        View rootView = inflater.inflate(R.layout.sika_f_fragment_financial_report, container, false);
        progressView = (ProgressView) rootView.findViewById(R.id.progressView);
        txtTotal = (TextView) rootView.findViewById(R.id.txtTotal);

        final Button buttonCalendar = (Button) rootView.findViewById(R.id.buttonCalendar);
        // Only the month name and the year are shown, because the list covers the whole month of
        // mTimestamp.
        buttonCalendar.setText(TimeFunc.numberToBulan(TimeFunc.getMonth(mTimestamp)) + " " + TimeFunc.getYear(mTimestamp));
        buttonCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the date now held in mTimestamp.
                new MyDatePicker(mContext).open(TimeFunc.getDayInt(mTimestamp), TimeFunc.getMonthIdx(mTimestamp),
                        TimeFunc.getYearInt(mTimestamp), new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int year, int month, int day) {
                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                mTimestamp = timestamp;
                                buttonCalendar.setText(TimeFunc.numberToBulan(TimeFunc.getMonth(mTimestamp)) + " " + TimeFunc.getYear(mTimestamp));
                                // A new month restarts at offset 0, which clears the rows and
                                // bumps the generation.
                                cashflowLoad(0);
                            }
                        });
            }
        });

        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        cashflowAdapter = new CashflowAdapter(mContext, R.layout.sika_a_cashflow_adapter, new LinkedList<Cashflow>());
        listView.setAdapter(cashflowAdapter);
        // Only a downward scroll fetches more rows; an upward scroll is ignored.
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onDownScrolling() {
                // The rows shown are the offset of the next page.
                cashflowLoad(cashflowAdapter.getCount());
            }

            @Override
            public void onUpScrolling() {
            }
        });

        // The first page of the current month.
        cashflowLoad(0);
        return rootView;
    }

    /**
     * Loads the page after lastCount rows; lastCount 0 replaces the list.
     */
    private void cashflowLoad(final int lastCount) {
        // Example: the first load sets generation 1, and pages fetched at offsets 20 and 40 keep
        // 1; a date pick makes it 2, so a late page of generation 1 is dropped in onSuccess.
        if (lastCount == 0) mLoadGeneration++;
        // Captured in a final local so the handler can compare it with the field when the reply
        // arrives.
        final int generation = mLoadGeneration;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        RequestParams params = new RequestParams();
        // The type is left out when it is empty, which asks for every kind of flow.
        if (!TextUtils.isEmpty(mType)) params.put("cashflow_type", mType);
        params.put("month", TimeFunc.getMonth(mTimestamp));
        params.put("year", TimeFunc.getYear(mTimestamp));
        // last_count is the number of rows already shown, which the server uses as the page
        // offset.
        params.put("last_count", lastCount);

        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "backoffice.example/owner_api_v2/cashflow/cashflow_list_month/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                progressView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                // An outdated reply returns before hiding the spinner or touching any rows.
                if (generation != mLoadGeneration) return;
                progressView.setVisibility(View.GONE);
                // Only a first page clears the list; later pages are merged into it.
                if (lastCount == 0) cashflowAdapter.clear();
                try {
                    JSONObject object = new JSONObject(new String(response));
                    JSONArray array = new JSONArray(object.getString("cashflow_list"));
                    for (int i = 0; i < array.length(); i++) {
                        Cashflow cashflow = new Cashflow(array.getString(i));
                        // Rows are matched by uxid, so a flow returned on two pages replaces its
                        // row in place instead of being shown twice.
                        if (cashflowAdapter.exists(cashflow.getUxid())) cashflowAdapter.update(cashflow);
                        else cashflowAdapter.add(cashflow);
                    }
                    // Both totals are month-wide sums sent with every page and rewritten each
                    // time; they are not counted from the rows shown.
                    txtTotal.setText("Masuk " + StringFunc.toRupiah(object.getDouble("cashflow_in"))
                            + "   Keluar " + StringFunc.toRupiah(object.getDouble("cashflow_out")));
                } catch (JSONException e) {
                    // A parse error shows a toast; rows already added from this reply stay in the
                    // list.
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                // A failed request only hides the spinner, with no message.
                progressView.setVisibility(View.GONE);
            }
        });
    }
}
