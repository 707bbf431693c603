/*
 * Lists Pack line items, one inflated row each, showing a 1-based row number, the product name,
 * and the amount and value formatted by StringFunc.toRupiah. The list given to the constructor is
 * shared with the ArrayAdapter superclass and read directly by getCount and getItem. Edits are
 * keyed by uxid: delete removes every match, update replaces the first, and addList skips uxids
 * already present and then rebinds.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Pack;
import com.gentatekno.myutils.StringFunc;

import java.util.LinkedList;

public class PackAdapter extends ArrayAdapter<Pack> {

    public LinkedList<Pack> packList;
    private Context mContext;
    int layoutListViewItem;

    public PackAdapter(Context mContext, int itemsListView, LinkedList<Pack> packList) {
        super(mContext, itemsListView, packList);
        this.mContext = mContext;
        this.layoutListViewItem = itemsListView;
        this.packList = packList;
    }

    public void delete(String uxid){

        for(int i=0;i<packList.size();i++) {
            Pack pack = packList.get(i);
            if(pack.getUxid().equals(uxid)){
                // Stepping i back re-checks the element that shifts into slot i, so every Pack
                // with this uxid is removed.
                packList.remove(i--);
            }
        }
        this.notifyDataSetChanged();

    }

    public void update(Pack pack){

        for(int i=0;i<packList.size();i++) {
            Pack pack1 = packList.get(i);
            if(pack1.getUxid().equals(pack.getUxid())){
                packList.set(i,pack);
                break;
            }
        }
        this.notifyDataSetChanged();

    }

    public boolean exists(String id){
        boolean ada = false;
        for(int i=0;i<packList.size();i++) {
            Pack pack = packList.get(i);
            if(pack.getUxid().equals(id)){
                ada = true;
                break;
            }
        }
        return ada;
    }

    /**
     * Returns a new empty Pack when no uxid matches, never null.
     */
    public Pack info(String uxid){
        Pack pack = new Pack();
        for(int i=0;i<packList.size();i++) {
            Pack pack1 = packList.get(i);
            if(pack1.getUxid().equals(uxid)){
                pack = pack1;
                break;
            }
        }
        return pack;
    }


    /**
     * Checks each Pack against the list as it grows, so repeated uxids within lpack are also added
     * only once. It rebinds whenever lpack is non-empty.
     */
    public void addList(LinkedList<Pack> lpack){
        for(int i=0;i<lpack.size();i++) {
            Pack pack = lpack.get(i);
            if(!exists(pack.getUxid())){
                this.packList.add(pack);
            }
        }
        if(lpack.size() > 0) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns a new empty Pack rather than null when the list is empty, and getLastItem does the
     * same.
     */
    public Pack getFirstItem(){
        Pack pack = new Pack();
        int count = this.getCount();
        if(count > 0) {
            pack = packList.get(0);
        }
        return pack;
    }

    public Pack getLastItem(){
        Pack pack = new Pack();
        int count = this.getCount();
        if(count > 0) {
            pack = packList.get(count - 1);
        }
        return pack;
    }

    /**
     * Adds at the head without notifying; the caller must call notifyDataSetChanged.
     */
    public void addFirst(Pack pack){
        packList.addFirst(pack);
    }

    @Override
    public int getCount() {
        return packList.size();
    }

    @Override
    public Pack getItem(int position) {
        return packList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it changes as rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Inflates a new view each call and ignores convertView.
        final Pack pack = packList.get(position);

        final LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View itemView = layoutInflater.inflate(layoutListViewItem,
                parent, false);

        TextView txtNumber = itemView.findViewById(R.id.txtNumber);
        TextView txtName = itemView.findViewById(R.id.txtName);
        TextView txtAmount = itemView.findViewById(R.id.txtAmount);
        TextView txtTotal = itemView.findViewById(R.id.txtTotal);

        // Row numbers come from the current position, so position 0 shows "1", and the numbers
        // shift after a delete.
        txtNumber.setText(String.valueOf(position + 1));
        txtName.setText(pack.getItemProductName());
        txtAmount.setText(StringFunc.toRupiah(pack.getItemProductAmount()));
        txtTotal.setText(StringFunc.toRupiah(pack.getItemProductValue()));

        return itemView;
    }
}
