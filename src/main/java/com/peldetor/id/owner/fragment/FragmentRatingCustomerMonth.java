package com.peldetor.id.owner.fragment;

/**
 * Customers ranked by their purchases of one month.
 */
public class FragmentRatingCustomerMonth extends FragmentRating {
    public FragmentRatingCustomerMonth() {
        super("Customer Bulanan", "month", "rating_customer_month_load");
    }
}
