package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.activity.BuyViewActivity;

/**
 * The closed purchases of one month; one opens in the purchase viewer.
 */
public class FragmentReportTransactionBuyListMonth extends FragmentReportTransactionList {
    public FragmentReportTransactionBuyListMonth() {
        super("Pembelian Bulanan", "buy", "month", BuyViewActivity.class);
    }
}
