/*
 * Stock-in screen on StockMutationActivity, built with module "msi" and its title. The class
 * supplies only this module's forms: the line edit, the draft queue and the transaction note. Each
 * form hands the transaction and line list it gets back to the inherited updateView.
 */
package com.peldetor.id.owner.activity;

import com.peldetor.id.owner.controller.MsiCartEditSimpleForm;
import com.peldetor.id.owner.controller.TransactionMsiDraftForm;
import com.peldetor.id.owner.controller.TransactionMsiNoteForm;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;

import java.util.LinkedList;

/** Stock in (module "msi"): goods come into stock. */
public class MsiActivity extends StockMutationActivity {
    public MsiActivity() {
        super("msi", "Mutasi Stok Masuk");
    }

    @Override
    void cartEdit(Cart cart) {
        // Saving a line and deleting it refresh the screen the same way, with the transaction and
        // full line list that the form returns.
        new MsiCartEditSimpleForm(mContext).open(cart, new MsiCartEditSimpleForm.OnEdit() {
            @Override
            public void onSave(Transaction transaction, LinkedList<Cart> list) {
                updateView(transaction, list);
            }

            @Override
            public void onDelete(Transaction transaction, LinkedList<Cart> list) {
                updateView(transaction, list);
            }
        });
    }

    @Override
    void draft() {
        new TransactionMsiDraftForm(mContext).open(mTransaction, this::updateView);
    }

    @Override
    String[] edits() {
        // There is one entry only, so edit never has to tell entries apart.
        return new String[]{"Edit Catatan Transaksi"};
    }

    @Override
    void edit(int which) {
        // which is not read, because index 0 is the only entry edits() offers.
        new TransactionMsiNoteForm(mContext).edit(mTransaction, this::updateView);
    }
}
