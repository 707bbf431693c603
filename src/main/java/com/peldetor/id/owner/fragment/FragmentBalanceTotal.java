package com.peldetor.id.owner.fragment;

/**
 * The balance of every cashbox over all time.
 */
public class FragmentBalanceTotal extends FragmentBalance {
    public FragmentBalanceTotal() {
        super("Total Saldo", "total");
    }
}
