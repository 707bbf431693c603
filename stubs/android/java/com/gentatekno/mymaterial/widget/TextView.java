// Replaces com.gentatekno.mymaterial.widget.TextView of the maker's library (served by no registry):
// rey5137 material's TextView (a text label with a ripple).
package com.gentatekno.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

public class TextView extends com.rey.material.widget.TextView {

    public TextView(Context context) {
        super(context);
    }

    public TextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
