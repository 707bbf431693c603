package com.peldetor.id.owner.fragment;

/**
 * The products sold in one day.
 */
public class FragmentProductSellDay extends FragmentProductSell {
    public FragmentProductSellDay() {
        super("Produk Harian", "day");
    }
}
