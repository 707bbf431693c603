/*
 * Shows Transaction objects in a RecyclerView, binding the number, a name, the date-time, the
 * formatted total and the worker name into each row. The adapter holds the caller's list itself,
 * so add, update, delete and clear change that list and then raise the matching notify call, and
 * only the affected rows rebind. Rows are found by uxid with a linear scan, and update and delete
 * do nothing when no row matches. A click listener can be set at any time and is looked up when a
 * row is tapped.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;

import java.util.ArrayList;

/**
 * Rows of the report's transaction lists (number, customer or else supplier, time, total, staff), keyed by uxid; a tap
 * reports the transaction to the listener.
 */
public class TransactionRecyclerAdapter extends RecyclerView.Adapter<TransactionRecyclerAdapter.DataObjectHolder> {
    /**
     * This is the same list object the caller passed in, so changes made to it from outside this
     * class are not announced to the RecyclerView.
     */
    private final ArrayList<Transaction> transactions;
    private OnMyItemClickListener onMyItemClickListener;

    public static class DataObjectHolder extends RecyclerView.ViewHolder {
        TextView txtTitle, txtDetail, txtDate, txtValue, txtInfo;

        public DataObjectHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            txtDetail = itemView.findViewById(R.id.txtDetail);
            txtDate = itemView.findViewById(R.id.txtDate);
            txtValue = itemView.findViewById(R.id.txtValue);
            txtInfo = itemView.findViewById(R.id.txtInfo);
        }
    }

    public TransactionRecyclerAdapter(Context context, ArrayList<Transaction> myDataset) {
        transactions = myDataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DataObjectHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sika_a_debt_recycler_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        final Transaction transaction = transactions.get(position);
        holder.txtTitle.setText(transaction.getNumber());
        // An empty customer name selects the supplier name instead.
        holder.txtDetail.setText(transaction.getCustomerRealname().isEmpty() ? transaction.getSupplierRealname() : transaction.getCustomerRealname());
        holder.txtDate.setText(TimeFunc.getDateTimeId(transaction.getTimestamp()));
        holder.txtValue.setText(StringFunc.toRupiah(transaction.getTotal()));
        holder.txtInfo.setText(transaction.getWorkerRealname());
        // The listener field is read at tap time, so a listener set after binding still receives
        // clicks; with none set, taps are ignored.
        holder.itemView.setOnClickListener(v -> {
            if (onMyItemClickListener != null) onMyItemClickListener.onItemClick(transaction);
        });
    }

    @Override
    public int getItemCount() {
        return transactions.size();
    }

    public int getCount() {
        return transactions.size();
    }

    /**
     * Empties the caller's list as well, then redraws everything.
     */
    public void clear() {
        transactions.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the first index whose uxid equals the argument, or -1; with duplicate uxids, update
     * and delete never reach the later rows.
     */
    private int indexOf(String uxid) {
        for (int i = 0; i < transactions.size(); i++) if (transactions.get(i).getUxid().equals(uxid)) return i;
        return -1;
    }

    public boolean exists(String uxid) {
        return indexOf(uxid) >= 0;
    }

    public void add(Transaction transaction) {
        transactions.add(transaction);
        // The new item is appended, so its position is the last index after the add.
        notifyItemInserted(transactions.size() - 1);
    }

    /** Replaces the row with the same uxid. */
    public void update(Transaction transaction) {
        int i = indexOf(transaction.getUxid());
        if (i >= 0) {
            transactions.set(i, transaction);
            notifyItemChanged(i);
        }
    }

    public void delete(String uxid) {
        int i = indexOf(uxid);
        if (i >= 0) {
            transactions.remove(i);
            notifyItemRemoved(i);
        }
    }

    public interface OnMyItemClickListener {
        void onItemClick(Transaction transaction);
    }

    public void setOnItemClickListener(OnMyItemClickListener listener) {
        onMyItemClickListener = listener;
    }
}
