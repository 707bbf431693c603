/*
 * Shows a period's product sales report as a list that loads in pages, with the grand total in a
 * text view. onCreateView builds the screen through FragmentReportBase.create, and scrolling down
 * asks load(true) for the next rows. The parameterless load that the base class declares starts
 * again from an empty list. Each reply's rows are merged into the adapter by uxid, and the total
 * is rewritten from report_total.
 */
package com.peldetor.id.owner.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.ReportProductSellAdapter;
import com.peldetor.id.owner.model.Cart;
import com.gentatekno.mymaterial.listener.ListViewListener;
import com.gentatekno.mymaterial.widget.ListView;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

import org.json.JSONArray;

/**
 * The products sold in a day, month or year (report/product_sell_&lt;period&gt;_load): per product the amount and value
 * summed from the closed sales' lines, best selling first, paged as the list scrolls; the value of them all below.
 */
public abstract class FragmentProductSell extends FragmentReportBase {
    ReportProductSellAdapter reportProductSellAdapter;
    TextView txtTotal;

    /**
     * The day, month and year subclasses pass the title and the period, and the period names the
     * endpoint; for example, month gives report/product_sell_month_load.
     */
    FragmentProductSell(String title, String period) {
        super(title, period);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = create(inflater, container, R.layout.sika_f_fragment_financial_report);
        txtTotal = (TextView) rootView.findViewById(R.id.txtTotal);
        ListView listView = (ListView) rootView.findViewById(R.id.listView);
        reportProductSellAdapter = new ReportProductSellAdapter(mContext, R.layout.sika_a_report_product_sell_adapter, new LinkedList<Cart>());
        listView.setAdapter(reportProductSellAdapter);
        listView.setListViewScrollListener(new ListViewListener() {
            @Override
            public void onUpScrolling() {
            }

            @Override
            public void onDownScrolling() {
                // Each downward scroll event asks for more rows; rows that come back again are
                // absorbed by the uxid merge below.
                load(true);
            }
        });
        load();
        return rootView;
    }

    @Override
    void load() {
        load(false);
    }

    private void load(final boolean more) {
        // A fresh load empties the list first, so last_count is 0; a paging load sends the current
        // row count, for example 25, as the offset.
        if (!more) reportProductSellAdapter.clear();
        RequestParams params = params();
        params.put("last_count", reportProductSellAdapter.getCount());
        post("report/product_sell_" + mPeriod + "_load", params, json -> {
            // report_cart_list holds a JSON array as a string, and each element becomes one Cart
            // row.
            JSONArray list = new JSONArray(json.getString("report_cart_list"));
            for (int i = 0; i < list.length(); i++) {
                Cart cart = new Cart(list.getString(i));
                if (reportProductSellAdapter.exists(cart.getUxid())) reportProductSellAdapter.update(cart);
                else reportProductSellAdapter.add(cart);
            }
            // The total is taken from every reply, first page or next, and formatted as rupiah.
            txtTotal.setText("Total Penjualan " + StringFunc.toRupiah(json.getDouble("report_total")));
        });
    }
}
