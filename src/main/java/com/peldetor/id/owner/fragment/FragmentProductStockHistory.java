package com.peldetor.id.owner.fragment;

import android.view.View;

import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;

import org.json.JSONObject;

/**
 * Every stock movement of the outlet, newest first, searched by product name or note: its time and note, the change
 * and the stock after it.
 */
public class FragmentProductStockHistory extends FragmentProductStockList {

    public FragmentProductStockHistory() {
        mTitle = "Riwayat Stok";
        mAction = "stock_history";
    }

    @Override
    void bind(JSONObject row, Holder h) {
        super.bind(row, h);
        double amount = row.optDouble("stock_amount", 0);
        h.txtName.setText(row.optString("stock_product_name"));
        h.txtCode.setText(TimeFunc.getDateTimeId(row.optInt("stock_timestamp")) + " · " + row.optString("stock_note"));
        h.txtPrice.setVisibility(View.VISIBLE);
        h.txtPrice.setText("Stok " + StringFunc.toRupiah(row.optDouble("stock_balance", 0)));
        h.txtStock.setText((amount > 0 ? "+" : "") + StringFunc.toRupiah(amount));
    }
}
