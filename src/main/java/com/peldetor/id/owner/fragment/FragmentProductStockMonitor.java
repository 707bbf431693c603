package com.peldetor.id.owner.fragment;

import android.view.View;

import com.gentatekno.myutils.StringFunc;

import org.json.JSONObject;

/**
 * The products whose stock moved in the period picked: stock at its start, what came in and went out, and the stock
 * at its end.
 */
public class FragmentProductStockMonitor extends FragmentProductStockList {

    public FragmentProductStockMonitor() {
        mTitle = "Stock Monitor";
        mAction = "stock_monitor";
        mDates = 2;
    }

    @Override
    void bind(JSONObject row, Holder h) {
        super.bind(row, h);
        h.txtPrice.setVisibility(View.VISIBLE);
        h.txtPrice.setText("Awal " + StringFunc.toRupiah(row.optDouble("stock_start", 0)) + "  Masuk " + StringFunc.toRupiah(row.optDouble("stock_in", 0))
                + "  Keluar " + StringFunc.toRupiah(row.optDouble("stock_out", 0)));
    }
}
