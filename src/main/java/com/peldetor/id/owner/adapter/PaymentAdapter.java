/*
 * Lists Payment records, one inflated row each, showing the formatted timestamp, the worker's real
 * name, the detail text and the value in rupiah. The constructor's LinkedList is shared with the
 * ArrayAdapter superclass and read directly by getCount and getItem. Edits match on uxid: delete
 * removes every match, update replaces the first, and addList appends only new uxids.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Payment;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;

import java.util.LinkedList;

public class PaymentAdapter extends ArrayAdapter<Payment> {

    public LinkedList<Payment> paymentList;
    private Context mContext;
    int layoutListViewItem;

    public PaymentAdapter(Context mContext, int itemsListView, LinkedList<Payment> paymentList) {
        super(mContext, itemsListView, paymentList);
        this.mContext = mContext;
        this.layoutListViewItem = itemsListView;
        this.paymentList = paymentList;
    }

    public void delete(String uxid){

        for(int i=0;i<paymentList.size();i++) {
            Payment payment = paymentList.get(i);
            if(payment.getUxid().equals(uxid)){
                // Stepping i back re-checks the element that shifted into slot i, so every Payment
                // with this uxid is removed.
                paymentList.remove(i--);
            }
        }
        this.notifyDataSetChanged();

    }

    public void update(Payment payment){

        for(int i=0;i<paymentList.size();i++) {
            Payment pay = paymentList.get(i);
            if(pay.getUxid().equals(payment.getUxid())){
                paymentList.set(i,payment);
                break;
            }
        }
        this.notifyDataSetChanged();

    }

    public boolean exists(String id){
        boolean ada = false;
        for(int i=0;i<paymentList.size();i++) {
            Payment payment = paymentList.get(i);
            if(payment.getUxid().equals(id)){
                ada = true;
                break;
            }

        }
        return ada;
    }

    /**
     * Returns a new empty Payment when nothing matches, never null.
     */
    public Payment info(String uxid){
        Payment payment = new Payment();
        for(int i=0;i<paymentList.size();i++) {
            Payment pay = paymentList.get(i);
            if(pay.getUxid().equals(uxid)){
                payment = pay;
                break;
            }

        }
        return payment;
    }


    /**
     * Duplicates within lPayment are dropped as well, since exists also sees Payments added
     * earlier in this loop; the list is rebound whenever lPayment is non-empty.
     */
    public void addList(LinkedList<Payment> lPayment){
        for(int i=0;i<lPayment.size();i++) {
            Payment payment = lPayment.get(i);
            if(!exists(payment.getUxid())){
                this.paymentList.add(payment);
            }
        }
        if(lPayment.size() > 0) {
            this.notifyDataSetChanged();
        }
    }
    
    /**
     * No notify happens here; the caller must call notifyDataSetChanged so the new head row shows.
     */
    public void addFirst(Payment payment){
        paymentList.addFirst(payment);
    }

    @Override
    public int getCount() {
        return paymentList.size();
    }

    @Override
    public Payment getItem(int position) {
        return paymentList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts after addFirst or delete.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // A new row is inflated on every call and convertView is ignored.
        final Payment payment = paymentList.get(position);

        final LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View itemView = layoutInflater.inflate(layoutListViewItem,
                parent, false);

        CardView card = itemView.findViewById(R.id.card);
        TextView txtDate = itemView.findViewById(R.id.txtDate);
        TextView txtDetail = itemView.findViewById(R.id.txtDetail);
        TextView txtInfo = itemView.findViewById(R.id.txtInfo);
        TextView txtValue = itemView.findViewById(R.id.txtValue);

        // txtDetail shows the worker's real name and txtInfo shows the payment detail, so edit
        // these two lines together if the layout changes.
        txtDate.setText(TimeFunc.getDateTime(payment.getTimestamp()));
        txtDetail.setText(payment.getWorkerRealname());
        txtInfo.setText(payment.getDetail());
        txtValue.setText(StringFunc.toRupiah(payment.getValue()));

        return itemView;
    }
}
