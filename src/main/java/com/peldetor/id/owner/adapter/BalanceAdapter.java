/*
 * Fills a ListView with one row per Cashbox, inflating a fresh row on each call and formatting the
 * name, the opening balance, money in, money out and the closing balance with StringFunc.toRupiah.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cashbox;
import com.gentatekno.myutils.StringFunc;

import java.util.LinkedList;

/**
 * ListView adapter for the balance of each cashbox in a period: the balance before it, money in and out, and the
 * balance after it.
 */
public class BalanceAdapter extends ArrayAdapter<Cashbox> {
    /**
     * Used only to get a LayoutInflater in getView.
     */
    private Context mContext;

    public BalanceAdapter(Context context, LinkedList<Cashbox> objects) {
        super(context, R.layout.sika_a_balance_adapter, objects);
        this.mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cashbox cashbox = getItem(position);
        // A new row is inflated on every call and convertView is ignored, so a recycled view never
        // keeps another cashbox's text; getItem reads from the list handed to ArrayAdapter in the
        // constructor.
        View row = LayoutInflater.from(mContext).inflate(R.layout.sika_a_balance_adapter, parent, false);
        ((TextView) row.findViewById(R.id.txtName)).setText(cashbox.getName());
        ((TextView) row.findViewById(R.id.txtFlow)).setText("Saldo awal " + StringFunc.toRupiah(cashbox.getBalanceStart())
                + "   Masuk " + StringFunc.toRupiah(cashbox.getIn()) + "   Keluar " + StringFunc.toRupiah(cashbox.getOut()));
        ((TextView) row.findViewById(R.id.txtBalance)).setText("Saldo " + StringFunc.toRupiah(cashbox.getBalance()));
        return row;
    }
}
