package com.peldetor.id.owner.fragment;

/**
 * The orders saved as sales and being shipped (DIKIRIM).
 */
public class FragmentOrderDelivery extends FragmentOrderList {
    public FragmentOrderDelivery() {
        super("Pengiriman", "delivery");
    }
}
