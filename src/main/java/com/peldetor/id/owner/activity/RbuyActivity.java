package com.peldetor.id.owner.activity;

import com.peldetor.id.owner.controller.BuyDataPage;
import com.peldetor.id.owner.controller.TransactionRbuyDraftForm;
import com.peldetor.id.owner.controller.TransactionRbuyNoteForm;
import com.peldetor.id.owner.controller.TransactionRbuyNumberForm;
import com.peldetor.id.owner.controller.TransactionRbuyPrefixForm;
import com.loopj.android.http.RequestParams;

/**
 * The purchase-return screen (drawer "transaction_rbuy"): the purchase screen on the "rbuy" module. Goods go back to
 * a supplier (stock leaves, the refund comes into the cashbox); "Pilih Transaksi" ties the return to a closed purchase,
 * whose supplier, products and prices it then takes, no more of each than was bought and not yet returned.
 */
public class RbuyActivity extends BuyActivity {
    public RbuyActivity() {
        super("rbuy", "Retur Pembelian");
    }

    @Override
    String[] references() {
        return new String[]{"transaction_select", "Pilih Transaksi", "supplier_select", "Pilih Supplier", "supplier_clear", "Hapus Supplier"};
    }

    @Override
    String[] edits() {
        return new String[]{"edit_number", "Edit Nomor Transaksi", "edit_note", "Edit Catatan Transaksi", "edit_prefix", "Edit Prefix Nomor Transaksi"};
    }

    @Override
    void menu(String value) {
        switch (value) {
            case "transaction_select":
                new BuyDataPage(mContext, "buy/transaction_list/", "Pilih Transaksi Pembelian")
                        .open(t -> post("transaction_return_set", new RequestParams("transaction_uxid", t.getUxid()), null));
                break;
            case "edit_number":
                new TransactionRbuyNumberForm(mContext).edit(mTransaction, this::updateView);
                break;
            case "edit_note":
                new TransactionRbuyNoteForm(mContext).edit(mTransaction, this::updateView);
                break;
            case "edit_prefix":
                new TransactionRbuyPrefixForm(mContext).edit(mTransaction, this::updateView);
                break;
            default:
                super.menu(value);
        }
    }

    @Override
    void draft() {
        new TransactionRbuyDraftForm(mContext).open(mTransaction, this::updateView);
    }
}
