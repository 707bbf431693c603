/*
 * Shows product sales report rows, one row per Cart with its product name, amount with unit and
 * sale value, and lets callers replace or look up a row by uxid. The superclass and cartList hold
 * the same list object, so a row replaced in cartList is what getItem returns next.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.gentatekno.myutils.StringFunc;

import java.util.LinkedList;

/**
 * Rows of a product sales report (one Cart per product: amount sold and its sale value), keyed by uxid. It shares
 * the caller's list.
 */
public class ReportProductSellAdapter extends ArrayAdapter<Cart> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Cart> cartList;

    public ReportProductSellAdapter(Context context, int resource, LinkedList<Cart> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.layoutListViewItem = resource;
        this.cartList = objects;
    }

    /**
     * Replaces only the first row whose uxid matches the given cart's. With no match the list is
     * unchanged, but the view is still told to redraw.
     */
    public void update(Cart cart) {
        for (int i = 0; i < cartList.size(); i++) {
            if (cartList.get(i).getUxid().equals(cart.getUxid())) {
                cartList.set(i, cart);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Scans the rows in order and returns true at the first uxid match; an empty list gives false.
     */
    public boolean exists(String cartUxid) {
        for (Cart cart : cartList) if (cart.getUxid().equals(cartUxid)) return true;
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Cart cart = getItem(position);
        // Inflates a fresh row for each position instead of filling convertView; passing parent
        // with false takes its layout params without attaching the row.
        View row = LayoutInflater.from(mContext).inflate(layoutListViewItem, parent, false);
        ((TextView) row.findViewById(R.id.txtProductName)).setText(cart.getProductName());
        ((TextView) row.findViewById(R.id.txtAmount)).setText(StringFunc.toRupiah(cart.getAmount()) + " " + cart.getProductUnit());
        ((TextView) row.findViewById(R.id.txtValue)).setText(StringFunc.toRupiah(cart.getSaleValue()));
        return row;
    }
}
