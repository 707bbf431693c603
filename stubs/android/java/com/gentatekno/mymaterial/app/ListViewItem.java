// Replaces com.gentatekno.mymaterial.app.ListViewItem of the maker's library (served by no registry):
// one choice (a value and the title shown for it) of a ListViewAdapter.
package com.gentatekno.mymaterial.app;

import android.content.Context;

public class ListViewItem {

    Object mValue;
    String mTitle;

    public Object getValue() {
        return mValue;
    }

    public String getTitle() {
        return mTitle;
    }

    /** ArrayAdapter shows this text in the row. */
    @Override
    public String toString() {
        return mTitle;
    }

    public static class Builder {

        ListViewItem mItem = new ListViewItem();

        public Builder(Context context) {
        }

        public Builder value(Object value) {
            mItem.mValue = value;
            return this;
        }

        public Builder title(String title) {
            mItem.mTitle = title;
            return this;
        }

        public ListViewItem build() {
            return mItem;
        }
    }
}
