package com.peldetor.id.owner.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.gentatekno.myutils.StringFunc;

/**
 * The general report of a day, month, year or period (report/general_report_&lt;period&gt;_load): the sales (how many
 * and their total), sales returns, purchases, purchase returns, gross profit and the money in and out of the
 * cashboxes, all summed by the server.
 */
public abstract class FragmentReport extends FragmentReportBase {
    View rootView;

    FragmentReport(String title, String period) {
        super(title, period);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = create(inflater, container, R.layout.sika_f_fragment_report_general);
        load();
        return rootView;
    }

    private void show(int id, String text) {
        ((TextView) rootView.findViewById(id)).setText(text);
    }

    @Override
    void load() {
        post("report/general_report_" + mPeriod + "_load", params(), json -> {
            show(R.id.txtSellCount, StringFunc.toRupiah(json.getDouble("transaction_sell_count")));
            show(R.id.txtSell, StringFunc.toRupiah(json.getDouble("transaction_sell_total")));
            show(R.id.txtRsell, StringFunc.toRupiah(json.getDouble("transaction_rsell_total")));
            show(R.id.txtBuy, StringFunc.toRupiah(json.getDouble("transaction_buy_total")));
            show(R.id.txtRbuy, StringFunc.toRupiah(json.getDouble("transaction_rbuy_total")));
            show(R.id.txtProfit, StringFunc.toRupiah(json.getDouble("transaction_sell_profit")));
            show(R.id.txtCashIn, StringFunc.toRupiah(json.getDouble("cashflow_in")));
            show(R.id.txtCashOut, StringFunc.toRupiah(json.getDouble("cashflow_out")));
        });
    }
}
