// Replaces com.gentatekno.mymaterial.widget.ProgressView of the maker's library (served by no registry):
// rey5137 material's ProgressView; without a style it is a circular spinner that runs while visible.
package com.gentatekno.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

import com.rey.material.R;

public class ProgressView extends com.rey.material.widget.ProgressView {

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (attrs == null || attrs.getStyleAttribute() == 0) {
            applyStyle(R.style.Material_Widget_ProgressView_Circular);
        }
    }
}
