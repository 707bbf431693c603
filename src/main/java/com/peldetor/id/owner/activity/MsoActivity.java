/*
 * Stock-out screen on StockMutationActivity, built with module "mso". It supplies the line edit,
 * the draft queue and two transaction edits, the note and the shipping address. Each of these
 * forms hands its result to the inherited updateView.
 */
package com.peldetor.id.owner.activity;

import com.peldetor.id.owner.controller.MsoCartEditSimpleForm;
import com.peldetor.id.owner.controller.TransactionMsoDraftForm;
import com.peldetor.id.owner.controller.TransactionMsoNoteForm;
import com.peldetor.id.owner.controller.TransactionMsoShippingAddressForm;
import com.peldetor.id.owner.model.Cart;

/** Stock out (module "mso"): goods leave stock, optionally to a shipping address. */
public class MsoActivity extends StockMutationActivity {
    public MsoActivity() {
        super("mso", "Mutasi Stok Keluar");
    }

    @Override
    void cartEdit(Cart cart) {
        new MsoCartEditSimpleForm(mContext).open(cart, this::updateView);
    }

    @Override
    void draft() {
        new TransactionMsoDraftForm(mContext).open(mTransaction, this::updateView);
    }

    @Override
    String[] edits() {
        // The order is tied to edit(): index 0 opens the note form and any other index opens the
        // shipping address form.
        return new String[]{"Edit Catatan Transaksi", "Edit Alamat Pengiriman"};
    }

    @Override
    void edit(int which) {
        // Any value of which other than 0 falls to the shipping address form.
        if (which == 0) new TransactionMsoNoteForm(mContext).edit(mTransaction, this::updateView);
        else new TransactionMsoShippingAddressForm(mContext).edit(mTransaction, this::updateView);
    }
}
