package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.controller.StockForm;
import com.peldetor.id.owner.model.Product;

import org.json.JSONObject;

/**
 * Goods and point items whose stock has run out (0 or less): a tap adds stock, and a product leaves the list once
 * its stock is above 0 again.
 */
public class FragmentProductRestock extends FragmentProductStockList {

    public FragmentProductRestock() {
        mTitle = "Restock";
        mAction = "stock_restock";
    }

    @Override
    void onRow(JSONObject row) {
        new StockForm(mContext).plus(new Product(row.toString()), new StockForm.OnStock() {
            @Override
            public void onFinish(Product product) {
                load(0);
            }
        });
    }
}
