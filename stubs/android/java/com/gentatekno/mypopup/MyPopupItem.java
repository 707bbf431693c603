// Replaces com.gentatekno.mypopup.MyPopupItem (maker's library, not served): one entry of a MyPopup.
package com.gentatekno.mypopup;

public class MyPopupItem {
    private final int actionId;
    private final String value;
    private final String title;

    public MyPopupItem(int actionId, String value, String title) {
        this.actionId = actionId;
        this.value = value;
        this.title = title;
    }

    public int getActionId() { return actionId; }

    public String getValue() { return value; }

    public String getTitle() { return title; }
}
