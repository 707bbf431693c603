/*
 * Lists Photo entries with a thumbnail loaded through PicassoTrustAll and a title, and lets
 * callers delete, replace or look up photos by uxid on the shared list. Each change is followed by
 * notifyDataSetChanged, so the ListView redraws from that same list.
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
import com.peldetor.id.owner.model.Photo;
import com.peldetor.id.owner.utils.PicassoTrustAll;

import java.util.LinkedList;

/**
 * Adapter for the album's photos. It keeps the caller's list, so ArrayAdapter's add and clear change the same data.
 */
public class PhotoSelectAdapter extends ArrayAdapter<Photo> {
    private Context mContext;
    /**
     * Layout resource inflated per row; it must contain img and txtTitle.
     */
    int layoutListViewItem;
    public LinkedList<Photo> photoList;

    public PhotoSelectAdapter(Context context, int resource, LinkedList<Photo> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.layoutListViewItem = resource;
        this.photoList = objects;
    }

    public void delete(String uxid) {
        // Walks backwards so that removing index i does not shift the entries still to be checked,
        // and unlike update it removes every entry with that uxid: with uxids A, B, A, delete(A)
        // removes index 2, then index 0, leaving B.
        for (int i = photoList.size() - 1; i >= 0; i--) {
            if (photoList.get(i).getUxid().equals(uxid)) {
                photoList.remove(i);
            }
        }
        // Refreshes even when nothing was removed.
        notifyDataSetChanged();
    }

    public void update(Photo photo) {
        // Only the first matching entry is replaced.
        for (int i = 0; i < photoList.size(); i++) {
            if (photoList.get(i).getUxid().equals(photo.getUxid())) {
                photoList.set(i, photo);
                break;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Returns at the first uxid match; an empty list gives false.
     */
    public boolean exists(String uxid) {
        for (Photo photo : photoList) {
            if (photo.getUxid().equals(uxid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Photo photo = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated for every call, so convertView is never reused.
        View row = mInflater.inflate(layoutListViewItem, parent, false);

        ImageView img = (ImageView) row.findViewById(R.id.img);
        TextView txtTitle = (TextView) row.findViewById(R.id.txtTitle);

        // With a null or empty URL no load starts, and the ImageView keeps whatever the inflated
        // layout gives it.
        if (!TextUtils.isEmpty(photo.getUrl())) {
            // Shows product_loading while the image loads and product_default if the load fails.
            PicassoTrustAll.with(mContext).load(photo.getUrl())
                    .error(R.drawable.product_default)
                    .placeholder(R.drawable.product_loading)
                    .into(img);
        }
        txtTitle.setText(photo.getTitle());

        return row;
    }
}
