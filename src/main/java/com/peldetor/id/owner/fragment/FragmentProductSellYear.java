package com.peldetor.id.owner.fragment;

/**
 * The products sold in one year.
 */
public class FragmentProductSellYear extends FragmentProductSell {
    public FragmentProductSellYear() {
        super("Produk Tahunan", "year");
    }
}
