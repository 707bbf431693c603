// Replaces com.gentatekno.mymaterial.app.Dialog of the maker's library (served by no registry):
// rey5137 material's Dialog (title, content view, action buttons) with a builder that hands the built
// dialog to onBuildDone.
package com.gentatekno.mymaterial.app;

import android.content.Context;

public class Dialog extends com.rey.material.app.Dialog {

    public Dialog(Context context, int style) {
        super(context, style);
    }

    /** Clicks the positive action as the user would, running its click listener. */
    public void positiveActionPerformClick() {
        mPositiveAction.performClick();
    }

    public static class Builder {

        int mStyleId;
        int mContentViewId;
        CharSequence mTitle, mPositive, mNegative, mNeutral;

        public Builder(int styleId) {
            mStyleId = styleId;
        }

        public Builder title(CharSequence title) {
            mTitle = title;
            return this;
        }

        public Builder positiveAction(CharSequence action) {
            mPositive = action;
            return this;
        }

        public Builder negativeAction(CharSequence action) {
            mNegative = action;
            return this;
        }

        public Builder neutralAction(CharSequence action) {
            mNeutral = action;
            return this;
        }

        public Builder contentView(int layoutId) {
            mContentViewId = layoutId;
            return this;
        }

        /** Makes the dialog (an action without text stays hidden) and lets onBuildDone wire it up. */
        public Dialog build(Context context) {
            Dialog dialog = new Dialog(context, mStyleId);
            dialog.title(mTitle)
                    .positiveAction(mPositive)
                    .negativeAction(mNegative)
                    .neutralAction(mNeutral);
            if (mContentViewId != 0) {
                dialog.contentView(mContentViewId);
            }
            onBuildDone(dialog);
            return dialog;
        }

        protected void onBuildDone(Dialog dialog) {
        }
    }
}
