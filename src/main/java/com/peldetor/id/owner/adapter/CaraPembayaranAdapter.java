/*
 * Feeds a list of payment-method strings to a list view, where each string is rendered as HTML in
 * a single text view. Entries are compared by String.equals: exists scans stringList, and addList
 * uses it to append only strings not already present. getFirstItem and getLastItem return the ends
 * of the list or null when it is empty. getCount and getItem read stringList directly.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.gentatekno.myutils.AppPreferences;

import java.util.LinkedList;

public class CaraPembayaranAdapter extends ArrayAdapter<String> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<String> stringList;
    AppPreferences appPreferences;

    public CaraPembayaranAdapter(Context context, int resource, LinkedList<String> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.layoutListViewItem=resource;
        this.stringList = objects;
        // Built from the same context passed to the adapter. Nothing in this class reads it after
        // construction.
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Case-sensitive exact match, via a linear scan of stringList.
     */
    public boolean exists(String string) {
        boolean result = false;
        for (int i=0; i<this.stringList.size(); i++) {
            String value = stringList.get(i);
            if (value.equals(string)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Keeps the first occurrence of each string and skips later duplicates. The view is refreshed
     * whenever list is non-empty, even if nothing new was added.
     */
    public void addList(LinkedList<String> list) {
        for (int i = 0; i < list.size(); i++) {
            String string = list.get(i);
            if (!exists(string)) {
                this.stringList.add(string);
            }
        }
        if (list.size()>0) {
            notifyDataSetChanged();
        }
    }

    public String getFirstItem() {
        String result = null;
        int size = getCount();
        if (size>0) {
            result = stringList.get(0);
        }
        return result;
    }

    public String getLastItem() {
        String result = null;
        int size = getCount();
        if (size>0) {
            result = stringList.get(size-1);
        }
        return result;
    }

    /**
     * Puts the string at index 0 but does not notify, so the caller must call
     * notifyDataSetChanged.
     */
    public void addFirst(String string) {
        this.stringList.addFirst(string);
    }

    @Override
    public int getCount() {
        return stringList.size();
    }

    @Override
    public String getItem(int position) {
        return stringList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final String string = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;
        row = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txt = (TextView) row.findViewById(R.id.txt);

        // The string is parsed as HTML, so tags such as b or font in it become styling rather than
        // visible text.
        txt.setText(Html.fromHtml(string));
        return row;
    }
}
