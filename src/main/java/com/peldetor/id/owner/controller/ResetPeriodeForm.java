/*
 * Shows a dialog that asks for a password, a date range and three reset switches, then posts them
 * to the reset-data endpoint. open sets the range to the week before now. The two calendar buttons
 * replace either end with the start or end of a picked day, and the fields mTimeStart and mTimeEnd
 * carry the range from the pickers to the RESET listener. Pressing Enter in the password field
 * runs the same listener as the RESET button. The onProcess flag blocks overlapping requests until
 * a response or failure clears it, and the server's message appears as a toast.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.MyDatePicker;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ImageButton;
import com.gentatekno.mymaterial.widget.Switch;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.Dfin;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ResetPeriodeForm {

    Context mContext;
    /**
     * Set when RESET runs and cleared by either HTTP callback. While it is true, further taps and
     * Enter presses are ignored.
     */
    boolean onProcess = false;
    /**
     * The range ends as int timestamps. These initial values are replaced each time open runs, and
     * the pickers update them while the dialog is up.
     */
    int mTimeStart = TimeFunc.getTimestamp();
    int mTimeEnd = TimeFunc.getTimestamp();

    AppPreferences appPreferences;
    Loading loading;

    public ResetPeriodeForm(Context ctx) {
        mContext = ctx;

        appPreferences = new AppPreferences(mContext);
        loading = new Loading(mContext);
    }

    public void open() {
        // 604800 equals 7 × 86400, one week counted in seconds. The default start therefore keeps
        // the current time of day until the start picker snaps it. Recomputing here means
        // reopening the dialog never carries over earlier picks.
        mTimeEnd = TimeFunc.getTimestamp();
        mTimeStart = mTimeEnd - 604800;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);

                final TextView txtDateStart = (TextView) dialog.findViewById(R.id.txtDateStart);
                // The labels show the default range as soon as the dialog appears.
                txtDateStart.setText(TimeFunc.getDate(mTimeStart));
                ImageButton buttonCalendarStart = (ImageButton) dialog.findViewById(R.id.buttonCalendarStart);
                buttonCalendarStart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker is seeded from the stored start, so it opens on the date the
                        // label shows.
                        int day = TimeFunc.getDayInt(mTimeStart);
                        int month = TimeFunc.getMonthIdx(mTimeStart);
                        int year = TimeFunc.getYearInt(mTimeStart);
                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(day, month, year, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onTimestamp(int timestamp) {
                                // The start is snapped to the beginning of the chosen day, so that
                                // whole day falls inside the range. The label is then refreshed
                                // from the stored value, not from the raw pick.
                                mTimeStart = TimeFunc.getTimestampEarlyOfDay(timestamp);
                                txtDateStart.setText(TimeFunc.getDate(mTimeStart));
                            }

                            @Override
                            public void onDate(int day, int month, int year) {
                            }
                        });
                    }
                });

                final TextView txtDateEnd = (TextView) dialog.findViewById(R.id.txtDateEnd);
                txtDateEnd.setText(TimeFunc.getDate(mTimeEnd));
                ImageButton buttonCalendarEnd = (ImageButton) dialog.findViewById(R.id.buttonCalendarEnd);
                buttonCalendarEnd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int day = TimeFunc.getDayInt(mTimeEnd);
                        int month = TimeFunc.getMonthIdx(mTimeEnd);
                        int year = TimeFunc.getYearInt(mTimeEnd);
                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(day, month, year, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onTimestamp(int timestamp) {
                                // The end is snapped to the end of the chosen day. Picking the
                                // same day for start and end therefore covers exactly that one
                                // full day.
                                mTimeEnd = TimeFunc.getTimestampEndOfDay(timestamp);
                                txtDateEnd.setText(TimeFunc.getDate(mTimeEnd));
                            }

                            @Override
                            public void onDate(int day, int month, int year) {
                            }
                        });
                    }
                });

                final Switch swResetTransaction = (Switch) dialog.findViewById(R.id.swResetTransaction);
                // All three switches start off every time the dialog opens, so nothing is reset
                // unless the user turns it on.
                swResetTransaction.setChecked(false);

                final Switch swResetCashflow = (Switch) dialog.findViewById(R.id.swResetCashflow);
                swResetCashflow.setChecked(false);

                final Switch swResetPending = (Switch) dialog.findViewById(R.id.swResetPending);
                swResetPending.setChecked(false);

                // set kode ENTER pada password field
                edtPassword.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
                        // event pada waktu menekan tombol
                        if ( (keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER) ) {
                            dialog.positiveActionPerformClick();
                            return true;
                        }
                        // tombol ENTER pada numpad
                        if ( (keyevent.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) ) {
                            dialog.positiveActionPerformClick();
                            return true;
                        }
                        // Other keys, and the key-up of Enter, fall through to the field's default
                        // handling.
                        return false;
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The flag is set before the form is read, so a tap or Enter while a
                        // request is pending returns here at once.
                        if (onProcess) return;
                        onProcess = true;
                        String password = edtPassword.getText().toString().trim();

                        // The plain text is the fallback. An empty password is sent without
                        // encryption, and the plain value stays if encrypt throws.
                        String password_encrypted = password;
                        Dfin dfin = new Dfin();
                        try {
                            password_encrypted = !TextUtils.isEmpty(password) ? dfin.encrypt(password) : password;
                        } catch (Exception e) {}

                        // Each switch is sent as "1" when on and "0" when off.
                        String reset_transaction = swResetTransaction.isChecked() ? "1" : "0";

                        String reset_cashflow = swResetCashflow.isChecked() ? "1" : "0";

                        String reset_pending = swResetPending.isChecked() ? "1" : "0";

                        // A new LoadingView is made for each request; onStart shows it and both
                        // callbacks hide it.
                        final LoadingView loadingView = new LoadingView(mContext);

                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        params.put("password", password_encrypted);
                        params.put("reset_transaction", reset_transaction);
                        params.put("reset_cashflow", reset_cashflow);
                        params.put("reset_pending", reset_pending);
                        // Both ends are sent as the int timestamps held in the fields at the
                        // moment RESET runs.
                        params.put("reset_time_start", mTimeStart);
                        params.put("reset_time_end", mTimeEnd);
                        // The URL prefix is read from the protocolHost preference on each request.
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner-backend.example/owner_api_v2/otl/otl_app_reset_data/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // called before request is started
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // The guard is cleared before parsing, so an unreadable body still
                                // allows another attempt.
                                onProcess = false;
                                loadingView.hide();

                                String response = new String(responseBody);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);
                                    try {
                                        String status_str = jsonObject.getString("status");
                                        if (status_str.equals("OK")) {
                                            // success
                                        }
                                    } catch (JSONException e) {
                                    }
                                    // Any server message is shown whatever the status. A body that
                                    // is not JSON ends in the outer catch without a toast.
                                    try {
                                        String message_str = jsonObject.getString("message");
                                        Toast.makeText(mContext, message_str, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {}
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                onProcess = false;
                                loadingView.hide();
                                // On a network or HTTP error the dialog keeps its inputs, so RESET
                                // can be pressed again.
                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                // BATAL closes the dialog without sending anything.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        builder.title("Reset Periode")
                .positiveAction("RESET")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_reset_periode_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
