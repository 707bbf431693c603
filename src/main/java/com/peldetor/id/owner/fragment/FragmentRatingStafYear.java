package com.peldetor.id.owner.fragment;

/**
 * Staff ranked by their sales of one year.
 */
public class FragmentRatingStafYear extends FragmentRating {
    public FragmentRatingStafYear() {
        super("Staf Tahunan", "year", "rating_staf_year_load");
    }
}
