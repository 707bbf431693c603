// Replaces com.luseen.autolinklibrary.AutoLinkOnClickListener (autolinklibrary, not served): reports a tap on a
// link AutoLinkTextView found.
package com.luseen.autolinklibrary;

public interface AutoLinkOnClickListener {
    void onAutoLinkTextClick(AutoLinkMode autoLinkMode, String matchedText);
}
