package com.peldetor.id.owner.fragment;

/**
 * Purchases not yet fully paid (Hutang Pembelian), as debt rows: supplier, number, total, paid and what is left.
 */
public class FragmentPendingPaymentPurchase extends FragmentDebt {
    public FragmentPendingPaymentPurchase() {
        super("purchase_pending_list", "Hutang Pembelian", false);
    }
}
