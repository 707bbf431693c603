package com.peldetor.id.owner.fragment;

/**
 * The balance of every cashbox of one year.
 */
public class FragmentBalanceYear extends FragmentBalance {
    public FragmentBalanceYear() {
        super("Saldo Tahunan", "year");
    }
}
