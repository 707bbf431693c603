// Replaces com.luseen.autolinklibrary.AutoLinkTextView (autolinklibrary, not served): a TextView that finds the
// hashtags, URLs and phone numbers of the modes added, colours them and reports taps to the listener.
package com.luseen.autolinklibrary;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.View;
import androidx.appcompat.widget.AppCompatTextView;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

public class AutoLinkTextView extends AppCompatTextView {
    private final List<AutoLinkMode> modes = new ArrayList<>();
    private final Map<AutoLinkMode, Integer> colors = new EnumMap<>(AutoLinkMode.class);
    private AutoLinkOnClickListener listener;

    public AutoLinkTextView(Context context) { super(context); }

    public AutoLinkTextView(Context context, AttributeSet attrs) { super(context, attrs); }

    public AutoLinkTextView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); }

    public void addAutoLinkMode(AutoLinkMode... autoLinkModes) {
        for (AutoLinkMode mode : autoLinkModes) if (!modes.contains(mode)) modes.add(mode);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void setAutoLinkOnClickListener(AutoLinkOnClickListener listener) { this.listener = listener; }

    public void setHashtagModeColor(int color) { colors.put(AutoLinkMode.MODE_HASHTAG, color); }

    public void setUrlModeColor(int color) { colors.put(AutoLinkMode.MODE_URL, color); }

    public void setPhoneModeColor(int color) { colors.put(AutoLinkMode.MODE_PHONE, color); }

    /** The colour behind a link while it is pressed. */
    public void setSelectedStateColor(int color) { setHighlightColor(color); }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // the TextView constructor calls setText before this class's fields exist
        if (modes == null || text == null || modes.isEmpty()) {
            super.setText(text, type);
            return;
        }
        SpannableString spannable = new SpannableString(text);
        boolean[] taken = new boolean[text.length()];
        for (final AutoLinkMode mode : AutoLinkMode.values()) {
            if (!modes.contains(mode)) continue;
            Matcher matcher = mode.pattern.matcher(text);
            find:
            while (matcher.find()) {
                for (int i = matcher.start(); i < matcher.end(); i++) if (taken[i]) continue find;
                for (int i = matcher.start(); i < matcher.end(); i++) taken[i] = true;
                final String matched = matcher.group();
                final Integer color = colors.get(mode);
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (listener != null) listener.onAutoLinkTextClick(mode, matched);
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {
                        ds.setColor(color != null ? color : Color.BLUE);
                        ds.setUnderlineText(false);
                    }
                }, matcher.start(), matcher.end(), SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        super.setText(spannable, type);
    }
}
