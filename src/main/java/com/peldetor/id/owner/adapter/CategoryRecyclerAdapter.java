/*
 * Shows Category items in a RecyclerView as cards with their name and passes a tapped item to an
 * OnMyItemClickListener. The adapter edits the ArrayList given to its constructor, then sends the
 * matching RecyclerView notification. exists, update and delete find items by getUxid(). remove
 * and add work by index. A listener has to be set before rows are bound, or the rows rebound
 * through refresh, for taps on them to reach it.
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
import com.peldetor.id.owner.model.Category;

import java.util.ArrayList;

public class CategoryRecyclerAdapter extends RecyclerView.Adapter<CategoryRecyclerAdapter.DataObjectHolder> {
    private ArrayList<Category> categorys;
    /**
     * Each instance holds its own listener; the last setOnItemClickListener call on it applies.
     */
    private OnMyItemClickListener onMyItemClickListener;
    private Context mContext;


    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView card;
        TextView txtName;
        public DataObjectHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            txtName = itemView.findViewById(R.id.txtName);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }


    public CategoryRecyclerAdapter(Context context, ArrayList<Category> myDataset) {
        mContext = context;
        // Keeps the caller's list reference itself. Changes made to myDataset outside the adapter
        // show up only after a notify call such as refresh or clear.
        categorys = myDataset;
    }

    // Refresh
    public void refresh(){
        // Marks every index as changed so each row is bound again, which also attaches a listener
        // set after the first bind. On an empty list nothing is notified.
        int size = categorys.size();
        if (size>0) {
            for (int i=0; i<size; i++) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public CategoryRecyclerAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sika_a_category_recycler_adapter, parent, false);
        CategoryRecyclerAdapter.DataObjectHolder dataObjectHolder = new CategoryRecyclerAdapter.DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(final CategoryRecyclerAdapter.DataObjectHolder holder, final int position) {
        holder.txtName.setText(categorys.get(position).getName());

        // Set click listener
        if (onMyItemClickListener != null){
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reads the position at tap time rather than the bound one. A row that moved
                    // after inserts or removals still reports the item it now shows.
                    int current = holder.getAdapterPosition();
                    // NO_POSITION means the holder no longer maps to an item, for example while it
                    // is being removed, so the tap is ignored.
                    if (current == RecyclerView.NO_POSITION) {
                        return;
                    }
                    onMyItemClickListener.onItemClick(categorys.get(current));
                }
            });
        }
    }

    // Clear
    public void clear() {
        categorys.clear();
        notifyDataSetChanged();
    }

    public int getCount(){
        return categorys.size();
    }

    // Checking if Category exists in the list
    public boolean exists(String uniqueidentifier){
        boolean isExists = false;
        for (int i=0; i<categorys.size(); i++) {
            Category c = categorys.get(i);
            // Stops at the first item whose uxid equals the argument. A null argument matches
            // nothing, since equals(null) is false.
            if (c.getUxid().equals(uniqueidentifier)){
                isExists = true;
                break;
            }
        }
        return isExists;
    }

    // Update List
    public void update(Category category){
        for (int i=0; i<categorys.size(); i++){
            Category c = categorys.get(i);
            // Only the first item with the same uxid is replaced. With no match the list is
            // unchanged, but the whole list is still redrawn.
            if (c.getUxid().equals(category.getUxid())){
                categorys.set(i, category);
                break;
            }
        }
        notifyDataSetChanged();
    }

    // Delete List
    public void delete(String uniqueidentifier){
        for (int i=0; i<categorys.size(); i++){
            Category c = categorys.get(i);
            if (c.getUxid().equals(uniqueidentifier)){
                categorys.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    // Delete by id
    public void remove(int position){
        // position must be in 0..size-1, or ArrayList throws before any notification is sent.
        categorys.remove(position);
        notifyItemRemoved(position);
    }

    // Insert by id
    public void add(int position, Category newCategory){
        categorys.add(position, newCategory);
        notifyItemInserted(position);
    }

    // Insert append
    public void add(Category newCategory){
        int posisi = categorys.size();
        categorys.add(posisi,newCategory);
        notifyItemInserted(posisi);
    }


    public static interface OnMyItemClickListener{
        public void onItemClick(Category category);
    }

    @Override
    public int getItemCount() {
        return categorys.size();
    }

    public void setOnItemClickListener(OnMyItemClickListener listener){
        this.onMyItemClickListener = listener;
    }
}
