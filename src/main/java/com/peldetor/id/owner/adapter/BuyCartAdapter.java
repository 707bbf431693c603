/*
 * Shows the lines of a purchase cart, kept in a LinkedList that callers can also reach through
 * cartList and keyed by getUxid. Helper methods find, replace, delete and dedupe entries by uxid
 * with linear scans. getView renders two kinds of row. Lines whose product type is SHIPPING, DSC
 * or TAX show only a name and a total. Any other line shows a running number, quantity, total, and
 * a name decorated with HTML for its note and discount.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.gentatekno.myutils.StringFunc;

import java.util.LinkedList;

public class BuyCartAdapter extends ArrayAdapter<Cart> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Cart> cartList;

    public BuyCartAdapter(Context context, int resource, LinkedList<Cart> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.layoutListViewItem=resource;
        this.cartList = objects;
    }

    /**
     * Removes every cart line with this uxid. remove(i--) deletes at i and then steps i back, so
     * after the loop's i++ the element that slid into slot i is checked too. For [x,y,y] and "y",
     * i=1 removes, i returns to 1, removes again, leaving [x].
     */
    public void delete(String cartUxid) {
        for (int i=0; i<this.cartList.size(); i++) {
            Cart cart = cartList.get(i);
            if (cart.getUxid().equals(cartUxid)) {
                this.cartList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Swaps in the new object for the first line with the same uxid, and always refreshes the
     * view.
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
     * A miss yields a fresh Cart, not null.
     */
    public Cart info(String cartUxid) {
        Cart result = new Cart();
        for (int i=0; i<cartList.size(); i++) {
            Cart loopCart = cartList.get(i);
            if (loopCart.getUxid().equals(cartUxid)) {
                result = loopCart;
                break;
            }
        }
        return result;
    }

    /**
     * Appends lines whose uxid is not yet present. The view refreshes only when list is non-empty.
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
     * Returns null for an empty cart, otherwise index 0.
     */
    public Cart getFirstItem() {
        Cart result = null;
        int size = getCount();
        if (size>0) {
            result = cartList.get(0);
        }
        return result;
    }

    /**
     * Returns index size-1, or null when the cart is empty.
     */
    public Cart getLastItem() {
        Cart result = null;
        int size = getCount();
        if (size>0) {
            result = cartList.get(size-1);
        }
        return result;
    }

    /**
     * Does not notify, so the caller must refresh the view afterwards.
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Cart cart = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;
        row = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtNumber = (TextView) row.findViewById(R.id.txtNumber);
        TextView txtName = (TextView) row.findViewById(R.id.txtName);
        TextView txtAmount = (TextView) row.findViewById(R.id.txtAmount);
        TextView txtTotal = (TextView) row.findViewById(R.id.txtTotal);

        boolean isShipping = cart.getProductType().equals("SHIPPING");
        boolean isDsc = cart.getProductType().equals("DSC");
        boolean isTax = cart.getProductType().equals("TAX");
        // Summary lines leave the number and amount columns blank and show only the name and the
        // base total.
        if (isDsc || isShipping || isTax) {
            txtNumber.setText("");
            txtName.setText(cart.getProductName());
            txtAmount.setText("");
            txtTotal.setText(StringFunc.toRupiah(cart.getBaseTotal()));
        } else {
            // The number is the list position plus one, counted over all lines including summary
            // lines before it. Position 0 shows 1.
            txtNumber.setText(String.valueOf(position + 1)); // position dimulai dengan 0, jangan sampe ada index 0

            String addInfo = "";
            // TextUtils.isEmpty treats both null and "" as no note, so nothing is appended in
            // either case.
            if (!TextUtils.isEmpty(cart.getNote())) {
                addInfo+= " <font color='blue' ><b>"+cart.getNote()+"</b></font>";
            }

            double baseTotal = cart.getBaseTotal();
            double discount = cart.getDiscountValue();
            // A PERCENTAGE discount is shown with a % suffix, and any other type is shown as a
            // plain formatted amount. A zero or negative discount adds nothing. For example, type
            // PERCENTAGE with value 10 appends " dsc " followed by toRupiah(10) and "%" in red
            // bold.
            if (cart.getDiscountType().equals("PERCENTAGE")) {
                if (discount>0) {
                    addInfo+=" dsc <font color='red' ><b>"+StringFunc.toRupiah(discount)+"%</b></font>";
                }
            } else {
                if (discount>0) {
                    addInfo+=" dsc <font color='red' ><b>"+StringFunc.toRupiah(discount)+"</b></font>";
                }
            }

            // Html.fromHtml turns the font and b tags built above into styled text. The name and
            // note are inserted into that markup as they are.
            txtName.setText(Html.fromHtml(cart.getProductName()+addInfo));
            txtAmount.setText(StringFunc.toRupiah(cart.getAmount()));
            // Shows getBaseTotal as stored; the discount appears only as text in the name and is
            // not applied here.
            txtTotal.setText(StringFunc.toRupiah(baseTotal));
        }

        return row;
    }
}
