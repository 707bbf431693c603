// Replaces com.gentatekno.mymaterial.app.MyDatePicker of the maker's library (served by no registry):
// rey5137 material's DatePickerDialog, reporting the picked date and its start-of-day unix time.
package com.gentatekno.mymaterial.app;

import android.content.Context;

import com.rey.material.R;
import com.rey.material.app.DatePickerDialog;

import java.util.Calendar;

public class MyDatePicker {

    Context mContext;

    public MyDatePicker(Context context) {
        mContext = context;
    }

    /** month is 0-based, as in Calendar. */
    public void open(int day, int month, int year, final OnDateListener onDateListener) {
        final DatePickerDialog dialog = new DatePickerDialog(mContext, R.style.Material_App_Dialog_DatePicker_Light);
        dialog.date(day, month, year);
        dialog.positiveAction("OK");
        dialog.negativeAction("BATAL");
        dialog.positiveActionClickListener(v -> {
            dialog.dismiss();
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            calendar.set(dialog.getYear(), dialog.getMonth(), dialog.getDay());
            onDateListener.onDate(dialog.getYear(), dialog.getMonth(), dialog.getDay());
            onDateListener.onTimestamp((int) (calendar.getTimeInMillis() / 1000));
        });
        dialog.negativeActionClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    public interface OnDateListener {
        /** month is 0-based. */
        void onDate(int year, int month, int day);

        /** Seconds since the epoch at 00:00 local time of the picked day. */
        void onTimestamp(int timestamp);
    }
}
