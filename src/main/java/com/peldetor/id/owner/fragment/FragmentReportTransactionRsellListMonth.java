package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.activity.RsellActivity;

/**
 * The closed sales returns of one month; one opens read-only on the sales-return screen.
 */
public class FragmentReportTransactionRsellListMonth extends FragmentReportTransactionList {
    public FragmentReportTransactionRsellListMonth() {
        super("Retur Penjualan Bulanan", "rsell", "month", RsellActivity.class);
    }
}
