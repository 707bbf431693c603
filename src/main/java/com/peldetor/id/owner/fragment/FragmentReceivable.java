package com.peldetor.id.owner.fragment;

import com.peldetor.id.owner.controller.ReceivableForm;

/**
 * General receivables (Piutang Umum): money lent out, listed and paid off like the debts.
 */
public class FragmentReceivable extends FragmentDebt {
    public FragmentReceivable() {
        super("receivable_list", "Piutang Umum", true);
    }

    @Override
    void add() {
        new ReceivableForm(mContext).open(this::debtLoad);
    }
}
