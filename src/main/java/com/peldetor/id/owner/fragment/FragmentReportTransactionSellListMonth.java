package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.activity.SellActivity;

/**
 * The closed sales of one month; one opens read-only on the sales screen.
 */
public class FragmentReportTransactionSellListMonth extends FragmentReportTransactionList {
    public FragmentReportTransactionSellListMonth() {
        super("Penjualan Bulanan", "sell", "month", SellActivity.class);
    }
}
