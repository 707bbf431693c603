/*
 * Backs a list view of Channel items, each row showing name, code and group. The same LinkedList
 * goes to ArrayAdapter and into channelList, so getCount, getItem and getView all read the list
 * the edit methods change. Channels are keyed by getCode() in delete, update, exists, info and
 * addList. addList skips any code already present.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Channel;
import com.gentatekno.myutils.AppPreferences;

import java.util.LinkedList;

public class ChannelSelectAdapter extends ArrayAdapter<Channel> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Channel> channelList;
    AppPreferences appPreferences;

    public ChannelSelectAdapter(Context context, int layoutListViewItem, LinkedList<Channel> arrListData) {
        super(context, layoutListViewItem, arrListData);
        mContext = context;
        this.layoutListViewItem = layoutListViewItem;
        channelList = arrListData;
        appPreferences = new AppPreferences(mContext);
    }

    public void delete(String uniqueidentifier){
        for (int i=0 ; i<channelList.size() ; i++){
            Channel channel = channelList.get(i);
            if (channel.getCode().equals(uniqueidentifier)){
                // remove(i--) removes at i and then steps back, so the item that slid into i is
                // checked on the next pass. Every matching code is removed, not only the first.
                channelList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }

    public void update(Channel mdl){
        for (int i=0; i<channelList.size(); i++){
            Channel channel = channelList.get(i);
            if (channel.getCode().equals(mdl.getCode())){
                channelList.set(i, mdl);
                break;
            }
        }
        notifyDataSetChanged();
    }

    // Mengecek channel sudah terdaftar di list atau belum
    public boolean exists(String uniqueidentifier){
        boolean isExists = false;
        for (int i=0; i<channelList.size(); i++) {
            Channel channel = channelList.get(i);
            if (channel.getCode().equals(uniqueidentifier)){
                isExists = true;
                break;
            }
        }
        return isExists;
    }

    public Channel info(String uniqueidentifier){
        // Starts from a new blank Channel, so a code that is not found returns that object instead
        // of null.
        Channel mdls = new Channel();
        for (int i=0; i<channelList.size(); i++){
            Channel channel = channelList.get(i);
            if (channel.getCode().equals(uniqueidentifier)){
                mdls = channel;
                break;
            }
        }
        return mdls;
    }

    public void addList(LinkedList<Channel> data){
        // Looping list yang baru di cek apakah sudah ada di list utama atau belum
        for (int i=0; i<data.size(); i++){
            Channel channel = data.get(i);
            // exists also sees channels added earlier in this loop, so a code repeated inside data
            // is added once.
            if (!exists(channel.getCode())){
                channelList.add(channel);
            }
        }
        // Redraws whenever data is non-empty, even when every channel in it was already present.
        if (data.size() > 0){
            notifyDataSetChanged();
        }
    }
    public Channel getFirstItem(){
        // Unlike info, returns null when the list is empty.
        Channel channel = null;
        int count = getCount();
        if (count > 0){
            channel = channelList.get(0);
        }
        return channel;
    }

    public Channel getLastItem(){
        Channel channel = null;
        int count = getCount();
        if (count > 0){
            channel = channelList.get(count-1);
        }
        return channel;
    }

    public void addFirst(Channel channel){
        // Inserts at index 0 with no notify call here. The row appears once a later call such as
        // update or addList notifies the adapter.
        channelList.addFirst(channel);
    }

    @Override
    public int getCount() {
        return channelList.size();
    }

    @Override
    public Channel getItem(int i) {
        return channelList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The id is the position, so ids shift when items are inserted or removed before it.
        return i;
    }

    @Override
    public View getView(int i, View currentView, ViewGroup parent) {
        Channel channel  = channelList.get(i);

        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and currentView is not reused. The layout must
        // contain txtName, txtCode and txtGroup, or the setText calls below fail on null.
        currentView = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = currentView.findViewById(R.id.txtName);
        TextView txtCode = currentView.findViewById(R.id.txtCode);
        TextView txtGroup = currentView.findViewById(R.id.txtGroup);

        txtName.setText(channel.getName());
        txtCode.setText(channel.getCode());
        txtGroup.setText(channel.getGroup());

        return currentView;
    }

}
