package com.peldetor.id.owner.fragment;

/**
 * The balance of every cashbox of one month; a tap lists a cashbox's flows of that month.
 */
public class FragmentBalanceMonth extends FragmentBalance {
    public FragmentBalanceMonth() {
        super("Saldo Bulanan", "month");
    }
}
