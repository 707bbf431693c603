/*
 * Backs a list of Cashbox entries kept in a LinkedList that callers can also reach through
 * cashboxList, keyed by getUxid. delete, update, exists and info scan the list linearly for a
 * matching uxid, and addList relies on exists to skip uxids already present. getCount and getItem
 * read cashboxList directly, and getView shows each entry as a row with just its name.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cashbox;

import java.util.LinkedList;

public class CashboxSelectAdapter extends ArrayAdapter<Cashbox> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Cashbox> cashboxList;

    public CashboxSelectAdapter(Context context, int resource, LinkedList<Cashbox> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.layoutListViewItem=resource;
        this.cashboxList = objects;
    }

    /**
     * Removes every matching entry. Because remove(i) shifts later entries down, i-- re-checks the
     * same slot. For [p,q,q] and "q", both are removed.
     */
    public void delete(String cashboxUxid) {
        for (int i=0; i<this.cashboxList.size(); i++) {
            Cashbox cashbox = cashboxList.get(i);
            if (cashbox.getUxid().equals(cashboxUxid)) {
                this.cashboxList.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the first entry with an equal uxid. The view is refreshed whether or not one
     * matched.
     */
    public void update(Cashbox cashbox) {
        for (int i=0; i<this.cashboxList.size(); i++) {
            Cashbox loopCashbox = cashboxList.get(i);
            if (loopCashbox.getUxid().equals(cashbox.getUxid())) {
                this.cashboxList.set(i, cashbox);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String cashboxUxid) {
        boolean result = false;
        for (int i=0; i<this.cashboxList.size(); i++) {
            Cashbox cashbox = cashboxList.get(i);
            if (cashbox.getUxid().equals(cashboxUxid)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * On a miss this returns a new Cashbox instead of null, so callers should check exists first.
     */
    public Cashbox info(String cashboxUxid) {
        Cashbox result = new Cashbox();
        for (int i=0; i<cashboxList.size(); i++) {
            Cashbox loopCashbox = cashboxList.get(i);
            if (loopCashbox.getUxid().equals(cashboxUxid)) {
                result = loopCashbox;
                break;
            }
        }
        return result;
    }

    /**
     * Appends uxids not yet in cashboxList, and entries appended earlier in the loop count as
     * existing. The view refreshes only when list is non-empty.
     */
    public void addList(LinkedList<Cashbox> list) {
        for (int i = 0; i < list.size(); i++) {
            Cashbox cashbox = list.get(i);
            if (!exists(cashbox.getUxid())) {
                this.cashboxList.add(cashbox);
            }
        }
        if (list.size()>0) {
            notifyDataSetChanged();
        }
    }

    /**
     * No notification is sent, so the caller must call notifyDataSetChanged to show the new first
     * row.
     */
    public void addFirst(Cashbox cashbox) {
        this.cashboxList.addFirst(cashbox);
    }

    @Override
    public int getCount() {
        return cashboxList.size();
    }

    @Override
    public Cashbox getItem(int position) {
        return cashboxList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id equals the position and so moves when rows before it are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Cashbox cashbox = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;
        // A fresh row is inflated from the constructor's layout each call, and that layout must
        // contain txtName.
        row = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) row.findViewById(R.id.txtName);

        txtName.setText(cashbox.getName());
        return row;
    }
}
