package com.peldetor.id.owner.fragment;

/**
 * Suppliers ranked by the purchases from them in one year.
 */
public class FragmentRatingSupplierYear extends FragmentRating {
    public FragmentRatingSupplierYear() {
        super("Supplier Tahunan", "year", "rating_supplier_year_load");
    }
}
