// Replaces com.gentatekno.mymaterial.listener.ListViewListener of the maker's library (served by no
// registry): told by widget.ListView when the user scrolls to its end or back to its start.
package com.gentatekno.mymaterial.listener;

public interface ListViewListener {
    void onUpScrolling();

    void onDownScrolling();
}
