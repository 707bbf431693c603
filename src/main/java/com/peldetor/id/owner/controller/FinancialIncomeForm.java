/*
 * Shows a dialog for recording one income entry and posts it to the owner API's income_save
 * endpoint. open() builds the dialog, and onBuildDone wires a cashbox picker, a calendar that
 * updates mTimestamp, the detail and amount fields, and the save and cancel actions. Saving checks
 * the inputs, uses onProcess to keep to one request at a time, and sends the date, amount, cashbox
 * name, detail and a stored cashflow_token. Only a reply with status OK closes the dialog and
 * replaces that token, which FinancialExpenseForm uses too.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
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

/**
 * State lives on the instance, so a reused form keeps its chosen date and busy flag between open()
 * calls, while the cashbox name is reset each time.
 */
public class FinancialIncomeForm {
    Context mContext;
    AppPreferences appPreferences;
    Loading loading;

    /**
     * Captured when the object is constructed, not per open(), so the same instance reopens on the
     * last date picked. The saved date is always derived from this value.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * These three are overwritten from mTimestamp inside the calendar click before being read, so
     * their starting values never reach the picker.
     */
    int mDay = TimeFunc.getDayInt();
    int mMonth = TimeFunc.getMonthIdx();
    int mYear = TimeFunc.getYearInt();

    LoginDetail loginDetail;
    String mCashboxUxid = "";
    String mCashboxName = "";

    /**
     * True from just before the post until success, failure or dismissal of the loading indicator;
     * while true, further SIMPAN taps return early.
     */
    boolean onProcess = false;

