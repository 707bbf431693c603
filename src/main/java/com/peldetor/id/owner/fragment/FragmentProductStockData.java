package com.peldetor.id.owner.fragment;

import android.view.View;

import com.gentatekno.myutils.StringFunc;

import org.json.JSONObject;

/**
 * The stocked products with their stock and its value at the purchase price, and the totals of them all.
 */
public class FragmentProductStockData extends FragmentProductStockList {

    public FragmentProductStockData() {
        mTitle = "Data Stok";
        mAction = "stock_data";
    }

    @Override
    void bind(JSONObject row, Holder h) {
        super.bind(row, h);
        h.txtPrice.setVisibility(View.VISIBLE);
        h.txtPrice.setText("Nilai Rp " + StringFunc.toRupiah(row.optDouble("product_stock", 0) * row.optDouble("product_base_price", 0)));
    }

    @Override
    void onTotal(JSONObject api) {
        txtTotal.setVisibility(View.VISIBLE);
        txtTotal.setText("Stok " + StringFunc.toRupiah(api.optDouble("stock_total", 0)) + "   Nilai Rp " + StringFunc.toRupiah(api.optDouble("stock_value", 0)));
    }
}
