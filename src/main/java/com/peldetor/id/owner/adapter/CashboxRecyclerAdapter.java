/*
 * Drives a RecyclerView of Cashbox cards backed by an ArrayList passed in by the caller, with each
 * card showing the cashbox name. Item clicks go to one OnMyItemClickListener, which is wired onto
 * each card when it is bound, so setOnItemClickListener must be called before rows are bound for
 * clicks to reach it. Changes through update, delete and clear refresh the whole view. add and
 * remove report single-item inserts and removals so RecyclerView can animate them. Entries are
 * matched by getUxid.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cashbox;

import java.util.ArrayList;

public class CashboxRecyclerAdapter extends RecyclerView.Adapter<CashboxRecyclerAdapter.DataObjectHolder> {
    private Context mContext;
    private ArrayList<Cashbox> cashboxs;
    /**
     * Each instance holds its own listener; the last listener set on it applies.
     */
    private OnMyItemClickListener onMyItemClickListener;

    public CashboxRecyclerAdapter(Context mContext, ArrayList<Cashbox> cashboxs) {
        this.mContext = mContext;
        this.cashboxs = cashboxs;
    }

    /**
     * Sends one notifyItemChanged per current index so every bound card is rebound. An empty list
     * sends nothing.
     */
    public void refresh() {
        int size = cashboxs.size();
        if (size>0){
            for (int i=0; i<size; i++) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Caches the card and name view for one row. Taps on the row view itself are consumed with no
     * action here, and item clicks reach the caller only through the card listener set in
     * onBindViewHolder.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener  {
        CardView card;
        TextView txtName;

        public DataObjectHolder(View itemView) {
            super(itemView);
            card = (CardView) itemView.findViewById(R.id.card);
            txtName = (TextView) itemView.findViewById(R.id.txtName);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) { }
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sika_a_cashbox_recycler_adapter, parent, false);
        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, final int position) {
        holder.txtName.setText(cashboxs.get(position).getName());
        // With no listener set at bind time, the card gets no click handler. A listener set later
        // applies only to rows bound after that.
        if (onMyItemClickListener != null) {
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time rather than from the bind argument,
                    // because inserts or removals since binding may have moved the row.
                    // NO_POSITION means the row is no longer in the data, so the click is ignored.
                    int currentPosition = holder.getAdapterPosition();
                    if (currentPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onMyItemClickListener.onItemClick(cashboxs.get(currentPosition));
                }
            });
        }
    }

    public void clear() {
        cashboxs.clear();
        notifyDataSetChanged();
    }

    public int getCount() {
        return cashboxs.size();
    }

    public boolean exists(String cashboxUxid) {
        boolean result = false;
        for (int i=0; i<this.cashboxs.size(); i++) {
            Cashbox cashbox = cashboxs.get(i);
            if (cashbox.getUxid().equals(cashboxUxid)) {
                result = true;
                break;
            }
        }
        return result;
    }

    public void update(Cashbox cashbox) {
        for (int i=0; i<this.cashboxs.size(); i++) {
            Cashbox loopCashbox = cashboxs.get(i);
            if (loopCashbox.getUxid().equals(cashbox.getUxid())) {
                this.cashboxs.set(i, cashbox);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes only the first cashbox with this uxid and stops, then refreshes the whole list.
     */
    public void delete(String cashboxUxid) {
        for (int i=0; i<this.cashboxs.size(); i++) {
            Cashbox cashbox = cashboxs.get(i);
            if (cashbox.getUxid().equals(cashboxUxid)) {
                this.cashboxs.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * The position must be within 0..size-1, or ArrayList.remove throws. Only that row is reported
     * as removed.
     */
    public void remove(int position) {
        cashboxs.remove(position);
        notifyItemRemoved(position);
    }

    public void add(int position, Cashbox item) {
        cashboxs.add(position, item);
        notifyItemInserted(position);
    }

    /**
     * Appends at index size, so adding to a list of 3 inserts at 3 and reports that single
     * position.
     */
    public void add(Cashbox item) {
        int position = cashboxs.size();
        cashboxs.add(position, item);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        // Gives the same count as getCount; RecyclerView calls this one.
        return cashboxs.size();
    }

    public void setOnItemClickListener(final OnMyItemClickListener itemClickListener) {
        this.onMyItemClickListener = itemClickListener;
    }

    public interface OnMyItemClickListener {
        void onItemClick(Cashbox cashbox);
    }
}
