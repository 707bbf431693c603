// Replaces com.gentatekno.mypopup.MyPopup (maker's library, not served): a popup menu (android.widget.PopupMenu)
// of MyPopupItems anchored on a view; a tap reports the item's position and action id to the listener.
package com.gentatekno.mypopup;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;
import java.util.ArrayList;
import java.util.List;

public class MyPopup {
    public interface OnActionItemClickListener {
        void onItemClick(MyPopup source, int pos, int actionId);
    }

    private final Context context;
    private final List<MyPopupItem> items = new ArrayList<>();
    private OnActionItemClickListener listener;

    public MyPopup(Context context) { this.context = context; }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) { this.listener = listener; }

    public void addMyPopupItem(MyPopupItem item) { items.add(item); }

    public MyPopupItem getMyPopupItem(int pos) { return items.get(pos); }

    public void clear() { items.clear(); }

    public void show(View anchor) {
        PopupMenu popup = new PopupMenu(context, anchor);
        for (int i = 0; i < items.size(); i++) {
            popup.getMenu().add(Menu.NONE, items.get(i).getActionId(), i, items.get(i).getTitle());
        }
        popup.setOnMenuItemClickListener(item -> {
            if (listener != null) listener.onItemClick(this, item.getOrder(), item.getItemId());
            return true;
        });
        popup.show();
    }
}
