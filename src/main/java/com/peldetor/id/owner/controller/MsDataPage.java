package com.peldetor.id.owner.controller;

import android.content.Context;

/** The stock mutations (module "mso" or "msi") kept in the draft queue, or the closed ones, to open one. */
public class MsDataPage extends TransactionSelectPage {
    public MsDataPage(Context context, String module, boolean draft) {
        super(context, module + (draft ? "/draft_list/" : "/transaction_list/"), draft ? "Data Antrian" : "Data Transaksi");
    }
}
