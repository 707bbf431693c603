/*
 * Shows a list of Exp records as cards in a RecyclerView, each with a product image, name, code
 * and a date formatted by TimeFunc.getDateInd. The adapter keeps the caller's ArrayList itself, so
 * every edit method changes that same list and then sends a RecyclerView change notification.
 * Edits made to the list from outside need their own notification. Records are matched by uxid for
 * lookup, replace and delete, and by index for remove and add. A card click goes to the listener
 * set with setOnItemClickListener, which must be set before rows are bound.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Exp;
import com.peldetor.id.owner.utils.PicassoTrustAll;
import com.gentatekno.myutils.TimeFunc;

import java.util.ArrayList;

public class ExpDateRecyclerAdapter
        extends RecyclerView.Adapter<ExpDateRecyclerAdapter.DataObjectHolder> {

    private OnMyItemClickListener onMyItemClickListener;

    private Context mContext;
    private ArrayList<Exp> exps;

    public ExpDateRecyclerAdapter(Context context, ArrayList<Exp> list) {
        this.mContext = context;
        this.exps = list;
    }

    /**
     * Marks each row changed one at a time so every visible row is rebound; on an empty list no
     * notification is sent.
     */
    public void refresh(){
        int count = exps.size();
        if(count>0) {
            for (int i = 0; i < count; i++) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sika_a_exp_date_recycler_adapter, parent, false);
        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(final DataObjectHolder holder, final int position) {
        // The product_default drawable is shown while the image loads and also if the load fails.
        final Exp exp = exps.get(position);
        PicassoTrustAll.with(mContext)
                .load(exp.getProductImage())
                .error(R.drawable.product_default)
                .placeholder(R.drawable.product_default)
                .into(holder.img);
        holder.txtName.setText(exp.getProductName());
        holder.txtCode.setText(exp.getProductCode());
        holder.txtDate.setText(TimeFunc.getDateInd(exp.getTimestamp()));

        // A TextView only scrolls marquee-ellipsized text while it is selected, so this matters if
        // the layout uses marquee.
        holder.txtName.setSelected(true);

        // Only the exact strings BLUE and RED pick a color; any other value, including a different
        // letter case, gives black. Every branch sets a color, so a recycled row never keeps the
        // previous record's color.
        if(exp.getColor().equals("BLUE")){
            holder.txtName.setTextColor(Color.BLUE);
        } else if (exp.getColor().equals("RED")){
            holder.txtName.setTextColor(Color.RED);
        }else {
            holder.txtName.setTextColor(Color.BLACK);
        }

        // The card handler is attached only when a listener exists at bind time. The position is
        // read at click time, so after inserts or removals the current record is reported, and a
        // row that is being removed (NO_POSITION) is ignored.
        if(onMyItemClickListener!=null){
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int pos = holder.getAdapterPosition();
                    if (pos != RecyclerView.NO_POSITION) {
                        onMyItemClickListener.onItemClick(exps.get(pos));
                    }
                }
            });
        }
    }

    public void clear(){
        exps.clear();
        notifyDataSetChanged();
    }

    public int getCount(){
        return exps.size();
    }

    /**
     * Linear scan comparing uxid that stops at the first match; false on an empty list.
     */
    public boolean exists(String uxid){
        boolean get = false;
        for (int i = 0; i < exps.size(); i++) {
            Exp exp = exps.get(i);
            if(exp.getUxid().equals(uxid)){
                get = true;
                break;
            }
        }
        return get;
    }

    /**
     * Replaces only the first record with the same uxid. If none matches, the list is unchanged,
     * yet every row is still redrawn.
     */
    public void update(Exp exp){
        for (int i = 0; i < exps.size(); i++) {
            Exp exp2 = exps.get(i);
            if(exp2.getUxid().equals(exp.getUxid())){
                exps.set(i, exp);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Removes at most one record, the first with this uxid, then redraws every row.
     */
    public void delete(String uxid){
        for (int i = 0; i < exps.size(); i++) {
            Exp exp = exps.get(i);
            if(exp.getUxid().equals(uxid)){
                exps.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * position must be in 0..size-1, or ArrayList throws IndexOutOfBoundsException before any
     * notification is sent.
     */
    public void remove(int position) {
        exps.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * position may be 0..size. For example, add(0, e) on three items shifts them to indexes 1..3
     * and animates an insert at 0.
     */
    public void add(int position, Exp exp) {
        exps.add(position, exp);
        notifyItemInserted(position);
    }

    /**
     * Appends: with 3 items the new one goes to index 3, and that index is the one notified.
     */
    public void add(Exp exp) {
        int position = exps.size();
        exps.add(position, exp);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return exps.size();
    }

    /**
     * Returns the live backing list, not a copy; changing it directly needs a matching notify
     * call.
     */
    public ArrayList<Exp> getList() {
        return exps;
    }

    public void setOnItemClickListener(OnMyItemClickListener onMyItemClickListener){
        this.onMyItemClickListener = onMyItemClickListener;
    }

    public interface OnMyItemClickListener {
        void onItemClick(Exp exp);
    }

    /**
     * Caches the row's child views, found once when the row is inflated, so binding doesn't search
     * the view tree again.
     */
    public static class DataObjectHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        CardView card;
        ImageView img;
        TextView txtName,txtCode,txtDate;

        public DataObjectHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.card);
            img = (ImageView) itemView.findViewById(R.id.img);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtCode = (TextView) itemView.findViewById(R.id.txtCode);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }

    }
}
