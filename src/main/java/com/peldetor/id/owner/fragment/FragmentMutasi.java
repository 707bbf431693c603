package com.peldetor.id.owner.fragment;

/**
 * Every order, the one that changed last first: the log of their steps and payments.
 */
public class FragmentMutasi extends FragmentOrderList {
    public FragmentMutasi() {
        super("Mutasi", "mutasi");
    }
}
