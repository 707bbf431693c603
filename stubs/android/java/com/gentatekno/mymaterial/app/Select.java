// Replaces com.gentatekno.mymaterial.app.Select of the maker's library (served by no registry):
// a rey5137 material Dialog listing the adapter's items, the current value checked; a tap picks one.
package com.gentatekno.mymaterial.app;

import android.content.Context;
import android.widget.AbsListView;

import com.rey.material.R;
import com.rey.material.widget.ListView;

public class Select {

    Context mContext;

    public Select(Context context) {
        mContext = context;
    }

    public void open(Object value, final ListViewAdapter adapter, final OnDialogSelect onDialogSelect) {
        final com.rey.material.app.Dialog dialog = new com.rey.material.app.Dialog(mContext, R.style.Material_App_Dialog_Light);
        ListView listView = new ListView(mContext);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setAdapter(adapter);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).getValue().equals(value)) {
                listView.setItemChecked(i, true);
                listView.setSelection(i);
            }
        }
        listView.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            onDialogSelect.onSelect(adapter.getItem(position));
        });
        dialog.contentView(listView);
        dialog.show();
    }

    public interface OnDialogSelect {
        void onSelect(ListViewItem listViewItem);
    }
}
