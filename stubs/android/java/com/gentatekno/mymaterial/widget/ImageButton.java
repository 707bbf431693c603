// Replaces com.gentatekno.mymaterial.widget.ImageButton of the maker's library (served by no registry):
// rey5137 material's ImageButton (an icon button with a ripple).
package com.gentatekno.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

public class ImageButton extends com.rey.material.widget.ImageButton {

    public ImageButton(Context context) {
        super(context);
    }

    public ImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
