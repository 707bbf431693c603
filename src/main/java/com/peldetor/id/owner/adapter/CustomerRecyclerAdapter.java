/*
 * Shows Customer items in a RecyclerView as cards with real name and phone, and hands a tapped
 * customer to an OnMyItemClickListener. The adapter edits the caller's ArrayList directly, then
 * sends the RecyclerView notification matching each change. exists, update and delete match
 * customers by getUxid(), while remove and add use list indexes. Card click handling is attached
 * during binding, and only if a listener is set at that moment.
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
import com.peldetor.id.owner.model.Customer;

import java.util.ArrayList;

public class CustomerRecyclerAdapter extends RecyclerView.Adapter<CustomerRecyclerAdapter.DataObjectHolder> {
    private ArrayList<Customer> customers;
    /**
     * Each instance holds its own listener; the last listener set on it applies.
     */
    private OnMyItemClickListener onMyItemClickListener;
    private Context mContext;


    public static class DataObjectHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        CardView card;
        TextView txtName;
        TextView txtPhone;
        public DataObjectHolder(View itemView) {
            super(itemView);
            card = itemView.findViewById(R.id.card);
            txtName = itemView.findViewById(R.id.txtName);
            txtPhone = itemView.findViewById(R.id.txtPhone);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {

        }
    }


    public CustomerRecyclerAdapter(Context context, ArrayList<Customer> myDataset) {
        mContext = context;
        // Stores the caller's list itself, so adapter edits and outside edits change the same
        // list.
        customers = myDataset;
    }

    // Refresh
    public void refresh(){
        // Calls notifyItemChanged for each index so every row is rebound, which picks up a
        // listener set after the first bind. An empty list sends nothing.
        int size = customers.size();
        if (size>0) {
            for (int i=0; i<size; i++) {
                notifyItemChanged(i);
            }
        }
    }

    @Override
    public CustomerRecyclerAdapter.DataObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to its parent itself.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.sika_a_customer_recycler_adapter, parent, false);
        CustomerRecyclerAdapter.DataObjectHolder dataObjectHolder = new CustomerRecyclerAdapter.DataObjectHolder(view);
        return dataObjectHolder;
    }

    @Override
    public void onBindViewHolder(CustomerRecyclerAdapter.DataObjectHolder holder, final int position) {
        // The customer is read at bind time and captured by the click listener below. A tap
        // reports the customer that held this position when the row was last bound.
        Customer customer = customers.get(position);
        holder.txtName.setText(customer.getRealname());
        holder.txtPhone.setText(customer.getPhone());

        // Set click listener
        if (onMyItemClickListener != null){
            holder.card.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onMyItemClickListener.onItemClick(customer);
                }
            });
        }
    }

    // Clear
    public void clear() {
        customers.clear();
        notifyDataSetChanged();
    }

    public int getCount(){
        return customers.size();
    }

    // Checking if customer exists in the list
    public boolean exists(String uniqueidentifier){
        boolean isExists = false;
        for (int i=0; i<customers.size(); i++) {
            Customer customer = customers.get(i);
            // Returns true at the first uxid match. A null identifier matches nothing, since
            // equals(null) is false.
            if (customer.getUxid().equals(uniqueidentifier)){
                isExists = true;
                break;
            }
        }
        return isExists;
    }

    // Update List
    public void update(Customer customer){
        for (int i=0; i<customers.size(); i++){
            Customer c = customers.get(i);
            // Replaces only the first customer with the same uxid. The list is redrawn even when
            // nothing matched.
            if (c.getUxid().equals(customer.getUxid())){
                customers.set(i, customer);
                break;
            }
        }
        notifyDataSetChanged();
    }

    // Delete List
    public void delete(String uniqueidentifier){
        for (int i=0; i<customers.size(); i++){
            Customer c = customers.get(i);
            // Stops at the first match, so only one customer with this uxid is removed.
            if (c.getUxid().equals(uniqueidentifier)){
                customers.remove(i);
                break;
            }
        }
        notifyDataSetChanged();
    }

    // Delete by id
    public void remove(int position){
        customers.remove(position);
        notifyItemRemoved(position);
    }

    // Insert by id
    public void add(int position, Customer newCustomer){
        // position may be 0..size. Anything else throws before notifying.
        customers.add(position, newCustomer);
        notifyItemInserted(position);
    }

    // Insert append
    public void add(Customer newCustomer){
        int posisi = customers.size();
        // Appending at size() puts the new customer at the old size. For example, with 3 customers
        // it goes to index 3, and notifyItemInserted(3) animates only that row.
        customers.add(posisi,newCustomer);
        notifyItemInserted(posisi);
    }


    public static interface OnMyItemClickListener{
        public void onItemClick(Customer customer);
    }

    @Override
    public int getItemCount() {
        return customers.size();
    }

    /**
     * Rows bound while the field was null get no card listener until rebound, for example by
     * refresh. Rows bound with a listener call whichever listener the field holds at tap time.
     */
    public void setOnItemClickListener(OnMyItemClickListener listener){
        this.onMyItemClickListener = listener;
    }
}
