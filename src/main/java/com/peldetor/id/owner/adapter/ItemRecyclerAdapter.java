/*
 * Binds order line Item objects to cards in a RecyclerView, formatting the amount, unit, unit
 * price and line total, and passes a tap on a card to an optional listener. It reads and changes
 * the list it was given, so clear and add alter the caller's data and then send the matching
 * RecyclerView notification. A listener can be set at any time, because each click handler reads
 * the field when the card is tapped, not when it is bound.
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
import com.peldetor.id.owner.model.Item;
import com.gentatekno.myutils.StringFunc;

import java.util.List;

/**
 * Adapter for the product lines of an order: name, amount times price, and the line total. It holds the caller's list.
 */
public class ItemRecyclerAdapter extends RecyclerView.Adapter<ItemRecyclerAdapter.DataObjectHolder> {
    /**
     * The caller's list itself, not a copy; changes made to it elsewhere appear only after a
     * notify call on this adapter.
     */
    private final List<Item> items;
    /**
     * Null until setOnItemClickListener is called; taps do nothing while it is null.
     */
    private OnItemClickListener onItemClickListener;

    /**
     * Looks up the card and its three text views once per inflated row, so binding skips
     * findViewById; the layout must have card, txtName, txtDetail and txtTotal.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder {
        CardView card;
        TextView txtName, txtDetail, txtTotal;

        public DataObjectHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            txtName = itemView.findViewById(R.id.txtName);
            txtDetail = itemView.findViewById(R.id.txtDetail);
            txtTotal = itemView.findViewById(R.id.txtTotal);
        }
    }

    /**
     * The context argument is not kept; inflation uses the parent's context.
     */
    public ItemRecyclerAdapter(Context context, List<Item> myDataset) {
        items = myDataset;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new DataObjectHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.sika_a_item_recycler_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, int position) {
        // Final so the click handler created below keeps this row's item.
        final Item item = items.get(position);
        holder.txtName.setText(item.getProductName());
        // Amount 2, unit pcs and price 5000 give toRupiah(2) + " pcs x " + toRupiah(5000); the
        // total shown next comes from getTotal and is not computed here.
        holder.txtDetail.setText(StringFunc.toRupiah(item.getAmount()) + " " + item.getProductUnit() + " x " + StringFunc.toRupiah(item.getPrice()));
        holder.txtTotal.setText(StringFunc.toRupiah(item.getTotal()));
        // A new handler replaces the old one on every bind, so a recycled card reports the item
        // now bound to it.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (onItemClickListener != null) onItemClickListener.onItemClick(item);
            }
        });
    }

    public void clear() {
        // Every position is gone, so a full data-set notification is sent.
        items.clear();
        notifyDataSetChanged();
    }

    public void add(Item item) {
        items.add(item);
        // The new item is last, at size minus one: a list of 3 becomes 4 and index 3 is announced
        // as inserted.
        notifyItemInserted(items.size() - 1);
    }

    public interface OnItemClickListener {
        void onItemClick(Item item);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }
}
