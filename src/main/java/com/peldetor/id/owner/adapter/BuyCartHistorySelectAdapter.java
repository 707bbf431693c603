/*
 * Lists earlier purchase cart entries for selection, kept in a LinkedList that callers can also
 * reach through cartList and keyed by getUxid. The helper methods look up, replace and dedupe
 * entries by uxid, and delete walks the list backwards. getView shows each entry as a date taken
 * from its timestamp, optionally followed by the supplier name, next to the product base price.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;

import java.util.LinkedList;

public class BuyCartHistorySelectAdapter extends ArrayAdapter<Cart> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Cart> cartList;

    public BuyCartHistorySelectAdapter(Context context, int resource, LinkedList<Cart> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.layoutListViewItem=resource;
        this.cartList = objects;
    }

    /**
     * Walks from the last index down to 0, so a removal only shifts entries that have already been
     * checked. Each match is removed with remove(Object), and the view is refreshed once at the
     * end.
     */
    public void delete(String cartUxid) {
        for (int i=this.cartList.size()-1; i>=0; i--) {
            Cart cart = cartList.get(i);
            if (cart.getUxid().equals(cartUxid)) {
                this.cartList.remove(cart);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Only the first entry with the same uxid is replaced. The view is refreshed even if none
     * matched.
     */
    public void update(Cart cart) {
        for (int i=0; i<this.cartList.size(); i++) {
            Cart loopCart = cartList.get(i);
            if (loopCart.getUxid().equals(cart.getUxid())) {
                this.cartList.set(i, cart);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String cartUxid) {
        boolean result = false;
        for (int i=0; i<this.cartList.size(); i++) {
            Cart cart = cartList.get(i);
            if (cart.getUxid().equals(cartUxid)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Returns a new empty Cart, not null, when the uxid is absent.
     */
    public Cart info(String cartUxid) {
        Cart result = new Cart();
        for (int i=0; i<this.cartList.size(); i++) {
            Cart loopCart = cartList.get(i);
            if (loopCart.getUxid().equals(cartUxid)) {
                result = loopCart;
                break;
            }
        }
        return result;
    }

    /**
     * Skips uxids already present, including repeats within list itself. The view refreshes only
     * for a non-empty list.
     */
    public void addList(LinkedList<Cart> list) {
        for (int i = 0; i < list.size(); i++) {
            Cart cart = list.get(i);
            if (!exists(cart.getUxid())) {
                this.cartList.add(cart);
            }
        }
        if (list.size()>0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts at the head without notifying, so the caller must refresh the view.
     */
    public void addFirst(Cart cart) {
        this.cartList.addFirst(cart);
    }

    @Override
    public int getCount() {
        return cartList.size();
    }

    @Override
    public Cart getItem(int position) {
        return cartList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the position as the id, so an entry's id changes when rows before it change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Cart cart = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;
        row = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) row.findViewById(R.id.txtName);
        TextView txtValue = (TextView) row.findViewById(R.id.txtValue);

        // When the supplier name is null or empty, only the date is shown. Otherwise the row reads
        // the date, " - ", and the supplier name, and is selected so the long text can scroll.
        if (TextUtils.isEmpty(cart.getSupplierRealname())) {
            txtName.setText(TimeFunc.getDate(cart.getTimestamp()));
        } else {
            txtName.setText(TimeFunc.getDate(cart.getTimestamp())+" - "+cart.getSupplierRealname());
            txtName.setSelected(true); // to scroll long text
        }
        // The value column shows the product base price, not the line total.
        txtValue.setText(StringFunc.toRupiah(cart.getProductBasePrice()));

        return row;
    }
}
