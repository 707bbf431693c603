// Replaces com.pixplicity.fontview.FontAppCompatTextView (fontview, not served): the app uses it as a plain
// AppCompatTextView (no custom font is set from code).
package com.pixplicity.fontview;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatTextView;

public class FontAppCompatTextView extends AppCompatTextView {
    public FontAppCompatTextView(Context context) { super(context); }

    public FontAppCompatTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    public FontAppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }
}
