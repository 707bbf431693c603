// Replaces com.gentatekno.mymaterial.widget.Switch of the maker's library (served by no registry):
// rey5137 material's Switch, whose change listener receives this class.
package com.gentatekno.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Switch extends com.rey.material.widget.Switch {

    public Switch(Context context) {
        super(context);
    }

    public Switch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(final OnCheckedChangeListener listener) {
        super.setOnCheckedChangeListener(listener == null ? null
                : (com.rey.material.widget.Switch.OnCheckedChangeListener) (view, checked) -> listener.onCheckedChanged(this, checked));
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(Switch view, boolean checked);
    }
}
