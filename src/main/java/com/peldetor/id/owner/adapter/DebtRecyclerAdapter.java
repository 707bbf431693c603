/*
 * Shows Debt records in a RecyclerView as cards with contact name, detail, date, pending amount
 * and a paid summary. Colors and the amount label depend on two checks: whether the payment expiry
 * timestamp is before the current timestamp, and whether the status is exactly UNPAID. The adapter
 * edits the caller's ArrayList and sends the matching notifications. exists, update and delete
 * match by getUxid(), and remove and add match by index. A tap passes the Debt captured at bind
 * time to the listener.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Debt;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;

import java.util.ArrayList;

public class DebtRecyclerAdapter extends RecyclerView.Adapter<DebtRecyclerAdapter.DataObjectHolder> {
    private ArrayList<Debt> debts;
    /**
     * Each adapter instance holds its own listener.
     */
    private OnMyItemClickListener onMyItemClickListener;


    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView card;
        TextView txtTitle;
        TextView txtDetail;
        TextView txtDate;
        TextView txtValue;
        TextView txtInfo;
        public DataObjectHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtDetail = itemView.findViewById(R.id.txtDetail);
            txtDate = itemView.findViewById(R.id.txtDate);
            txtValue = itemView.findViewById(R.id.txtValue);
            txtInfo = itemView.findViewById(R.id.txtInfo);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }


    /**
     * The context argument is not kept. Only the list reference is stored, so the caller and the
     * adapter share one list.
     */
    public DebtRecyclerAdapter(Context context, ArrayList<Debt> myDataset) {
        debts = myDataset;
    }

    // Refresh
    public void refresh(){
        // Rebinds each row through notifyItemChanged, which also recomputes the colors against the
        // current time and attaches a listener set later. An empty list sends nothing.
        int size = debts.size();
        if (size>0) {
            for (int i=0; i<size; i++) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public DebtRecyclerAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sika_a_debt_recycler_adapter, parent, false);
        DebtRecyclerAdapter.DataObjectHolder dataObjectHolder = new DebtRecyclerAdapter.DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(DebtRecyclerAdapter.DataObjectHolder holder, final int position) {
        // Captured once per bind and reused by the click listener, so a tap reports the debt bound
        // here, not one looked up again by position.
        final Debt debt = debts.get(position);
        holder.txtTitle.setText(debt.getContactRealname());
        holder.txtDetail.setText(debt.getDetail());
        holder.txtDate.setText(TimeFunc.getDateTime(debt.getTimestamp()));
        // txtValue starts as the pending amount and is replaced by LUNAS below when the status is
        // anything other than UNPAID.
        holder.txtValue.setText(StringFunc.toRupiah(debt.getPaymentPending()));

        // When something has been paid, txtInfo shows the total and the paid amount joined by " -
        // "; for example, value 500000 and paid 200000 show both formatted amounts with " - "
        // between them. Otherwise it is set to a space, so a recycled row does not keep old text.
        if (debt.getPaymentPay() > 0){
            holder.txtInfo.setText(StringFunc.toRupiah(debt.getValue()) + " - " + StringFunc.toRupiah(debt.getPaymentPay()));
        } else{
            holder.txtInfo.setText(" ");
        }

        // Four cases. Expired and UNPAID: black title with red date and amount. Expired and
        // settled: all black with LUNAS. Not expired and UNPAID: all black. Not expired and
        // settled: all gray with LUNAS. Each branch sets all three colors because holders are
        // reused and would otherwise keep another row's colors.
        if (debt.getPaymentExpiredTimestamp() < TimeFunc.getTimestamp()){
            // Any status other than exactly UNPAID is treated as settled. A null status throws on
            // equals.
            if (debt.getPaymentStatus().equals("UNPAID")) {
                holder.txtTitle.setTextColor(Color.BLACK);
                holder.txtDate.setTextColor(Color.RED);
                holder.txtValue.setTextColor(Color.RED);
            } else{
                holder.txtTitle.setTextColor(Color.BLACK);
                holder.txtDate.setTextColor(Color.BLACK);
                holder.txtValue.setTextColor(Color.BLACK);
                holder.txtValue.setText("LUNAS");
            }
        } else{
            if (debt.getPaymentStatus().equals("UNPAID")) {
                holder.txtTitle.setTextColor(Color.BLACK);
                holder.txtDate.setTextColor(Color.BLACK);
                holder.txtValue.setTextColor(Color.BLACK);
            } else{
                holder.txtTitle.setTextColor(Color.GRAY);
                holder.txtDate.setTextColor(Color.GRAY);
                holder.txtValue.setTextColor(Color.GRAY);
                holder.txtValue.setText("LUNAS");
            }
        }

        // Set click listener
        if (onMyItemClickListener != null){
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMyItemClickListener.onItemClick(debt);
                }
            });
        }
    }

    // Clear
    public void clear() {
        debts.clear();
        notifyDataSetChanged();
    }

    public int getCount(){
        return debts.size();
    }

    // Checking if debt exists in the list
    public boolean exists(String uniqueid){
        boolean isExists = false;
        for (int i=0; i<debts.size(); i++) {
            Debt cont = debts.get(i);
            if (cont.getUxid().equals(uniqueid)){
                isExists = true;
                break;
            }
        }
        return isExists;
    }

    // Update List
    public void update(Debt mdl){
        for (int i=0; i<debts.size(); i++){
            Debt c = debts.get(i);
            // Only the first debt with the same uxid is replaced. The whole list is redrawn
            // whether or not one matched.
            if (c.getUxid().equals(mdl.getUxid())){
                debts.set(i, mdl);
                break;
            }
        }
        notifyDataSetChanged();
    }

    // Delete
    public void delete(String uniqueid){
        for (int i=0; i<debts.size(); i++){
            Debt c = debts.get(i);
            // Stops after the first match, so at most one debt is removed per call.
            if (c.getUxid().equals(uniqueid)){
                debts.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    // Delete by id
    public void remove(int position){
        // position must be in 0..size-1, or the removal throws before notifying.
        debts.remove(position);
        notifyItemRemoved(position);
    }

    // Insert by id
    public void add(int position, Debt newDebt){
        debts.add(position, newDebt);
        notifyItemInserted(position);
    }

    // Insert append
    public void add(Debt newDebt){
        // The new debt goes at the old size, which is the index notifyItemInserted reports. An
        // empty list gives index 0.
        int posisi = debts.size();
        debts.add(posisi,newDebt);
        notifyItemInserted(posisi);
    }


    public static interface OnMyItemClickListener{
        public void onItemClick(Debt debt);
    }

    @Override
    public int getItemCount() {
        return debts.size();
    }

    /**
     * The card listener reads this field at tap time. Rows bound while it was null stay without a
     * listener until rebound.
     */
    public void setOnItemClickListener(OnMyItemClickListener listener){
        this.onMyItemClickListener = listener;
    }
}
