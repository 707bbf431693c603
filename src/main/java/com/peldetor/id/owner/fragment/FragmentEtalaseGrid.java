/*
 * Shows the same showcase screen as FragmentEtalaseRow, but as a two-column grid of product cards,
 * by overriding the hooks that build the layout manager and the adapter.
 */
package com.peldetor.id.owner.fragment;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.adapter.ProductGoodsRecyclerAdapter;
import com.peldetor.id.owner.model.Product;

import java.util.ArrayList;

/**
 * The showcase as a grid of product cards (NavActivity's default first screen).
 */
public class FragmentEtalaseGrid extends FragmentEtalaseRow {

    @Override
    LinearLayoutManager layoutManager() {
        // GridLayoutManager extends LinearLayoutManager, so it satisfies the hook's return type; 2
        // is the number of columns.
        return new GridLayoutManager(mContext, 2);
    }

    @Override
    ProductGoodsRecyclerAdapter adapter() {
        // The anonymous subclass only swaps the item layout for the grid card; the holder class,
        // and so the binding, stay the parent adapter's.
        return new ProductGoodsRecyclerAdapter(mContext, new ArrayList<Product>()) {
            @Override
            public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new DataObjectHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sika_a_product_grid_adapter, parent, false));
            }
        };
    }
}
