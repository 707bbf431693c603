/*
 * Shows a dialog for recording a balance addition to a cashbox and posts it to the server. open()
 * takes the default cashbox from the stored login detail, then the build callback wires a cashbox
 * picker, a date picker, a text detail field and an amount field. Saving checks the amount, the
 * cashbox and the detail in that order, blocks repeat taps through onProcess, and posts the date,
 * value, cashbox name, detail and a stored token. The dialog closes itself only when the server
 * returns status OK; any other outcome leaves it open so the user can retry.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cashbox;
import com.peldetor.id.owner.model.LoginDetail;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.MyDatePicker;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ImageButton;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class BalanceAddForm {

    Context mContext;

    /**
     * The selected date as a timestamp. It starts at construction time and is the single source
     * for both the date field and the posted cashflow_date.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * Day, month index and year handed to the date picker; they are re-derived from mTimestamp
     * each time the calendar opens.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    String mCashboxUxid = "";
    /**
     * The picked cashbox name, which is what gets posted as cashflow_cashbox_name.
     */
    String mCashboxName = "";

    AppPreferences appPreferences;
    LoginDetail loginDetail;

    Loading loading;

    /**
     * Guards against sending a second save while one is pending. It is cleared on success, on
     * failure and when the loading view is dismissed.
     */
    boolean onProcess = false;

    public BalanceAddForm(Context context) {

        mContext = context;
        appPreferences = new AppPreferences(mContext);

        loading = new Loading(mContext);

        // The login detail is read from preferences once here, so a later change is not seen by
        // this instance.
        String loginDetailX = appPreferences.getString("login_detail", "");
        loginDetail = new LoginDetail(loginDetailX);

    }

    public void open() {

        // This runs on every open, so a cashbox picked during an earlier showing is replaced by
        // the login default.
        mCashboxName = loginDetail.getCashboxDefault();

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // When there is no default, the button keeps its layout text and saving stays
                // blocked until a cashbox is picked.
                if(!TextUtils.isEmpty(mCashboxName)) {

                    buttonCashbox.setText(mCashboxName);

                }

                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        CashboxPickModal cashboxPickModal = new CashboxPickModal(mContext);
                        cashboxPickModal.open(new CashboxPickModal.OnPick() {
                            @Override
                            public void onClick(Cashbox cashbox) {

                                buttonCashbox.setText(cashbox.getName());
                                mCashboxUxid = cashbox.getUxid();
                                mCashboxName = cashbox.getName();

                            }


                            @Override
                            public void onCancel() {

                            }

                        });

                    }
                });


                final EditText edtCashflowDate = (EditText) dialog.findViewById(R.id.edtCashflowDate);
                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                // Disabled so the date changes only through the calendar button, which keeps the
                // field text and mTimestamp in step.
                edtCashflowDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Seeds the picker from mTimestamp, so it opens on the date last chosen
                        // rather than the date the form was created.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);

                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int year1, int month1, int day1) {

                            }

                            // Only the timestamp callback is used; it updates both the stored date
                            // and the field text.
                            @Override
                            public void onTimestamp(int timestamp) {

                                mTimestamp = timestamp;

                                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));

                            }

                        });

                    }
                });

                final EditText edtCashflowDetail = (EditText) dialog.findViewById(R.id.edtCashflowDetail);
                edtCashflowDetail.setInputType(InputType.TYPE_CLASS_TEXT |
                        InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                edtCashflowDetail.setText("Penambahan Saldo");

                final EditText edtCashflowValue = (EditText) dialog.findViewById(R.id.edtCashflowValue);
                // The amount field gets this watcher, and the save handler reads its text back
                // through StringFunc.dollarToDouble, so both must agree on the text format.
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");


                //BUTTON SIMPAN
                dialog.positiveActionClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {

                        double cashflowValue = StringFunc.dollarToDouble(edtCashflowValue.getText().toString().trim());
                        String cashflowDetail = edtCashflowDetail.getText().toString().trim();

                        // The checks run amount, then cashbox, then detail, so each tap reports
                        // only the first problem. They come before the onProcess check, so a tap
                        // with bad input never marks a save as pending.
                        if(cashflowValue <= 0) {

                            Toast.makeText(mContext, "Silahkan isi nilai", Toast.LENGTH_LONG).show();

                            return;

                        }

                        if(TextUtils.isEmpty(mCashboxName)) {

                            Toast.makeText(mContext, "Silahkan pilih Cashbox", Toast.LENGTH_LONG).show();

                            return;

                        }

                        if (TextUtils.isEmpty(cashflowDetail)) {

                            Toast.makeText(mContext, "Silahkan isi keterangan", Toast.LENGTH_LONG).show();

                            return;

                        }

                        if(onProcess) {

                            return;

                        }

                        // Set before the request is built; the success, failure and
                        // loading-dismiss paths below each clear it again.
                        onProcess = true;

                        // The stored token is sent on every attempt until a save returns OK, and
                        // only then is a new one stored. While none is stored, one is
                        // generated and stored before the first attempt.
                        String cashflowToken = appPreferences.getString("cashflow_token", "");
                        if (TextUtils.isEmpty(cashflowToken)) {
                            cashflowToken = TimeFunc.generateId("CFL");
                            appPreferences.saveString("cashflow_token", cashflowToken);
                        }

                        final AsyncHttpClient myClient = new AsyncHttpClient();

                        myClient.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams myParams = new RequestParams();
                        // The date is sent as the same formatted text that the date field shows.
                        myParams.put("cashflow_date", TimeFunc.getDate(mTimestamp));
                        myParams.put("cashflow_value", cashflowValue);
                        myParams.put("cashflow_cashbox_name", mCashboxName);
                        myParams.put("cashflow_detail", cashflowDetail);
                        myParams.put("cashflow_token", cashflowToken);

                        myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "app.example/owner_api_v2/cashflow/balance_add_save/", myParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {

                                // Dismissing the loading view cancels the request and clears
                                // onProcess, so the user can resend, and the resend carries the
                                // same stored token.
                                loading.show(new Loading.OnLoading() {
                                    @Override
                                    public void onDismiss() {

                                        onProcess = false;
                                        myClient.cancelAllRequests(true);

                                    }

                                });

                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                                // Cleared before parsing, so any response, readable or not, lets
                                // the user try again.
                                onProcess = false;
                                loading.hide();

                                String myResponse = new String(response);

                                try {

                                    JSONObject jsonObj = new JSONObject(myResponse);

                                    // The server message is shown whatever the status. It sits in
                                    // its own try, so a missing message does not skip the status
                                    // check.
                                    try {

                                        String message = jsonObj.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();

                                    } catch(JSONException e) {

                                    }

                                    try {

                                        if(jsonObj.getString("status").equals("OK")) {

                                            appPreferences.saveString("cashflow_token", TimeFunc.generateId("CFL"));

                                            // The dialog is closed only here; a non-OK status
                                            // keeps the form and its inputs for another attempt.
                                            dialog.dismiss();

                                        }

                                    } catch (JSONException e) {

                                        // A missing status field is treated as a failed
                                        // connection, and so is a body that is not JSON, in the
                                        // outer catch.
                                        Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();

                                    }

                                } catch (JSONException e) {

                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();

                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {

                                // A transport failure shows no message. It only re-enables saving,
                                // and the stored token is kept.
                                onProcess = false;
                                loading.hide();

                            }

                            @Override
                            public void onRetry(int retryNo) {

                            }

                        });

                    }

                });
                //END BUTTON SIMPAN


                //BUTTON BATAL
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Cancelling discards the inputs and leaves the stored token as it is.
                        dialog.dismiss();

                    }
                });
                //END BUTTON BATAL

                edtCashflowValue.setSelectAllOnFocus(true);
                // With select-all on focus, typing into the amount replaces whatever is already
                // there.
                edtCashflowValue.requestFocus();

            }
        };

        // The positive action runs the save handler above and the neutral action cancels; the
        // dialog's height wraps its content, as set in the build callback.
        builder.title("Penambahan Saldo")
               .positiveAction("SIMPAN")
               .neutralAction("BATAL")
               .contentView(R.layout.sika_frm_balance_add_form);

        builder.build(mContext).show();

    }

}
