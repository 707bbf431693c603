/*
 * Backs a list of Backup entries kept in a LinkedList that callers can also reach through
 * backupList. Entries are keyed by getId: delete, update, exists and info each scan the list
 * linearly for a matching id, and addList calls exists to skip ids already present. getCount and
 * getItem read backupList directly, and getView builds a row showing each entry's name and space.
 */
package com.peldetor.id.owner.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Backup;

import java.util.LinkedList;

public class BackupSelectAdapter extends ArrayAdapter<Backup> {
    private Context mContext;
    int layoutListViewItem;
    public LinkedList<Backup> backupList;

    public BackupSelectAdapter(Context context, int resource, LinkedList<Backup> objects) {
        super(context, resource, objects);
        this.mContext = context;
        this.layoutListViewItem=resource;
        this.backupList = objects;
    }

    /**
     * Removes every entry with this id. After remove(i) the next entry slides into slot i, so i--
     * makes the loop check that slot again. For ids [a,b,b,c] and "b", both b entries go and [a,c]
     * remains.
     */
    public void delete(String backupId) {
        for (int i=0; i<this.backupList.size(); i++) {
            Backup backup = backupList.get(i);
            if (backup.getId().equals(backupId)) {
                this.backupList.remove(i);
                i--;
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Replaces only the first entry with the same id. If no entry matches, the list is unchanged,
     * but the view is still refreshed.
     */
    public void update(Backup backup) {
        for (int i=0; i<this.backupList.size(); i++) {
            Backup loopBackup = backupList.get(i);
            if (loopBackup.getId().equals(backup.getId())) {
                this.backupList.set(i, backup);
                break;
            }
        }
        notifyDataSetChanged();
    }

    public boolean exists(String id) {
        boolean result = false;
        for (int i=0; i<this.backupList.size(); i++) {
            Backup backup = backupList.get(i);
            if (backup.getId().equals(id)) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * On a miss this returns a fresh Backup rather than null, so use exists to tell whether the id
     * is present.
     */
    public Backup info(String backupId) {
        Backup result = new Backup();
        for (int i=0; i<backupList.size(); i++) {
            Backup loopBackup = backupList.get(i);
            if (loopBackup.getId().equals(backupId)) {
                result = loopBackup;
                break;
            }
        }
        return result;
    }

    /**
     * Appends in order and skips known ids. A later copy of an id from the same list is also
     * skipped, because each added entry is already visible to exists. The view refreshes only when
     * list is non-empty.
     */
    public void addList(LinkedList<Backup> list) {
        for (int i = 0; i < list.size(); i++) {
            Backup data = list.get(i);
            if (!exists(data.getId())) {
                this.backupList.add(data);
            }
        }
        if (list.size()>0) {
            notifyDataSetChanged();
        }
    }

    /**
     * Inserts at index 0 without notifying, so the caller must call notifyDataSetChanged
     * afterwards.
     */
    public void addFirst(Backup backup) {
        this.backupList.addFirst(backup);
    }

    @Override
    public int getCount() {
        return backupList.size();
    }

    @Override
    public Backup getItem(int position) {
        return backupList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so it shifts whenever an entry before it is added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Backup backup = getItem(position);
        LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View row;
        // Each call inflates a new row from the constructor's layout resource, which must contain
        // txtName and txtSpace.
        row = mInflater.inflate(layoutListViewItem, parent, false);

        TextView txtName = (TextView) row.findViewById(R.id.txtName);
        TextView txtSpace = (TextView) row.findViewById(R.id.txtSpace);

        txtName.setText(backup.getName());
        txtSpace.setText(backup.getSpace());

        return row;
    }
}
