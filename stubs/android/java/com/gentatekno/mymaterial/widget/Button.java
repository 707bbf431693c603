// Replaces com.gentatekno.mymaterial.widget.Button of the maker's library (served by no registry):
// rey5137 material's Button (a text button with a ripple).
package com.gentatekno.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

public class Button extends com.rey.material.widget.Button {

    public Button(Context context) {
        super(context);
    }

    public Button(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
