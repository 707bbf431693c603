package com.peldetor.id.owner.fragment;

/**
 * Suppliers ranked by the purchases from them in one month.
 */
public class FragmentRatingSupplierMonth extends FragmentRating {
    public FragmentRatingSupplierMonth() {
        super("Supplier Bulanan", "month", "rating_supplier_month_load");
    }
}
