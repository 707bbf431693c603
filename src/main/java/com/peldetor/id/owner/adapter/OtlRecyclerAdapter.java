/*
 * Shows a list of Otl records as RecyclerView cards with a logo, a numbered name, a urlid, an
 * address and an online icon that appears when the olshop flag is "1". The adapter works directly
 * on the list passed to its constructor, so edits made through add, remove, update, delete and
 * clear change the caller's list too. Each edit tells RecyclerView what changed: add and remove
 * report single positions, while update, delete and clear rebind the whole list. Taps on a card go
 * to the listener set through setOnItemClickListener, which receives the bound Otl.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Otl;
import com.peldetor.id.owner.utils.PicassoTrustAll;

import java.util.ArrayList;

public class OtlRecyclerAdapter extends RecyclerView.Adapter<OtlRecyclerAdapter.DataObjectHolder> {

    private ArrayList<Otl> otls;
    private Context mContext;
    private OnMyItemClickListener onMyItemClickListener;

    /**
     * Rebinds every row by notifying each position in turn; an empty list notifies nothing.
     */
    public void refresh()
    {
        int count = this.otls.size();
        if(count > 0) {
            for (int i = 0; i < count; i++) {
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Looks up a row's views once, when the row is created, so binding does not search the layout
     * again.
     */
    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener
    {
        CardView card;
        ImageView img, iconOnline;
        TextView txtName;
        TextView txtUrlid;
        TextView txtAddress;

        public DataObjectHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            txtName = itemView.findViewById(R.id.txtName);
            txtUrlid = itemView.findViewById(R.id.txtUrlid);
            txtAddress = itemView.findViewById(R.id.txtAddress);
            img = itemView.findViewById(R.id.img);
            iconOnline = itemView.findViewById(R.id.iconOnline);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }

    /**
     * Keeps the caller's list itself rather than a copy, so any change the caller makes outside
     * this adapter needs its own notify call.
     */
    public OtlRecyclerAdapter(Context context, ArrayList<Otl> otls) {
        mContext = context;
        this.otls = otls;
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent,
                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sika_a_otl_recycler_adapter, parent, false);

        return new DataObjectHolder(view);
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, final int position) {
        final Otl otl = otls.get(position);
        // A recycled holder may still have a logo load running from an earlier bind; cancelRequest
        // stops it so it cannot replace the default logo set next.
        if (!TextUtils.isEmpty(otl.getLogoUrl())) {
            PicassoTrustAll.with(mContext).load(otl.getLogoUrl())
                    .error(R.drawable.logo)
                    .placeholder(R.drawable.logo)
                    .into(holder.img);
        } else {
            PicassoTrustAll.with(mContext).cancelRequest(holder.img);
            holder.img.setImageResource(R.drawable.logo);
        }
        // For example, number 3 and name "Toko" show as "3. Toko".
        holder.txtName.setText(otl.getNumber() + ". " + otl.getName());
        holder.txtUrlid.setText(otl.getUrlid());
        holder.txtAddress.setText(otl.getAddress());
        // Any value other than "1" hides the icon, and GONE frees the space it would take; a null
        // flag throws here.
        if(otl.getOlshopEnable().equals("1")){
            holder.iconOnline.setVisibility(View.VISIBLE);
        } else {
            holder.iconOnline.setVisibility(View.GONE);
        }

        // The card listener is attached only if a listener is already set, so set it before rows
        // bind, or call refresh afterwards.
        if (onMyItemClickListener != null) {
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMyItemClickListener.onItemClick(otl);
                }
            });
        }
    }

    public void clear(){
        otls.clear();
        this.notifyDataSetChanged();
    }

    public int getCount(){
        return otls.size();
    }


    /**
     * Linear scan that stops at the first Otl whose uxid equals the argument; every stored Otl
     * needs a non-null uxid.
     */
    public boolean exists(String uxid){
        boolean ada = false;
        for(int i=0;i<otls.size();i++) {
            Otl otl = otls.get(i);
            if(otl.getUxid().equals(uxid)){
                ada = true;
                break;
            }

        }
        return ada;
    }

    /**
     * Replaces only the first Otl with the same uxid. With no match the list stays the same, but
     * the whole list is still rebound.
     */
    public void update(Otl otl){
        for(int i=0;i<otls.size();i++) {
            Otl otl1 = otls.get(i);
            if(otl1.getUxid().equals(otl.getUxid())){
                otls.set(i, otl);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * Removes only the first Otl with this uxid, then rebinds all rows, because the removed
     * position is not tracked.
     */
    public void delete(String uxid){

        for(int i=0;i<otls.size();i++) {
            Otl otl1 = otls.get(i);
            if(otl1.getUxid().equals(uxid)){
                otls.remove(i);
                break;
            }
        }
        this.notifyDataSetChanged();
    }

    /**
     * position must be from 0 to size-1, otherwise the list throws before any notify happens.
     */
    public void remove(int position) {
        otls.remove(position);
        notifyItemRemoved(position);
    }

    /**
     * location may be from 0 to size; later items shift down one and RecyclerView animates the
     * insert.
     */
    public void add(int location, Otl otl) {
        otls.add(location, otl);
        notifyItemInserted(location);
    }

    /**
     * The new index equals the old size: with 4 items, the Otl goes in at position 4.
     */
    public void add(Otl otl) {
        int location = this.otls.size();
        otls.add(location, otl);
        notifyItemInserted(location);
    }

    @Override
    public int getItemCount() {
        return otls.size();
    }

    public void setOnItemClickListener(final OnMyItemClickListener myClickListener) {
        onMyItemClickListener = myClickListener;
    }

    public interface OnMyItemClickListener {
        void onItemClick(Otl otl);
    }

}
