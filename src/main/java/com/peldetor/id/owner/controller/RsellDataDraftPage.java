package com.peldetor.id.owner.controller;

import android.content.Context;

/** The sales returns kept in the draft queue, to reopen one. */
public class RsellDataDraftPage extends TransactionSelectPage {
    public RsellDataDraftPage(Context context) {
        super(context, "rsell/draft_list/", "Data Antrian");
    }
}
