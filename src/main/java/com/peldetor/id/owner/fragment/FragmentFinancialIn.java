package com.peldetor.id.owner.fragment;

/**
 * The incomes of one month (cash flows saved by FinancialIncomeForm) and their total.
 */
public class FragmentFinancialIn extends FragmentCashflow {
    public FragmentFinancialIn() {
        mTitle = "Pemasukan";
        mType = "income";
    }
}
