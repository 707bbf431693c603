/*
 * Lists Fdata records as cards showing a name, a date-time from TimeFunc.getDateTime and a space
 * value. The edit methods change the caller's ArrayList directly and then send a RecyclerView
 * notification. Records are found by id for exists, update and delete, and by index for remove and
 * add. Card clicks go to the listener registered with setOnItemClickListener.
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
import com.peldetor.id.owner.model.Fdata;
import com.gentatekno.myutils.TimeFunc;

import java.util.ArrayList;

public class FdataRecyclerAdapter
        extends RecyclerView.Adapter<FdataRecyclerAdapter.DataObjectHolder>{
    private OnMyItemClickListener onMyItemClickListener;

    private Context mContext;
    private ArrayList<Fdata> fdatas;

    public FdataRecyclerAdapter(Context context, ArrayList<Fdata> list) {
        this.mContext = context;
        this.fdatas = list;
    }

    /**
     * Rebinds every row one at a time; nothing happens when the list is empty.
     */
    public void refresh(){
        int count = fdatas.size();
        if(count>0) {
            for (int i = 0; i < count; i++) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sika_a_fdata_recycler_adapter, parent, false);
        DataObjectHolder dataObjectHolder = new DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(DataObjectHolder holder, final int position) {
        final Fdata fdata = fdatas.get(position);
        holder.txtName.setText(fdata.getName());
        holder.txtDate.setText(TimeFunc.getDateTime(fdata.getTimestamp()));
        holder.txtSpace.setText(fdata.getSpace());

        // The handler is attached only if a listener was set before binding. It reports the record
        // object captured at bind time rather than a position, so it stays correct when other rows
        // shift through add or remove.
        if(onMyItemClickListener!=null){
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMyItemClickListener.onItemClick(fdata);
                }
            });
        }
    }

    public void clear(){
        fdatas.clear();
        notifyDataSetChanged();
    }

    public int getCount(){
        return fdatas.size();
    }

    /**
     * Linear scan by id that stops at the first match; false on an empty list.
     */
    public boolean exists(String id){
        boolean get = false;
        for (int i = 0; i < fdatas.size(); i++) {
            Fdata fdata = fdatas.get(i);
            if(fdata.getId().equals(id)){
                get = true;
                break;
            }
        }
        return get;
    }

    /**
     * Replaces the first record whose id matches. With no match nothing changes, but every row is
     * still redrawn.
     */
    public void update(Fdata fdata){
        for (int i = 0; i < fdatas.size(); i++) {
            Fdata fdata2 = fdatas.get(i);
            if(fdata2.getId().equals(fdata.getId())){
                fdatas.set(i, fdata);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Deletes only the first record with this id, then redraws every row.
     */
    public void delete(String id){
        for (int i = 0; i < fdatas.size(); i++) {
            Fdata fdata = fdatas.get(i);
            if(fdata.getId().equals(id)){
                fdatas.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * An out-of-range position makes ArrayList throw before the notification.
     */
    public void remove(int position) {
        fdatas.remove(position);
        notifyItemRemoved(position);
    }

    public void add(int position, Fdata fdata) {
        fdatas.add(position, fdata);
        notifyItemInserted(position);
    }

    /**
     * Appends at the end; the old size becomes the new item's index.
     */
    public void add(Fdata fdata) {
        int position = fdatas.size();
        fdatas.add(position, fdata);
        notifyItemInserted(position);
    }

    @Override
    public int getItemCount() {
        return fdatas.size();
    }

    /**
     * Hands out the same list the adapter draws from, so changes to it need a notify call.
     */
    public ArrayList<Fdata> getFdatas() {
        return fdatas;
    }

    public void setOnItemClickListener(OnMyItemClickListener onMyItemClickListener){
        this.onMyItemClickListener = onMyItemClickListener;
    }

    public interface OnMyItemClickListener {
        void onItemClick(Fdata fdata);
    }

    /**
     * Holds the card and its three text views, looked up once per inflated row.
     */
    public static class DataObjectHolder
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        CardView card;
        TextView txtName, txtDate, txtSpace;

        public DataObjectHolder(View itemView) {
            super(itemView);

            card = (CardView) itemView.findViewById(R.id.card);
            txtName = (TextView) itemView.findViewById(R.id.txtName);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            txtSpace = (TextView) itemView.findViewById(R.id.txtSpace);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {

        }

    }
}
