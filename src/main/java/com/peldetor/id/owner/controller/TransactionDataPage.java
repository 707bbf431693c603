package com.peldetor.id.owner.controller;

import android.content.Context;

/** A transaction module's drafts (Data Antrian, to reopen one) or its closed transactions (Data Transaksi, to show one again). */
public class TransactionDataPage extends TransactionSelectPage {
    /** module: "sell", "point", "mso" or "msi". */
    public TransactionDataPage(Context context, String module, boolean draft) {
        super(context, module + (draft ? "/draft_list/" : "/transaction_list/"), draft ? "Data Antrian" : "Data Transaksi");
    }
}
