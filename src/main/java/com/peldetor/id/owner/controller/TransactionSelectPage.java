/*
 * Each subclass passes only a path and a title; the list is always read from the transaction_list
 * key. Every row is parsed into a Transaction and shown as the number with a draft or customer
 * name, then the date with the total. open adapts OnPick to this class's OnSelect.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;

import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;

/** Picker of a transaction module's drafts or closed transactions (number, customer or draft name, date, total). */
public class TransactionSelectPage extends ListSelectPage<Transaction> {

    public interface OnSelect {
        void onClick(Transaction transaction);
    }

    /** path: module/action/ answering transaction_list, e.g. "rsell/draft_list/". */
    TransactionSelectPage(Context context, String path, String title) {
        // Every path given here answers with the same transaction_list key, so the one parse
        // method below serves all modules.
        super(context, path, "transaction_list", title);
    }

    public void open(final OnSelect onSelect) {
        show("Cari nomor atau nama", new OnPick<Transaction>() {
            @Override
            public void onClick(Transaction transaction) {
                onSelect.onClick(transaction);
            }
        });
    }

    @Override
    Transaction parse(String json) {
        return new Transaction(json);
    }

    @Override
    String line1(Transaction transaction) {
        // DRAFT rows show the draft name and other rows the customer name; an empty name drops the
        // " - " separator, so the row shows just the number.
        String name = transaction.getStatus().equals("DRAFT") ? transaction.getDraftName() : transaction.getCustomerRealname();
        return transaction.getNumber() + (TextUtils.isEmpty(name) ? "" : " - " + name);
    }

    @Override
    String line2(Transaction transaction) {
        // The second line shows the date, three spaces, then the total formatted by toRupiah.
        return TimeFunc.getDate(transaction.getTimestamp()) + "   " + StringFunc.toRupiah(transaction.getTotal());
    }
}
