package com.peldetor.id.owner.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.peldetor.id.owner.model.Product;

/**
 * The showcase, NavActivity's first screen: the outlet's sellable products as rows (preference swEtalaseRow), with search
 * and category. The first page is kept in etalase_product_list (cleared at logout) to show at once on the next start.
 */
public class FragmentEtalaseRow extends FragmentProductList {

    @Override
    String title() {
        return "Etalase";
    }

    @Override
    String cacheKey() {
        return "etalase_product_list";
    }

    @Override
    void onProduct(Product product) {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // NavActivity clears it on every other screen.
        appPreferences.saveBoolean("on_etalase", true);
        return view;
    }
}
