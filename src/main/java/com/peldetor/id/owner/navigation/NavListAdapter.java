/*
 * Adapts a NavMenu to an ExpandableListView. A group position indexes the menu's group list, and a
 * group's children are found by looking up that group's value in the expandable map. Group rows
 * and child rows go through one binding step. That step inflates the row layout only when no
 * recycled view is given, then writes the item's title and colour into txtNavTitle.
 */
package com.peldetor.id.owner.navigation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.peldetor.id.owner.R;

import java.util.List;

/**
 * Shows a NavMenu in an ExpandableListView: each group row, and under an expanded group its
 * children, each title in the item's colour.
 */
public class NavListAdapter extends BaseExpandableListAdapter {

    private final NavMenu navMenu;

    public NavListAdapter(NavMenu navMenu) {
        this.navMenu = navMenu;
    }

    /**
     * Goes from position to value to child list, so it relies on getMenus and getValues keeping
     * the same order. A group added with addMenu maps to an empty list, which gives a child count
     * of zero.
     */
    private List<NavItem> children(int groupPosition) {
        return navMenu.getExpandableData().get(navMenu.getValues().get(groupPosition));
    }

    @Override
    public int getGroupCount() {
        return navMenu.getMenus().size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children(groupPosition).size();
    }

    @Override
    public NavItem getGroup(int groupPosition) {
        return navMenu.getMenus().get(groupPosition);
    }

    @Override
    public NavItem getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    /**
     * The ids are bare positions, not tied to the items they show, which is why they are not
     * reported as stable.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        return bind(getGroup(groupPosition), R.layout.nav_list_group, convertView, parent);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        return bind(getChild(groupPosition, childPosition), R.layout.nav_list_item, convertView, parent);
    }

    /**
     * Reuses convertView when the list hands one back. Both layouts must hold a TextView with id
     * txtNavTitle, because it is looked up and cast on every call.
     */
    private View bind(NavItem navItem, int layout, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(navMenu.getContext()).inflate(layout, parent, false);
        }
        TextView txtTitle = (TextView) convertView.findViewById(R.id.txtNavTitle);
        txtTitle.setText(navItem.getTitle());
        txtTitle.setTextColor(navItem.getColor());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
