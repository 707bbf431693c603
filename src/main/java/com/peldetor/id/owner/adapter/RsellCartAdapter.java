/*
 * Fills one list row per Cart line by inflating the given layout and writing four text views:
 * number, name, amount and total. Lines whose product type is SHIPPING, DSC or TAX get a blank
 * number and amount and a plain name. Every other line gets its 1-based position, an HTML name
 * with an optional bold blue note, and the amount times the sale price. The total column shows the
 * sale value for every row.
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

/**
 * The lines of a sales return: number, product with its note, amount and value; the DSC, TAX and SHIPPING summary rows
 * show only their name and value.
 */
public class RsellCartAdapter extends ArrayAdapter<Cart> {
    private Context mContext;
    int layoutListViewItem;

    public RsellCartAdapter(Context context, int resource, LinkedList<Cart> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.layoutListViewItem = resource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Cart cart = getItem(position);
        // A new row is inflated on every call; convertView is not reused.
        View row = LayoutInflater.from(mContext).inflate(layoutListViewItem, parent, false);
        TextView txtNumber = (TextView) row.findViewById(R.id.txtNumber);
        TextView txtName = (TextView) row.findViewById(R.id.txtName);
        TextView txtAmount = (TextView) row.findViewById(R.id.txtAmount);
        TextView txtTotal = (TextView) row.findViewById(R.id.txtTotal);
        String type = cart.getProductType();
        if (type.equals("SHIPPING") || type.equals("DSC") || type.equals("TAX")) {
            txtNumber.setText("");
            txtName.setText(cart.getProductName());
            txtAmount.setText("");
        } else {
            txtNumber.setText(String.valueOf(position + 1));
            // The note is HTML-escaped before it is wrapped in the font tags, so a note such as
            // a<b shows as text and does not break the markup; an empty note adds nothing.
            String note = TextUtils.isEmpty(cart.getNote()) ? "" : " <font color='blue'><b>" + TextUtils.htmlEncode(cart.getNote()) + "</b></font>";
            txtName.setText(Html.fromHtml(TextUtils.htmlEncode(cart.getProductName()) + note));
            txtAmount.setText(StringFunc.toRupiah(cart.getAmount()) + " x " + StringFunc.toRupiah(cart.getProductSalePrice()));
        }
        txtTotal.setText(StringFunc.toRupiah(cart.getSaleValue()));
        return row;
    }
}
