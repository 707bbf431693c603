/*
 * Offers Paket choices in an ArrayAdapter-backed list or spinner, showing a price label, a
 * transaction label and a size label per inflated row. Unlike the uxid-keyed adapters, every
 * lookup and edit here matches on the int price, so two pakets with the same price count as the
 * same entry. The constructor's list is shared with the superclass and read directly by getCount
 * and getItem.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Paket;
import com.gentatekno.myutils.AppPreferences;

import java.util.LinkedList;

public class PaketSelectAdapter extends ArrayAdapter<Paket> {

    public LinkedList<Paket> paketList;
    private Context mContext;
    int layoutListViewItem;
    AppPreferences appPreferences;

    public PaketSelectAdapter(Context mContext, int itemsListView, LinkedList<Paket> paketList) {
        super(mContext, itemsListView, paketList);
        this.mContext = mContext;
        this.layoutListViewItem = itemsListView;
        this.paketList = paketList;
        appPreferences = new AppPreferences(this.mContext);
    }

    /**
     * The argument is compared with each Paket's price, not with any other field.
     */
    public void delete(int id){

        for(int i=0;i<paketList.size();i++) {
            Paket paket = paketList.get(i);
            if(paket.getPrice() == id){
                // Stepping i back re-checks the shifted element, so every Paket at this price is
                // removed.
                paketList.remove(i--);
            }
        }
        this.notifyDataSetChanged();

    }

    public void update(Paket paket){

        for(int i=0;i<paketList.size();i++) {
            Paket paket1 = paketList.get(i);
            // Replaces the first Paket whose price equals the new one's; the rest of that Paket is
            // not compared.
            if(paket1.getPrice() == paket.getPrice()){
                paketList.set(i,paket);
                break;
            }
        }
        this.notifyDataSetChanged();

    }

    public boolean exists(int price){
        boolean ada = false;
        for(int i=0;i<paketList.size();i++) {
            Paket paket = paketList.get(i);
            if(paket.getPrice() == price){
                ada = true;
                break;
            }
        }
        return ada;
    }

    /**
     * Returns a new empty Paket when no price matches, never null.
     */
    public Paket info(int price){
        Paket paket = new Paket();
        for(int i=0;i<paketList.size();i++) {
            Paket paket1 = paketList.get(i);
            if(paket1.getPrice() == price){
                paket = paket1;
                break;
            }
        }
        return paket;
    }


    /**
     * A Paket is skipped when its price is already listed: if 50000 is present, an incoming 50000
     * entry is dropped, even if its labels differ.
     */
    public void addList(LinkedList<Paket> lbrgm){
        for(int i=0;i<lbrgm.size();i++) {
            Paket paket = lbrgm.get(i);
            if(!exists(paket.getPrice())){
                this.paketList.add(paket);
            }
        }
        if(lbrgm.size() > 0) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns null for an empty list, like getLastItem.
     */
    public Paket getFirstItem(){
        Paket paket = null;
        int count = this.getCount();
        if(count > 0) {
            paket = paketList.get(0);
        }
        return paket;
    }

    public Paket getLastItem(){
        Paket paket = null;
        int count = this.getCount();
        if(count > 0) {
            paket = paketList.get(count - 1);
        }
        return paket;
    }

    /**
     * Does not notify; call notifyDataSetChanged afterwards.
     */
    public void addFirst(Paket paket){
        paketList.addFirst(paket);
    }

    @Override
    public int getCount() {
        return paketList.size();
    }

    @Override
    public Paket getItem(int position) {
        return paketList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, not the price.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // Inflates a new row every call and ignores convertView.
        final Paket paket = paketList.get(position);

        final LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View itemView = layoutInflater.inflate(layoutListViewItem,
                parent, false);

        TextView txtPriceLabel = itemView.findViewById(R.id.txtPriceLabel);
        TextView txtTrxLabel = itemView.findViewById(R.id.txtTrxLabel);
        TextView txtSizeLabel = itemView.findViewById(R.id.txtSizeLabel);

        txtPriceLabel.setText(paket.getPriceLabel());
        txtTrxLabel.setText(paket.getTrxLabel());
        txtSizeLabel.setText(paket.getSizeLabel());

        return itemView;
    }
}
