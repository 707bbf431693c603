// Replaces com.gentatekno.mymaterial.widget.EditText of the maker's library (served by no registry):
// rey5137 material's EditText (a frame around an inner EditText that gets the text calls).
package com.gentatekno.mymaterial.widget;

import android.content.Context;
import android.util.AttributeSet;

public class EditText extends com.rey.material.widget.EditText {

    public EditText(Context context) {
        super(context);
    }

    public EditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
