package com.peldetor.id.owner.controller;

import android.content.Context;

/** The closed sales returns, to show one again. */
public class RsellDataOkPage extends TransactionSelectPage {
    public RsellDataOkPage(Context context) {
        super(context, "rsell/transaction_list/", "Data Transaksi");
    }
}
