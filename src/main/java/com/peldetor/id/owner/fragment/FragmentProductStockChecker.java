package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.controller.StockEditForm;
import com.peldetor.id.owner.model.Product;

import org.json.JSONObject;

/**
 * Stock opname: the stocked products with the stock the server holds; a tap takes the counted stock, which the
 * server sets, recording the difference as a movement.
 */
public class FragmentProductStockChecker extends FragmentProductStockList {

    public FragmentProductStockChecker() {
        mTitle = "Stock Opname";
        mAction = "stock_data";
    }

    @Override
    void onRow(JSONObject row) {
        new StockEditForm(mContext).open(new Product(row.toString()), new StockEditForm.OnStock() {
            @Override
            public void onFinish(Product product) {
                load(0);
            }
        });
    }
}
