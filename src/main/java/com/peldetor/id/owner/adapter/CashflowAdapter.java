/*
 * Lists Cashflow records in a ListView and lets callers check for or replace an entry by its uxid.
 * The stored cashflowList is the same LinkedList given to ArrayAdapter, so exists and update scan
 * and change the data that the list draws from. update then calls notifyDataSetChanged so the rows
 * bind again. Each row shows the value with its sign and a color picked from that sign.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cashflow;
import com.gentatekno.myutils.StringFunc;

import java.util.LinkedList;

/**
 * ListView adapter for cash flows, keyed by uxid: date and cashbox, detail, and the value (green in, red out). It
 * shares the caller's list.
 */
public class CashflowAdapter extends ArrayAdapter<Cashflow> {
    private Context mContext;
    /**
     * Layout resource inflated for every row; it must contain the ids txtDate, txtDetail and
     * txtValue.
     */
    int layoutListViewItem;
    public LinkedList<Cashflow> cashflowList;

    public CashflowAdapter(Context context, int resource, LinkedList<Cashflow> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.layoutListViewItem = resource;
        this.cashflowList = objects;
    }

    /**
     * Compares each stored uxid with equals, so every entry needs a non-null uxid; an empty list
     * returns false.
     */
    public boolean exists(String cashflowUxid) {
        for (Cashflow cashflow : cashflowList) {
            if (cashflow.getUxid().equals(cashflowUxid)) return true;
        }
        return false;
    }

    /**
     * Replaces the first cash flow with the same uxid.
     */
    public void update(Cashflow cashflow) {
        // The loop stops at the first match, so a later entry with the same uxid is left as it
        // was; with no match nothing changes, but the view still refreshes.
        for (int i = 0; i < cashflowList.size(); i++) {
            if (cashflowList.get(i).getUxid().equals(cashflow.getUxid())) {
                cashflowList.set(i, cashflow);
                break;
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cashflow cashflow = getItem(position);
        View row = LayoutInflater.from(mContext).inflate(layoutListViewItem, parent, false);
        ((TextView) row.findViewById(R.id.txtDate)).setText(cashflow.getDate() + "  " + cashflow.getCashboxName());
        ((TextView) row.findViewById(R.id.txtDetail)).setText(cashflow.getDetail());
        TextView txtValue = (TextView) row.findViewById(R.id.txtValue);
        // Sign and magnitude are formatted separately: a value of -15000 gives "-" followed by
        // toRupiah(15000), and zero counts as money in and gets "+".
        txtValue.setText((cashflow.getValue() < 0 ? "-" : "+") + StringFunc.toRupiah(Math.abs(cashflow.getValue())));
        // Red for negative values and green for zero or positive ones, the same split used for the
        // sign above.
        txtValue.setTextColor(cashflow.getValue() < 0 ? Color.parseColor("#C62828") : Color.parseColor("#2E7D32"));
        return row;
    }
}
