package com.peldetor.id.owner.fragment;

/**
 * The products sold in one month.
 */
public class FragmentProductSellMonth extends FragmentProductSell {
    public FragmentProductSellMonth() {
        super("Produk Bulanan", "month");
    }
}
