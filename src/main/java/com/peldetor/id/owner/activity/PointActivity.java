package com.peldetor.id.owner.activity;

import android.os.Bundle;
import android.view.View;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.controller.PointCartEditForm;
import com.peldetor.id.owner.controller.TransactionPointDraftForm;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Confirm;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

/**
 * The point exchange: SellActivity's screen over the point module. A customer trades points for point items; closing
 * takes the points from the customer and the items out of stock (the server refuses it when the points do not reach).
 * Lines are edited or deleted in PointCartEditForm; there are no transaction forms, so the edit button is hidden.
 */
public class PointActivity extends SellActivity {

    @Override
    String module() {
        return "point";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Penukaran Poin");
        findViewById(R.id.buttonEdit).setVisibility(View.GONE);
    }

    @Override
    void edit(Cart cart, final Runnable after) {
        new PointCartEditForm(mContext).open(cart, new PointCartEditForm.OnEdit() {
            @Override
            public void onSave(Transaction transaction, LinkedList<Cart> cartList) {
                updateView(transaction, cartList);
                if (after != null) after.run();
            }

            @Override
            public void onDelete(Transaction transaction, LinkedList<Cart> cartList) {
                updateView(transaction, cartList);
            }
        });
    }

    @Override
    void option(Cart cart) {
        edit(cart, null);
    }

    @Override
    void draft() {
        new TransactionPointDraftForm(mContext).open(mTransaction, this::updateView);
    }

    @Override
    void pay() {
        new Confirm(mContext).open("YA", "TIDAK", "Tukar " + StringFunc.toRupiah(mTransaction.getTotal()) + " poin " + mTransaction.getCustomerRealname() + " ?",
                new Confirm.OnConfirm() {
                    @Override
                    public void onYes() {
                        call("transaction_save", new RequestParams(), null);
                    }

                    @Override
                    public void onNo() {
                    }
                });
    }
}
