// Replaces com.gentatekno.mymaterial.app.Confirm of the maker's library (served by no registry):
// a yes/no question in a rey5137 material SimpleDialog.
package com.gentatekno.mymaterial.app;

import android.content.Context;

import com.rey.material.R;
import com.rey.material.app.SimpleDialog;

public class Confirm {

    Context mContext;

    public Confirm(Context context) {
        mContext = context;
    }

    public void open(String yes, String no, String message, final OnConfirm onConfirm) {
        final SimpleDialog dialog = new SimpleDialog(mContext, R.style.Material_App_Dialog_Simple_Light);
        dialog.message(message);
        dialog.positiveAction(yes);
        dialog.negativeAction(no);
        dialog.positiveActionClickListener(v -> {
            dialog.dismiss();
            onConfirm.onYes();
        });
        dialog.negativeActionClickListener(v -> {
            dialog.dismiss();
            onConfirm.onNo();
        });
        dialog.show();
    }

    public interface OnConfirm {
        void onYes();

        void onNo();
    }
}
