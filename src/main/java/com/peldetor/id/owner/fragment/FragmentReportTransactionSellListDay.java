package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.activity.SellActivity;

/**
 * The closed sales of one day; one opens read-only on the sales screen.
 */
public class FragmentReportTransactionSellListDay extends FragmentReportTransactionList {
    public FragmentReportTransactionSellListDay() {
        super("Penjualan Harian", "sell", "day", SellActivity.class);
    }
}
