package com.peldetor.id.owner.controller;

import android.content.Context;

/** The closed sales, to pick the one a return takes goods back from. */
public class SellDataForReturnPage extends TransactionSelectPage {
    public SellDataForReturnPage(Context context) {
        super(context, "sell/transaction_list/", "Pilih Transaksi Penjualan");
    }
}
