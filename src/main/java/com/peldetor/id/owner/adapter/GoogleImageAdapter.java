/*
 * Backs a list-style widget with Gimage entries, drawing each as an image loaded from its URL with
 * a progress indicator that is hidden once loading ends. The LinkedList is handed to ArrayAdapter
 * and also kept in gimageList. Because getCount and getItem read gimageList directly, the public
 * field and the adapter see the same entries. Entries are identified by uxid for delete, update,
 * exists, info and addList, and those edits end with notifyDataSetChanged.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Gimage;
import com.peldetor.id.owner.utils.PicassoTrustAll;
import com.gentatekno.mymaterial.widget.ProgressView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.LinkedList;

public class GoogleImageAdapter extends ArrayAdapter<Gimage> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Gimage> gimageList;

    OnAction mOnAction;

    public GoogleImageAdapter(Context context, int layoutResource, LinkedList<Gimage> _gimageList) {
        super(context, layoutResource, _gimageList);
        this.mContext=context;
        this.layoutListViewItem=layoutResource;
        this.gimageList =_gimageList;
    }

    /**
     * Removes every entry with this uxid, not just the first. The i-- after a removal re-checks
     * the same index, which now holds the next entry. For uxids [a,b,b,c] and b, index 1 is
     * removed, i drops to 0 and comes back to 1, where the second b is removed too.
     */
    public void delete(String uxid){
        for(int i=0;i<gimageList.size();i++){
            Gimage followee = gimageList.get(i);
            if(followee.getUxid().equals(uxid)){
                gimageList.remove(i--);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the first match; the list is redrawn even if nothing matched.
     */
    public void update(Gimage _profile){
        for(int i=0;i<gimageList.size();i++){
            Gimage follow=gimageList.get(i);
            if(follow.getUxid().equals(_profile.getUxid())){
                gimageList.set(i,_profile);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String uxid){
        boolean get=false;
        for(int i=0;i<gimageList.size();i++){
            Gimage follow=gimageList.get(i);
            if(follow.getUxid().equals(uxid)){
                get=true;
                break;
            }
        }
        return get;
    }

    /**
     * Never returns null: without a match it returns a new, empty Gimage, so callers must inspect
     * its fields rather than test for null.
     */
    public Gimage info(String uxid){
        Gimage profile=new Gimage();
        for(int i=0;i<gimageList.size();i++){
            Gimage follow=gimageList.get(i);
            if(follow.getUxid().equals(uxid)){
                profile=follow;
                break;
            }
        }
        return profile;
    }

    /**
     * Adds the entries whose uxid isn't already present, keeping their order. Each accepted entry
     * is added before the next one is checked, so duplicates inside the input are dropped as well.
     * The redraw happens whenever the input is non-empty, even if every entry was skipped.
     */
    public void addList(LinkedList<Gimage> _listFollowers) {
        for(int i=0;i<_listFollowers.size();i++){
            Gimage follower = _listFollowers.get(i);
            boolean exists = exists(follower.getUxid());
            if(!exists){
                gimageList.add(follower);
            }
        }
        if(_listFollowers.size() > 0){
            notifyDataSetChanged();
        }
    }

    /**
     * Returns null when the list is empty; getLastItem below does the same.
     */
    public Gimage getFirstItem(){
        Gimage message = null;
        if(getCount()>0){
            message = gimageList.get(0);
        }
        return message;
    }

    public Gimage getLastItem(){
        Gimage message = null;
        if(getCount()>0){
            message = gimageList.get(getCount() - 1);
        }
        return message;
    }

    /**
     * Prepends without the duplicate check that addList makes.
     */
    public void addFirst(Gimage _list) {
        gimageList.addFirst(_list);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return gimageList.size();
    }

    @Override
    public Gimage getItem(final int position) {
        return gimageList.get(position);
    }

    /**
     * Each call inflates a fresh row instead of reusing convertView, so nothing from an earlier
     * row carries over.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent){
        final Gimage m=gimageList.get(position);

        LayoutInflater vi=(LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        convertView=vi.inflate(layoutListViewItem,parent,false);

        ImageView imgGimage = (ImageView)convertView.findViewById(R.id.imgGimage);
        final ProgressView progressView = (ProgressView)convertView.findViewById(R.id.progressView);
        String url = m.getUrl();
        // The progress view is hidden on both success and error, so it doesn't stay visible after
        // a failed load. With an empty URL nothing is loaded and it is hidden at once.
        if(!TextUtils.isEmpty(url)) {
            Picasso.with(mContext)
                    .load(url)
                    .error(R.drawable.product_default)
                    .placeholder(R.drawable.product_loading)
                    .into(imgGimage, new Callback() {
                        @Override
                        public void onSuccess() {
                            progressView.setVisibility(View.GONE);
                        }

                        @Override
                        public void onError() {
                            progressView.setVisibility(View.GONE);
                        }
                    });
        } else {
            progressView.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Ids are positions, so they change when entries are added or removed ahead of them.
     */
    @Override
    public long getItemId(int position){
        return (long)position;
    }

    /**
     * Delete callback, registered through setAction.
     */
    public interface OnAction {
        void onDelete(Gimage post);
    }

    public void setAction(OnAction OnAction) {
        mOnAction = OnAction;
    }
}
