/*
 * Paged ranking list for the report screens: onCreateView builds an ArrayAdapter of JSON rows and
 * loads the first page, and each downward scroll asks for the next page, with the adapter's count
 * as last_count. load(false) clears the adapter before posting and load(true) keeps it, while
 * mRequest numbers every request so that only the newest reply is applied. The base class's
 * params() supplies the period, and subclasses only pass title, period and action, overriding open
 * for taps.
 */
package com.peldetor.id.owner.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.listener.ListViewListener;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A ranking of a month or year (report/rating_&lt;who&gt;_&lt;period&gt;_load, who = customer, supplier or staf): per
 * customer, supplier or staff member their number of transactions and total, highest first, paged as the list scrolls;
 * the total of them all below. A tap on a row calls open().
 */
public abstract class FragmentRating extends FragmentReportBase {
    final String mAction;
    ArrayAdapter<JSONObject> ratingAdapter;
    TextView txtTotal;
    /**
     * Number of the newest request sent; a reply carrying an older number is ignored.
     */
    private int mRequest;

    /** action: the report call answering rating_list and report_total. */
    FragmentRating(String title, String period, String action) {
        super(title, period);
        mAction = action;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = create(inflater, container, R.layout.sika_f_fragment_financial_report);
        txtTotal = (TextView) rootView.findViewById(R.id.txtTotal);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        ratingAdapter = new ArrayAdapter<JSONObject>(mContext, R.layout.sika_a_report_product_sell_adapter) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                JSONObject row = getItem(position);
                // A fresh row view is inflated for every position rather than reusing convertView.
                View view = LayoutInflater.from(mContext).inflate(R.layout.sika_a_report_product_sell_adapter, parent, false);
                ((TextView) view.findViewById(R.id.txtProductName)).setText(row.optString("rating_realname"));
                ((TextView) view.findViewById(R.id.txtAmount)).setText(row.optInt("rating_count") + " transaksi");
                ((TextView) view.findViewById(R.id.txtValue)).setText(StringFunc.toRupiah(row.optDouble("rating_total")));
                return view;
            }
        };
        listView.setAdapter(ratingAdapter);
        listView.setOnItemClickListener((parent, view, position, id) -> open(ratingAdapter.getItem(position)));
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {
            }

            @Override
            public void onDownScrolling() {
                load(true);
            }
        });
        load();
        return rootView;
    }

    /** What a tap on a row (rating_uxid, rating_realname) opens; nothing by default. */
    void open(JSONObject row) {
    }

    @Override
    void load() {
        load(false);
    }

    private void load(final boolean more) {
        // A first-page load empties the list before the request is sent, so last_count below is 0.
        if (!more) ratingAdapter.clear();
        RequestParams params = params();
        params.put("last_count", ratingAdapter.getCount());
        // Every call takes a new number, so a later scroll also supersedes an earlier page that
        // has not yet answered. Example: request 5 is in flight and a scroll sends 6 with the same
        // last_count; when 5 answers it finds 5 != 6 and is dropped, and 6 still delivers that
        // page.
        final int request = ++mRequest;
        post("report/" + mAction, params, json -> {
            if (request != mRequest) return;
            // rating_list arrives as a string holding a JSON array, so it is parsed a second time;
            // a missing or malformed field throws JSONException, which post turns into the
            // connection message.
            JSONArray list = new JSONArray(json.getString("rating_list"));
            for (int i = 0; i < list.length(); i++) ratingAdapter.add(list.getJSONObject(i));
            // report_total is rewritten after every page, including the later ones.
            txtTotal.setText("Total " + StringFunc.toRupiah(json.getDouble("report_total")));
        });
    }
}
