/*
 * Lists finished orders from the order_finish_list and order_finish_search endpoints.
 */
package com.peldetor.id.owner.fragment;

/**
 * The finished orders (SELESAI).
 */
public class FragmentOrderFinish extends FragmentOrderList {
    public FragmentOrderFinish() {
        super("Selesai", "finish");
    }
}
