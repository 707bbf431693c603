package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.R;

/**
 * The outlet's members (Usr records, their WhatsApp number as the phone), listed like the customers.
 */
public class FragmentUsr extends FragmentCustomer {
    public FragmentUsr() {
        super("usr", "Member", "usr_whatsapp", R.menu.sika_sheet_contact);
    }
}
