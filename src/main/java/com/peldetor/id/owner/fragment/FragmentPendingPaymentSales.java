package com.peldetor.id.owner.fragment;

/**
 * Sales not yet fully paid (Piutang Penjualan), as debt rows: customer, number, total, paid and what is left.
 */
public class FragmentPendingPaymentSales extends FragmentDebt {
    public FragmentPendingPaymentSales() {
        super("sales_pending_list", "Piutang Penjualan", false);
    }
}
