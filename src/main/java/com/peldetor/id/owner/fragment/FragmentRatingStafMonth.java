package com.peldetor.id.owner.fragment;

/**
 * Staff ranked by their sales of one month.
 */
public class FragmentRatingStafMonth extends FragmentRating {
    public FragmentRatingStafMonth() {
        super("Staf Bulanan", "month", "rating_staf_month_load");
    }
}
