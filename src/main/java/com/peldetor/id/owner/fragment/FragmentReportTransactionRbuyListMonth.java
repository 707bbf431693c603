package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.activity.RbuyActivity;

/**
 * The closed purchase returns of one month; one opens read-only on the purchase-return screen.
 */
public class FragmentReportTransactionRbuyListMonth extends FragmentReportTransactionList {
    public FragmentReportTransactionRbuyListMonth() {
        super("Retur Pembelian Bulanan", "rbuy", "month", RbuyActivity.class);
    }
}
