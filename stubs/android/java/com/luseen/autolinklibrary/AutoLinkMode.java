// Replaces com.luseen.autolinklibrary.AutoLinkMode (autolinklibrary, not served): the kinds of links
// AutoLinkTextView finds, with the pattern of each; where matches overlap, the earlier mode here wins.
package com.luseen.autolinklibrary;

import android.util.Patterns;
import java.util.regex.Pattern;

public enum AutoLinkMode {
    MODE_URL(Patterns.WEB_URL),
    MODE_HASHTAG(Pattern.compile("(?<![\\w#])#\\w+")),
    MODE_PHONE(Pattern.compile("\\+?\\d[\\d\\- ]{6,}\\d"));

    final Pattern pattern;

    AutoLinkMode(Pattern pattern) { this.pattern = pattern; }
}
