/*
 * Feeds Otl rows to an ArrayAdapter-backed list or spinner, inflating the layout given to the
 * constructor for each row. The same LinkedList goes to super and to otlList, so ArrayAdapter and
 * these methods share one store. Records are keyed by uxid: delete drops every match, update
 * replaces the first, exists and info look one up, and addList appends only uxids not yet present.
 * getCount and getItem read otlList directly.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Otl;
import com.peldetor.id.owner.utils.PicassoTrustAll;
import com.gentatekno.myutils.AppPreferences;

import java.util.LinkedList;

public class OtlSelectAdapter extends ArrayAdapter<Otl> {

    /**
     * Public and shared with the ArrayAdapter superclass, so outside edits show only after
     * notifyDataSetChanged.
     */
    public LinkedList<Otl> otlList;
    private Context mContext;
    int layoutListViewItem;
    AppPreferences appPreferences;

    public OtlSelectAdapter(Context mContext, int itemsListView, LinkedList<Otl> otlList) {
        super(mContext, itemsListView, otlList);
        this.mContext = mContext;
        this.layoutListViewItem = itemsListView;
        this.otlList = otlList;
        appPreferences = new AppPreferences(this.mContext);
    }

    public void delete(String uxid){

        for(int i=0;i<otlList.size();i++) {
            Otl otl = otlList.get(i);
            if(otl.getUxid().equals(uxid)){
                // Stepping i back re-checks the slot that the next element shifts into, so every
                // Otl with this uxid is removed, not just the first one.
                otlList.remove(i--);
            }
        }
        this.notifyDataSetChanged();

    }

    public void update(Otl otl){

        for(int i=0;i<otlList.size();i++) {
            Otl otl1 = otlList.get(i);
            if(otl1.getUxid().equals(otl.getUxid())){
                otlList.set(i,otl);
                break;
            }
        }
        this.notifyDataSetChanged();

    }

    public boolean exists(String id){
        boolean ada = false;
        for(int i=0;i<otlList.size();i++) {
            Otl otl = otlList.get(i);
            if(otl.getUxid().equals(id)){
                ada = true;
                break;
            }
        }
        return ada;
    }

    /**
     * Returns a fresh empty Otl instead of null when nothing matches, so a caller cannot test the
     * result for null.
     */
    public Otl info(String uxid){
        Otl otl = new Otl();
        for(int i=0;i<otlList.size();i++) {
            Otl otl1 = otlList.get(i);
            if(otl1.getUxid().equals(uxid)){
                otl = otl1;
                break;
            }
        }
        return otl;
    }


    /**
     * Each exists call also sees Otls added earlier in this loop, so duplicates inside lotl are
     * dropped too. The list is rebound whenever lotl is non-empty, even if nothing new was added.
     */
    public void addList(LinkedList<Otl> lotl){
        for(int i=0;i<lotl.size();i++) {
            Otl otl = lotl.get(i);
            if(!exists(otl.getUxid())){
                this.otlList.add(otl);
            }
        }
        if(lotl.size() > 0) {
            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns null on an empty list, so callers must check the result.
     */
    public Otl getFirstItem(){
        Otl otl = null;
        int count = this.getCount();
        if(count > 0) {
            otl = otlList.get(0);
        }
        return otl;
    }

    public Otl getLastItem(){
        Otl otl = null;
        int count = this.getCount();
        if(count > 0) {
            otl = otlList.get(count - 1);
        }
        return otl;
    }

    /**
     * Does not notify; the caller must call notifyDataSetChanged before the new first row appears.
     */
    public void addFirst(Otl otl){
        otlList.addFirst(otl);
    }

    @Override
    public int getCount() {
        return otlList.size();
    }

    @Override
    public Otl getItem(int position) {
        return otlList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids shift whenever items are added or removed in front.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        // convertView is not reused; each call inflates a new row.
        final Otl otl = otlList.get(position);

        final LayoutInflater layoutInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View itemView = layoutInflater.inflate(layoutListViewItem,
                parent, false);

        TextView txtName = itemView.findViewById(R.id.txtName);
        TextView txtUrlid = itemView.findViewById(R.id.txtUrlid);
        TextView txtAddress = itemView.findViewById(R.id.txtAddress);
        ImageView iconOnline = itemView.findViewById(R.id.iconOnline);
        ImageView imgIon = itemView.findViewById(R.id.img);

        // With no logo URL no load starts, and the fresh view keeps whatever image its layout
        // sets.
        if(!TextUtils.isEmpty(otl.getLogoUrl())){
            PicassoTrustAll.with(mContext).load(otl.getLogoUrl())
                    .error(R.drawable.logo)
                    .placeholder(R.drawable.logo)
                    .into(imgIon);
        }

        txtName.setText(otl.getNumber() + ". " + otl.getName());
        txtUrlid.setText(otl.getUrlid());
        txtAddress.setText(otl.getAddress());
        if(otl.getOlshopEnable().equals("1")){
            iconOnline.setVisibility(View.VISIBLE);
        } else {
            iconOnline.setVisibility(View.GONE);
        }

        return itemView;
    }
}
