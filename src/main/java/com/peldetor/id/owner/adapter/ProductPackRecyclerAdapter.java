package com.peldetor.id.owner.adapter;

import android.content.Context;

import com.peldetor.id.owner.model.Product;

import java.util.ArrayList;

/**
 * Pack product rows: the same rows as goods, without stock.
 */
public class ProductPackRecyclerAdapter extends ProductGoodsRecyclerAdapter {
    public ProductPackRecyclerAdapter(Context context, ArrayList<Product> myDataset) {
        super(context, myDataset);
    }
}
