// Replaces com.gentatekno.mybottomsheet.BottomSheet (maker's library, not served): a material bottom-sheet
// dialog listing the items of the caller's menu resource under an optional title; a tap closes it and
// reports the item id to the listener.
package com.gentatekno.mybottomsheet;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.appcompat.view.menu.MenuBuilder;
import com.google.android.material.bottomsheet.BottomSheetDialog;

public class BottomSheet extends BottomSheetDialog {

    private BottomSheet(Context context, CharSequence title, int menuRes, DialogInterface.OnClickListener listener) {
        super(context);
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        if (title != null) {
            TextView txtTitle = row(context, title);
            txtTitle.setTypeface(Typeface.DEFAULT_BOLD);
            list.addView(txtTitle);
        }
        MenuBuilder menu = new MenuBuilder(context);
        new MenuInflater(context).inflate(menuRes, menu);
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (!item.isVisible()) continue;
            TextView txtItem = row(context, item.getTitle());
            TypedValue background = new TypedValue();
            context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, background, true);
            txtItem.setBackgroundResource(background.resourceId);
            txtItem.setOnClickListener(v -> {
                dismiss();
                if (listener != null) listener.onClick(this, item.getItemId());
            });
            list.addView(txtItem);
        }
        setContentView(list);
    }

    private static TextView row(Context context, CharSequence text) {
        TextView view = new TextView(context);
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        view.setPadding(pad, pad, pad, pad);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setText(text);
        return view;
    }

    public static class Builder {
        private final Context context;
        private CharSequence title;
        private int menuRes;
        private DialogInterface.OnClickListener listener;

        public Builder(Context context) { this.context = context; }

        public Builder title(CharSequence title) { this.title = title; return this; }

        public Builder sheet(int menuRes) { this.menuRes = menuRes; return this; }

        public Builder listener(DialogInterface.OnClickListener listener) { this.listener = listener; return this; }

        public BottomSheet show() {
            BottomSheet sheet = new BottomSheet(context, title, menuRes, listener);
            sheet.show();
            return sheet;
        }
    }
}
