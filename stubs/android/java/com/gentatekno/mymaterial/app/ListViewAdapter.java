// Replaces com.gentatekno.mymaterial.app.ListViewAdapter of the maker's library (served by no registry):
// the single-choice rows (ListViewItem titles) that Select shows.
package com.gentatekno.mymaterial.app;

import android.content.Context;
import android.widget.ArrayAdapter;

public class ListViewAdapter extends ArrayAdapter<ListViewItem> {

    public ListViewAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_single_choice);
    }
}
