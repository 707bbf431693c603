/*
 * Backs a selection list of Customer entries, each row showing the real name and phone number. The
 * stored customerList is the same list given to ArrayAdapter, so update replaces an entry in
 * place, and getView, through getItem, shows the new object after notifyDataSetChanged. exists
 * tells whether a uxid is already listed.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Customer;

import java.util.LinkedList;

/**
 * Adapter for selecting a Customer, keyed by uxid. It shares the caller's list.
 */
public class CustomerSelectAdapter extends ArrayAdapter<Customer> {
    private Context mContext;
    /**
     * Layout resource inflated per row; it must contain txtName and txtPhone.
     */
    int layoutListViewItem;
    public LinkedList<Customer> customerList;

    public CustomerSelectAdapter(Context context, int resource, LinkedList<Customer> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.layoutListViewItem = resource;
        this.customerList = objects;
    }

    /**
     * Replaces the first customer with the same uxid. The view refreshes even if none matched.
     */
    public void update(Customer customer) {
        // Breaks after the first match, so only one of several entries with the same uxid is
        // replaced.
        for (int i = 0; i < customerList.size(); i++) {
            if (customerList.get(i).getUxid().equals(customer.getUxid())) {
                customerList.set(i, customer);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String customerUxid) {
        // Compares with equals, so the match is case-sensitive and each stored entry needs a
        // non-null uxid; an empty list returns false.
        for (Customer customer : customerList) if (customer.getUxid().equals(customerUxid)) return true;
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Customer customer = getItem(position);
        // convertView is ignored; a new row is inflated each time.
        View row = LayoutInflater.from(mContext).inflate(layoutListViewItem, parent, false);
        ((TextView) row.findViewById(R.id.txtName)).setText(customer.getRealname());
        ((TextView) row.findViewById(R.id.txtPhone)).setText(customer.getPhone());
        return row;
    }
}
