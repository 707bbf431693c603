/*
 * Shows Order objects as cards in a RecyclerView and keeps the shared list and the view in step.
 * add, update, delete and clear change the caller's list, then send the narrowest notice that
 * fits: insert, change, remove or full refresh. Orders are matched by uxid, and only the first
 * match is touched. A tap on a card passes the bound order to an optional listener, read at tap
 * time, and the payment status text also picks its own color.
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
import com.peldetor.id.owner.model.Order;
import com.gentatekno.myutils.StringFunc;

import java.util.List;

/**
 * Adapter for online-shop order rows: number, step, recipient, total and payment status. It holds the caller's list.
 */
public class OrderRecyclerAdapter extends RecyclerView.Adapter<OrderRecyclerAdapter.DataObjectHolder> {
    /**
     * The caller's list, used without copying; outside changes do not show until a notify call.
     */
    private final List<Order> orders;
    /**
     * Null means taps on cards are ignored.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * Holds the card and five text views, found once per inflated row; the layout must provide
     * every one of these ids.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView txtNumber, txtStep, txtName, txtTotal, txtStatus;

        public DataObjectHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            txtNumber = itemView.findViewById(R.id.txtNumber);
            txtStep = itemView.findViewById(R.id.txtStep);
            txtName = itemView.findViewById(R.id.txtName);
            txtTotal = itemView.findViewById(R.id.txtTotal);
            txtStatus = itemView.findViewById(R.id.txtStatus);
        }
    }

    /**
     * The context is accepted but not stored; inflation uses the parent's context.
     */
    public OrderRecyclerAdapter(Context context, List<Order> myDataset) {
        orders = myDataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DataObjectHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sika_a_order_recycler_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        // Final because the click handler below captures it.
        final Order order = orders.get(position);
        holder.txtNumber.setText(order.getNumber());
        holder.txtStep.setText(order.getStep());
        holder.txtName.setText(order.getShippingRealname());
        holder.txtTotal.setText(StringFunc.toRupiah(order.getTotal()));
        holder.txtStatus.setText(order.getPaymentStatus());
        // Only the exact string UNPAID, with matching case, is shown in red; any other status, an
        // empty one included, is blue. The status must not be null, since equals is called on it.
        holder.txtStatus.setTextColor(order.getPaymentStatus().equals("UNPAID") ? Color.RED : Color.BLUE);
        // The handler is replaced on each bind, so a recycled card reports the order it shows now.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) onItemClickListener.onItemClick(order);
            }
        });
    }

    public void clear() {
        // Every row is gone, so a full data-set notification is sent.
        orders.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the same value as getItemCount; getCount is not part of RecyclerView.Adapter, so
     * only app code calls it.
     */
    public int getCount() {
        return orders.size();
    }

    /**
     * Linear scan with equals; an empty list gives false.
     */
    public boolean exists(String uxid) {
        for (Order o : orders) if (o.getUxid().equals(uxid)) return true;
        return false;
    }

    /** Replaces the row with the same uxid. */
    public void update(Order order) {
        // notifyItemChanged is sent only on a match; an order whose uxid is not listed is neither
        // added nor shown.
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getUxid().equals(order.getUxid())) {
                orders.set(i, order);
                notifyItemChanged(i);
                break;
            }
        }
    }

    /**
     * Removes only the first match and announces its old index. Rows after it move up: deleting
     * index 1 of 4 leaves 3 rows, and the old index 2 is now 1.
     */
    public void delete(String uxid) {
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).getUxid().equals(uxid)) {
                orders.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    public void add(Order order) {
        orders.add(order);
        // Position of the new last row.
        notifyItemInserted(orders.size() - 1);
    }

    public interface OnItemClickListener {
        void onItemClick(Order order);
    }

    @Override
    public int getItemCount() {
        return orders.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
