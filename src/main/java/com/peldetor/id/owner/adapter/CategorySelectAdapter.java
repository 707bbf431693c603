/*
 * Backs a selection list of Category entries, each row showing only the name. It overrides
 * getCount and getItem to read categoryList directly, and that is the same list given to
 * ArrayAdapter, so both paths see the same data. update and exists match entries by uxid, and
 * update refreshes the view afterwards.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Category;

import java.util.LinkedList;

/**
 * Adapter for selecting a Category, keyed by uxid. It shares the caller's list.
 */
public class CategorySelectAdapter extends ArrayAdapter<Category> {
    private Context mContext;
    /**
     * Layout resource inflated for every row; it must contain a txtName view.
     */
    int layoutListViewItem;
    public LinkedList<Category> categoryList;

    public CategorySelectAdapter(Context context, int resource, LinkedList<Category> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.layoutListViewItem = resource;
        this.categoryList = objects;
    }

    /**
     * Replaces the first category with the same uxid. The view refreshes even without a match.
     */
    public void update(Category category) {
        for (int i = 0; i < categoryList.size(); i++) {
            if (categoryList.get(i).getUxid().equals(category.getUxid())) {
                categoryList.set(i, category);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns true at the first uxid match; an empty list gives false.
     */
    public boolean exists(String categoryUxid) {
        for (int i = 0; i < categoryList.size(); i++) {
            if (categoryList.get(i).getUxid().equals(categoryUxid)) return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return categoryList.size();
    }

    @Override
    public Category getItem(int position) {
        return categoryList.get(position);
    }

    /**
     * The id is just the position, so an item's id changes when entries before it are added or
     * removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call from the system inflater service, and convertView
        // is not reused.
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row = mInflater.inflate(layoutListViewItem, parent, false);
        TextView txtName = (TextView) row.findViewById(R.id.txtName);
        txtName.setText(getItem(position).getName());
        return row;
    }
}
