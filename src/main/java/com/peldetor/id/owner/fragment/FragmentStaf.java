package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.R;

/**
 * The outlet's staff, listed like the customers; a tap also opens the staff member's monthly sales.
 */
public class FragmentStaf extends FragmentCustomer {
    public FragmentStaf() {
        super("staf", "Staf", "staf_phone", R.menu.sika_sheet_staf);
    }
}
