package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.R;

/**
 * The outlet's suppliers, listed, searched, added, edited and deleted like the customers.
 */
public class FragmentSupplier extends FragmentCustomer {
    public FragmentSupplier() {
        super("supplier", "Supplier", "supplier_phone", R.menu.sika_sheet_contact);
    }
}