    /**
     * The login detail is read from preferences once, with an empty string when absent. The
     * default cashbox therefore reflects the login stored at construction time.
     */
    public FinancialIncomeForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appPreferences = new AppPreferences(mContext);
        String loginDetailStr = appPreferences.getString("login_detail", "");
        loginDetail = new LoginDetail(loginDetailStr);
    }

    public void open() {
        // Reassigned on every open, dropping any cashbox picked earlier. A null or empty default
        // leaves saving blocked until the user picks one.
        mCashboxName = loginDetail.getCashboxDefault();

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                // -1 and -2 match Android's MATCH_PARENT and WRAP_CONTENT values: full width,
                // height fitted to content.
                dialog.layoutParams(-1, -2);

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // Without a default, the layout's own button text stays.
                if(!TextUtils.isEmpty(mCashboxName)) buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CashboxPickModal cashboxPickModal = new CashboxPickModal(mContext);
                        cashboxPickModal.open(new CashboxPickModal.OnPick() {
                            @Override
                            public void onClick(Cashbox cashbox) {
                                // The picked name both labels the button and is what the save
                                // request sends.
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
                // Not editable, so the only way to change the date is the calendar, keeping
                // display and mTimestamp consistent.
                edtCashflowDate.setEnabled(false);

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Seeds the picker from the date already chosen, not from the current day.
                        mDay = TimeFunc.getDayInt(mTimestamp);
                        mMonth = TimeFunc.getMonthIdx(mTimestamp);
                        mYear = TimeFunc.getYearInt(mTimestamp);
                        MyDatePicker datePicker = new MyDatePicker(mContext);
                        datePicker.open(mDay, mMonth, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onDate(int year, int month, int day) {

                            }

                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only this callback updates the form; onDate is empty.
                                mTimestamp = timestamp;
                                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                            }
                        });
                    }
                });

                final EditText edtCashflowDetail = (EditText) dialog.findViewById(R.id.edtCashflowDetail);
                edtCashflowDetail.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
                // Default text "Pemasukan " trims to a non-empty string, so the detail check
                // passes unless the user erases it.
                edtCashflowDetail.setText("Pemasukan ");

                final EditText edtCashflowValue = (EditText) dialog.findViewById(R.id.edtCashflowValue);
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All three values are taken at tap time; the date comes from mTimestamp,
                        // not from the field's text.
                        final double CASHFLOW_VALUE = StringFunc.dollarToDouble(edtCashflowValue.getText().toString().trim());
                        final String CASHFLOW_DATE = TimeFunc.getDate(mTimestamp);
                        final String CASHFLOW_DETAIL = edtCashflowDetail.getText().toString().trim();

                        // Validation order is amount, cashbox, detail, with one toast for the
                        // first failure and the dialog left open; amounts of zero or below are
                        // rejected.
                        if(CASHFLOW_VALUE <= 0) {
                            Toast.makeText(mContext, "Silahkan isi nilai pemasukan", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if(TextUtils.isEmpty(mCashboxName)) {
                            Toast.makeText(mContext, "Silahkan pilih Cashbox", Toast.LENGTH_LONG).show();
                            return;
                        }

                        if(TextUtils.isEmpty(CASHFLOW_DETAIL)) {
                            Toast.makeText(mContext, "Silahkan isi keterangan", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Placed after validation, so a user still gets input errors while a save
                        // is pending.
                        if(onProcess == true) return;
                        onProcess = true;

                        String protocolHost = appPreferences.getString("protocolHost", "https://");
                        // The stored token is reused on every attempt until a save returns OK. The
                        // expense form shares the same preference key. When none is stored, a new
                        // id is made and saved so later attempts reuse it.
                        String CASHFLOW_TOKEN = appPreferences.getString("cashflow_token", "");
                        if(TextUtils.isEmpty(CASHFLOW_TOKEN)) {
                            CASHFLOW_TOKEN = TimeFunc.generateId("CFL");
                            appPreferences.saveString("cashflow_token", CASHFLOW_TOKEN);
                        }

                        final AsyncHttpClient myClient;
                        // Fresh client for each save; the persistent cookie store supplies the
                        // cookies the app has kept.
                        myClient = new AsyncHttpClient();
                        myClient.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        params.put("cashflow_date", CASHFLOW_DATE);
                        params.put("cashflow_value", Double.valueOf(CASHFLOW_VALUE));
                        params.put("cashflow_cashbox_name", mCashboxName);
                        params.put("cashflow_detail", CASHFLOW_DETAIL);
                        params.put("cashflow_token", CASHFLOW_TOKEN);
                        myClient.post(protocolHost + "backend.example/owner_api_v2/cashflow/income_save/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // Closing the loading indicator clears the busy flag and cancels
                                // this request, allowing another attempt.
                                loading.show(new Loading.OnLoading() {
                                    @Override
                                    public void onDismiss() {
                                        onProcess=false;
                                        myClient.cancelAllRequests(true);
                                    }
                                });
                            }

                            @Override
                            public void onRetry(int retryNum) {
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                onProcess=false;
                                loading.hide();
                                // Uses the platform default charset.
                                String content = new String(responseBody);
                                try {
                                    JSONObject jsonObject = new JSONObject(content);
                                    // A missing message key is skipped silently. A non-JSON body
                                    // or a missing status jumps to the outer catch and the
                                    // connection-failed toast.
                                    try {
                                        String message = jsonObject.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException ignored) {}
                                    String status = jsonObject.getString("status");
                                    // For any status other than OK the dialog stays open and the
                                    // token is kept, so the next attempt repeats it.
                                    if(status.equals("OK")) {
                                        // a fresh token for the next entry
                                        appPreferences.saveString("cashflow_token", TimeFunc.generateId("CFL"));
                                        dialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // No toast on a transport failure. The busy flag is cleared and
                                // the token is kept for the next press of SIMPAN.
                                onProcess=false;
                                loading.hide();
                            }

                        });
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the dialog without touching the stored token.
                        dialog.dismiss();
                    }
                });

                // The amount field gets focus with its text selected, ready to be overwritten.
                edtCashflowValue.setSelectAllOnFocus(true);
                edtCashflowValue.requestFocus();
            }
        };

        // Uses the income layout; the views it defines are wired in onBuildDone after build.
        builder.title("Pemasukan").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_financial_income_form);
        builder.build(mContext).show();
    }
}
