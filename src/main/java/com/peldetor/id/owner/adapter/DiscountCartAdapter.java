/*
 * Backs a list view of Discount entries, each row showing a 1-based number, a condition line, the
 * discount value and the price after discount. The LinkedList given to ArrayAdapter is the same
 * discountList the edit methods change, so getCount, getItem and getView read it directly. Entries
 * are keyed by getUxid() in delete, update, exists, info and addList, and addList skips uxids
 * already present.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Discount;
import com.gentatekno.myutils.StringFunc;

import java.util.LinkedList;

public class DiscountCartAdapter extends ArrayAdapter<Discount> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Discount> discountList;

    public DiscountCartAdapter(Context context, int layoutListViewItem, LinkedList<Discount> arrListData) {
        super(context, layoutListViewItem, arrListData);
        mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        discountList = arrListData;
    }

    public void delete(String uniqueidentifier){
        for (int i=0 ; i<discountList.size() ; i++){
            Discount discount = discountList.get(i);
            if (discount.getUxid().equals(uniqueidentifier)){
                discountList.remove(i);
                // Steps i back after a removal, so the entry that shifted into i is checked too.
                // All entries with this uxid are removed.
                i--;
            }
        }
        notifyDataSetChanged();
    }

    public void update(Discount mdl){
        for (int i=0; i<discountList.size(); i++){
            Discount discount = discountList.get(i);
            if (discount.getUxid().equals(mdl.getUxid())){
                discountList.set(i, mdl);
                break;
            }
        }
        notifyDataSetChanged();
    }

    // Mengecek diskon sudah terdaftar di list atau belum
    public boolean exists(String uxid){
        boolean isExists = false;
        for (int i=0; i<discountList.size(); i++) {
            Discount discount = discountList.get(i);
            if (discount.getUxid().equals(uxid)){
                isExists = true;
                break;
            }
        }
        return isExists;
    }

    public Discount info(String uxid){
        // A uxid that is not found returns this blank Discount, never null.
        Discount mdl = new Discount();
        for (int i=0; i<discountList.size(); i++){
            Discount discount = discountList.get(i);
            if (discount.getUxid().equals(uxid)){
                mdl = discount;
                break;
            }
        }
        return mdl;
    }

    public void addList(LinkedList<Discount> data){
        // Looping list yang baru di cek apakah sudah ada di list utama atau belum
        for (int i=0; i<data.size(); i++){
            Discount discount = data.get(i);
            // exists also sees discounts added earlier in this loop, so a uxid repeated inside
            // data is added once.
            if (!exists(discount.getUxid())){
                discountList.add(discount);
            }
        }
        // Redraws whenever data is non-empty, even when every entry was already present.
        if (data.size() > 0){
            notifyDataSetChanged();
        }
    }
    public Discount getFirstItem(){
        // An empty list returns a new blank Discount rather than null, unlike
        // ChannelSelectAdapter.getFirstItem.
        Discount discount = new Discount();
        int count = getCount();
        if (count > 0){
            discount = discountList.get(0);
        }
        return discount;
    }

    public Discount getLastItem(){
        Discount discount = new Discount();
        int count = getCount();
        if (count > 0){
            discount = discountList.get(count-1);
        }
        return discount;
    }

    public void addFirst(Discount discount){
        // Adds at index 0 with no notify call here. The row shows once a later call notifies the
        // adapter.
        discountList.addFirst(discount);
    }

    @Override
    public int getCount() {
        return discountList.size();
    }

    @Override
    public Discount getItem(int i) {
        return discountList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View currentView, ViewGroup parent) {
        Discount discount = discountList.get(i);

        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated every call and currentView is not reused. The layout must hold
        // all four text ids used below.
        currentView = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtNumber = currentView.findViewById(R.id.txtNumber);
        TextView txtDetail = currentView.findViewById(R.id.txtDetail);
        TextView txtDiscountValue = currentView.findViewById(R.id.txtDiscountValue);
        TextView txtPrice = currentView.findViewById(R.id.txtPrice);

        // Rows are numbered from 1, so index 0 shows 1.
        txtNumber.setText(String.valueOf(i+1));
        // Joins "JML >= ", the formatted amount and the product unit, separated by spaces.
        txtDetail.setText("JML >= " + StringFunc.toRupiah(discount.getAmount()) + " " + discount.getProductUnit());
        // Type PERCENTAGE shows the formatted value followed by %; for example, value 10 becomes
        // toRupiah(10) plus %. Any other type shows the formatted value alone. A null type throws
        // on equals.
        if (discount.getType().equals("PERCENTAGE")){
            txtDiscountValue.setText(StringFunc.toRupiah(discount.getValue()) + "%");
        } else {
            txtDiscountValue.setText(StringFunc.toRupiah(discount.getValue()));
        }
        txtPrice.setText(StringFunc.toRupiah(discount.getPriceAfterDiscount()));

        return currentView;
    }

}
