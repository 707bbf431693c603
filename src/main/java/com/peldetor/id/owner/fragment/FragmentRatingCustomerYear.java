package com.peldetor.id.owner.fragment;

/**
 * Customers ranked by their purchases of one year.
 */
public class FragmentRatingCustomerYear extends FragmentRating {
    public FragmentRatingCustomerYear() {
        super("Customer Tahunan", "year", "rating_customer_year_load");
    }
}
