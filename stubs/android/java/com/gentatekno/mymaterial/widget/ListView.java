// Replaces com.gentatekno.mymaterial.widget.ListView of the maker's library (served by no registry):
// rey5137 material's ListView that tells a ListViewListener when the user scrolls to the end (to load
// the next page) or back to the start.
package com.gentatekno.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;

import com.gentatekno.mymaterial.listener.ListViewListener;

public class ListView extends com.rey.material.widget.ListView {

    public ListView(Context context) {
        super(context);
    }

    public ListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListViewScrollListener(final ListViewListener listener) {
        setOnScrollListener(new OnScrollListener() {
            int mFirst = 0;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int first, int visibleCount, int totalCount) {
                // Only a move of the first shown row counts, so each row scrolled past is one event.
                if (first > mFirst && first + visibleCount >= totalCount) {
                    listener.onDownScrolling();
                } else if (first < mFirst && first == 0) {
                    listener.onUpScrolling();
                }
                mFirst = first;
            }
        });
    }
}
