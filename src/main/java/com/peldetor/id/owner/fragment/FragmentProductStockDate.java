package com.peldetor.id.owner.fragment;

/**
 * The stock data as it was at the end of the day picked, worked out by the server from the movements since.
 */
public class FragmentProductStockDate extends FragmentProductStockData {

    public FragmentProductStockDate() {
        mTitle = "Stock Date";
        mAction = "stock_date";
        mDates = 1;
    }
}
