/*
 * Reuses the row built by BuyCartHistorySelectAdapter and overwrites two of its text views:
 * txtName with the date, a dot separator, the formatted amount and the unit, and txtValue with the
 * formatted sale price.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;

import java.util.LinkedList;

/**
 * Past sale lines of a product to one customer: the date and amount, and the sale price paid.
 */
public class SellCartHistorySelectAdapter extends BuyCartHistorySelectAdapter {

    public SellCartHistorySelectAdapter(Context context, int resource, LinkedList<Cart> objects) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The parent's row must contain txtName and txtValue; anything else the parent fills is
        // left as it is.
        View row = super.getView(position, convertView, parent);
        Cart cart = getItem(position);
        ((TextView) row.findViewById(R.id.txtName)).setText(TimeFunc.getDate(cart.getTimestamp()) + "  ·  "
                + StringFunc.toRupiah(cart.getAmount()) + " " + cart.getProductUnit());
        ((TextView) row.findViewById(R.id.txtValue)).setText(StringFunc.toRupiah(cart.getProductSalePrice()));
        return row;
    }
}
