package com.peldetor.id.owner.fragment;

/**
 * The expenses of one month (cash flows saved by FinancialExpenseForm) and their total.
 */
public class FragmentFinancialOut extends FragmentCashflow {
    public FragmentFinancialOut() {
        mTitle = "Pengeluaran";
        mType = "expense";
    }
}
