/*
 * Backs a list of Bank accounts kept in a LinkedList that callers can also reach through bankList,
 * keyed by the account number string. Lookup, replace and delete scan the list linearly comparing
 * getNumber, and addList calls exists so that numbers already present are not added again.
 * getCount and getItem read bankList directly, and getView renders each account as a row with
 * name, owner and number.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Bank;

import java.util.LinkedList;

public class BankAdapter extends ArrayAdapter<Bank> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Bank> bankList;

    public BankAdapter(Context context, int resource, LinkedList<Bank> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.layoutListViewItem=resource;
        this.bankList = objects;
    }

    /**
     * Removes every account with this number. After remove(i) the next entry moves into slot i, so
     * i-- re-checks that slot. For numbers [1,2,2] and "2", both matches are removed, leaving [1].
     */
    public void delete(String number) {
        for (int i=0; i<this.bankList.size(); i++) {
            Bank loopBank = bankList.get(i);
            if (loopBank.getNumber().equals(number)) {
                this.bankList.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the first account with an equal number. The view is refreshed even when
     * nothing matched.
     */
    public void update(Bank bank) {
        for (int i=0; i<this.bankList.size(); i++) {
            Bank loopBank = bankList.get(i);
            if (loopBank.getNumber().equals(bank.getNumber())) {
                this.bankList.set(i, bank);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String bankNumber) {
        boolean result = false;
        for (int i=0; i<this.bankList.size(); i++) {
            Bank loopBank = bankList.get(i);
            if (loopBank.getNumber().equals(bankNumber)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * On a miss this returns a newly built Bank, never null, so presence must be checked with
     * exists.
     */
    public Bank info(String bankNumber) {
        Bank result = new Bank();
        for (int i=0; i<bankList.size(); i++) {
            Bank loopBank = bankList.get(i);
            if (loopBank.getNumber().equals(bankNumber)) {
                result = loopBank;
                break;
            }
        }
        return result;
    }

    /**
     * Adds only numbers not yet in bankList, and later entries in the same list are checked
     * against earlier ones already added. The view refreshes only when list has at least one
     * element, even if every element was skipped.
     */
    public void addList(LinkedList<Bank> list) {
        for (int i = 0; i < list.size(); i++) {
            Bank bank = list.get(i);
            if (!exists(bank.getNumber())) {
                this.bankList.add(bank);
            }
        }
        if (list.size()>0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null when the list is empty, otherwise the entry at index 0.
     */
    public Bank getFirstItem() {
        Bank result = null;
        int size = getCount();
        if (size>0) {
            result = bankList.get(0);
        }
        return result;
    }

    /**
     * For size 3 this reads index 2. It returns null on an empty list.
     */
    public Bank getLastItem() {
        Bank result = null;
        int size = getCount();
        if (size>0) {
            result = bankList.get(size-1);
        }
        return result;
    }

    /**
     * Does not notify the view, so the caller must call notifyDataSetChanged for the new first row
     * to show.
     */
    public void addFirst(Bank bank) {
        this.bankList.addFirst(bank);
    }

    @Override
    public int getCount() {
        return bankList.size();
    }

    @Override
    public Bank getItem(int position) {
        return bankList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position doubles as the id, so ids are not stable across inserts and deletes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Bank bank = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;
        // A new row is inflated on every call. The layout must provide txtBankName, txtBankOwner
        // and txtBankNumber.
        row = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtBankName = (TextView) row.findViewById(R.id.txtBankName);
        TextView txtBankOwner = (TextView) row.findViewById(R.id.txtBankOwner);
        TextView txtBankNumber = (TextView) row.findViewById(R.id.txtBankNumber);

        txtBankName.setText(bank.getName());
        txtBankName.setSelected(true); // to scroll long text
        txtBankOwner.setText(bank.getOwner());
        txtBankNumber.setText(bank.getNumber());
        return row;
    }
}
