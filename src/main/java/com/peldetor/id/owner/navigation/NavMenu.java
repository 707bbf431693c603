package com.peldetor.id.owner.navigation;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The drawer menu as groups in the order added. A plain menu is a group without children. The
 * children of each group are kept under the group's value.
 */
public class NavMenu {

    private final Context context;
    private final List<NavItem> menus = new ArrayList<>();
    private final List<String> values = new ArrayList<>();
    private final HashMap<String, List<NavItem>> expandableData = new HashMap<>();

    public NavMenu(Context context) {
        this.context = context;
    }

    public void addMenu(NavItem navItem) {
        addMenuGroup(navItem, new ArrayList<NavItem>());
    }

    public void addMenuGroup(NavItem navItem, List<NavItem> children) {
        menus.add(navItem);
        values.add(navItem.getValue());
        expandableData.put(navItem.getValue(), children);
    }

    public Context getContext() {
        return context;
    }

    /** The group items, by group position. */
    public List<NavItem> getMenus() {
        return menus;
    }

    /** The group values, by group position. */
    public List<String> getValues() {
        return values;
    }

    /** The children of each group, keyed by the group's value. */
    public HashMap<String, List<NavItem>> getExpandableData() {
        return expandableData;
    }
}
