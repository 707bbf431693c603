package com.peldetor.id.owner.adapter;

import android.content.Context;

import com.peldetor.id.owner.model.Product;

import java.util.ArrayList;

/**
 * Point product rows: the same rows as goods, the price in points.
 */
public class ProductPointRecyclerAdapter extends ProductGoodsRecyclerAdapter {
    public ProductPointRecyclerAdapter(Context context, ArrayList<Product> myDataset) {
        super(context, myDataset);
    }
}
