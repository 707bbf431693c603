// Replaces com.gentatekno.mymaterial.util.NumberUSDTextWatcher of the maker's library (served by no
// registry): keeps a typed amount grouped by thousands with commas and a dot for decimals ("1,234,567.5").
package com.gentatekno.mymaterial.util;

import android.text.Editable;
import android.text.TextWatcher;

import com.gentatekno.mymaterial.widget.EditText;

public class NumberUSDTextWatcher implements TextWatcher {

    EditText mEditText;

    public NumberUSDTextWatcher(EditText editText) {
        mEditText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        String text = s.toString();
        String formatted = format(text);
        if (formatted.equals(text)) {
            return;
        }
        // The cursor keeps its distance from the end, which the grouping commas do not move.
        int fromEnd = text.length() - Math.max(mEditText.getSelectionEnd(), 0);
        mEditText.removeTextChangedListener(this);
        mEditText.setText(formatted);
        mEditText.setSelection(Math.max(0, Math.min(formatted.length(), formatted.length() - fromEnd)));
        mEditText.addTextChangedListener(this);
    }

    /** Keeps the digits and the first dot, then puts a comma between each group of three whole digits. */
    static String format(String text) {
        StringBuilder whole = new StringBuilder();
        StringBuilder decimals = null;
        for (char c : text.toCharArray()) {
            if (c == '.' && decimals == null) {
                decimals = new StringBuilder();
            } else if (c >= '0' && c <= '9') {
                (decimals == null ? whole : decimals).append(c);
            }
        }
        while (whole.length() > 1 && whole.charAt(0) == '0') {
            whole.deleteCharAt(0);
        }
        if (whole.length() == 0 && decimals != null) {
            whole.append('0');
        }
        for (int i = whole.length() - 3; i > 0; i -= 3) {
            whole.insert(i, ',');
        }
        return decimals == null ? whole.toString() : whole + "." + decimals;
    }
}
