package com.peldetor.id.owner.fragment;

/**
 * The balance of every cashbox of one day; a tap lists a cashbox's flows of that day.
 */
public class FragmentBalanceDay extends FragmentBalance {
    public FragmentBalanceDay() {
        super("Saldo Harian", "day");
    }
}
