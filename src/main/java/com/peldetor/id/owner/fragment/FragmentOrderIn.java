package com.peldetor.id.owner.fragment;

/**
 * The orders placed in the online shop, waiting to be accepted or rejected (MENUNGGU).
 */
public class FragmentOrderIn extends FragmentOrderList {
    public FragmentOrderIn() {
        super("Order Masuk", "in");
    }
}
