/*
 * Shows a form dialog for recording a debt with its date, amount, contact name, description and
 * cashbox, and posts it to the server when the user saves. open fills the fields from a Debt held
 * by the form and from the default cashbox in the stored login details. The date picker and
 * cashbox picker write back into that Debt and the cashbox fields. Saving checks the inputs in
 * order, copies them into the Debt, and sends one request at a time, guarded by onProcess and
 * tagged with a token kept in preferences. Only an OK status calls OnSave.onFinish, renews the
 * token and closes the dialog.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cashbox;
import com.peldetor.id.owner.model.Debt;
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

import org.json.JSONException;
import org.json.JSONObject;

public class DebtForm {
    Context mContext;
    AppPreferences appPreferences;
    /**
     * Used only to empty the amount field when the clear button is pressed.
     */
    String mValue = "";
    /**
     * Holds the date, amount, description and name between the pickers and the save. It lives as
     * long as this form object, so a date picked in one open is shown again in the next.
     */
    Debt mDebt = new Debt();
    /**
     * Set by the cashbox picker; the request sends only the cashbox name.
     */
    String mCashboxUxid = "";
    /**
     * Reset to the login default on each open. An empty name blocks the save.
     */
    String mCashboxName = "";
    /**
     * True while a save request is running. It is reset by the success or failure handler, or by
     * dismissing the loading screen.
     */
    boolean onProcess = false;
    /**
     * Parsed from the login_detail preference when the form is made; it supplies the default
     * cashbox name.
     */
    LoginDetail loginDetail;
    /**
     * Blocking progress shown during a save; dismissing it cancels the request.
     */
    Loading loading;

    public DebtForm(Context context) {
        this.mContext = context;
        appPreferences = new AppPreferences(mContext);
        loading = new Loading(mContext);
        String loginDetailJson = appPreferences.getString("login_detail","");
        loginDetail = new LoginDetail(loginDetailJson);
    }

    public void open(final OnSave onSave) {
        mCashboxName = loginDetail.getCashboxDefault();
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final TextView txtDebtDate = (TextView) dialog.findViewById(R.id.txtDebtDate);
                // The shown date is formatted from mDebt's timestamp, which the picker below
                // updates.
                txtDebtDate.setText(TimeFunc.getDate(mDebt.getTimestamp()));

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker starts at the debt's current date, split into day, month
                        // index and year.
                        int mDay = TimeFunc.getDayInt(mDebt.getTimestamp());
                        int mMonthIdx = TimeFunc.getMonthIdx(mDebt.getTimestamp());
                        int mYear = TimeFunc.getYearInt(mDebt.getTimestamp());
                        MyDatePicker myDatePicker = new MyDatePicker(mContext);
                        myDatePicker.open(mDay, mMonthIdx, mYear, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only onTimestamp is used. The timestamp goes into mDebt and is
                                // sent as a formatted date when saving.
                                mDebt.setTimestamp(timestamp);
                                txtDebtDate.setText(TimeFunc.getDate(mDebt.getTimestamp()));
                            }

                            @Override
                            public void onDate(int year, int month, int day) {

                            }
                        });
                    }
                });

                EditText edtDebtLimitDay = (EditText) dialog.findViewById(R.id.edtDebtLimitDay);
                edtDebtLimitDay.setText("30");

                final EditText edtDebtValue = (EditText) dialog.findViewById(R.id.edtDebtValue);
                // Formats the amount as the user types. On save, StringFunc.dollarToDouble turns
                // the text back into a number.
                edtDebtValue.addTextChangedListener(new NumberUSDTextWatcher(edtDebtValue));

                final EditText edtDebtRealname = (EditText) dialog.findViewById(R.id.edtDebtRealname);
                // Capitalises the first letter of sentences in the name, and the description below
                // does the same.
                edtDebtRealname.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);

                final EditText edtDebtDetail = (EditText) dialog.findViewById(R.id.edtDebtDetail);
                edtDebtDetail.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);

                ImageButton buttonClear = (ImageButton) dialog.findViewById(R.id.buttonClear);
                buttonClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mValue = "";
                        edtDebtValue.setText(mValue);
                        edtDebtValue.requestFocus();
                    }
                });

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // Keeps the layout's own label when no default cashbox is set.
                if (!TextUtils.isEmpty(mCashboxName)) buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CashboxPickModal cashboxPickModal = new CashboxPickModal(mContext);
                        cashboxPickModal.open(new CashboxPickModal.OnPick() {
                            @Override
                            public void onClick(Cashbox cashbox) {
                                buttonCashbox.setText(cashbox.getName());
                                // The uxid is stored, but the request sends only the name.
                                mCashboxUxid = cashbox.getUxid();
                                mCashboxName = cashbox.getName();
                            }

                            @Override
                            public void onCancel() {

                            }
                        });
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All three inputs are read fresh from the fields on each tap.
                        double value = StringFunc.dollarToDouble(edtDebtValue.getText().toString().trim());
                        String realname = edtDebtRealname.getText().toString().trim();
                        String detail = edtDebtDetail.getText().toString().trim();

                        // Checks stop at the first failure and show its message: amount above
                        // zero, then a cashbox, then a name, then a description. Example: an
                        // amount of 0 with everything else filled shows only the amount message.
                        if(value <= 0) Toast.makeText(mContext, "Silakan isi nilai", Toast.LENGTH_LONG).show();
                        else if(TextUtils.isEmpty(mCashboxName)) Toast.makeText(mContext, "Silahkan pilih Cashbox", Toast.LENGTH_LONG).show();
                        else if(TextUtils.isEmpty(realname)) Toast.makeText(mContext, "Silahkan isi nama", Toast.LENGTH_LONG).show();
                        else if(TextUtils.isEmpty(detail)) Toast.makeText(mContext, "Silahkan isi keterangan", Toast.LENGTH_LONG).show();
                        else {
                            // The Debt is updated before the onProcess check, so a tap during a
                            // running save changes these fields but sends nothing.
                            mDebt.setValue(value);
                            mDebt.setDetail(detail);
                            mDebt.setContactRealname(realname);
                            // Allows one save request at a time. Further taps are ignored until a
                            // handler or the loading dismiss resets the flag.
                            if(!onProcess) {
                                onProcess = true;
                                // the token is kept until a save succeeds, so a retried request is not stored twice
                                final String token = appPreferences.getString("debt_token", TimeFunc.generateId("DEBT"));
                                // Stores the token at once, so later taps read back the value
                                // generated by the default instead of making a new one.
                                appPreferences.saveString("debt_token", token);

                                final AsyncHttpClient myClient = new AsyncHttpClient();
                                myClient.setCookieStore(new PersistentCookieStore(mContext));

                                RequestParams params = new RequestParams();
                                // The date is sent as the text from TimeFunc.getDate, the same
                                // text shown in the form.
                                params.put("debt_date", TimeFunc.getDate(mDebt.getTimestamp()));
                                params.put("debt_value", mDebt.getValue());
                                // The server is given the cashbox by its name.
                                params.put("debt_cashbox_name", mCashboxName);
                                params.put("debt_detail", mDebt.getDetail());
                                params.put("debt_contact_realname", mDebt.getContactRealname());
                                params.put("debt_token", token);

                                myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://")+"owner-portal.example/owner_api_v2/pending/debt_save/", params, new AsyncHttpResponseHandler() {
                                    @Override
                                    public void onStart() {
                                        // The loading screen covers the form. If the user
                                        // dismisses it, the flag is cleared and the client's
                                        // requests are cancelled, so save can be pressed again
                                        // with the same token.
                                        loading.show(new Loading.OnLoading() {
                                            @Override
                                            public void onDismiss() {
                                                onProcess = false;
                                                myClient.cancelAllRequests(true);
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody) {
                                        // The flag is cleared before parsing, so the user can try
                                        // again whatever the answer holds.
                                        onProcess = false;
                                        loading.hide();

                                        String response = new String(responseBody);
                                        try {
                                            JSONObject jsonObject = new JSONObject(response);
                                            // The server message is optional; when present it is
                                            // shown for any status.
                                            try {
                                                String message = jsonObject.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }

                                            // A missing status, like unreadable JSON, falls to the
                                            // outer catch and shows the connection message.
                                            String status = jsonObject.getString("status");
                                            // Any other status keeps the dialog open and the token
                                            // unchanged, so the user can correct the input and
                                            // resend.
                                            if (status.equals("OK")) {
                                                // The caller is told before the token is renewed and
                                                // the dialog closes.
                                                onSave.onFinish();
                                                // The token is renewed only after success, so the
                                                // next debt gets its own token.
                                                appPreferences.saveString("debt_token", TimeFunc.generateId("DEBT"));
                                                dialog.dismiss();
                                            }
                                        } catch (JSONException e) {
                                            Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    @Override
                                    public void onFailure(int statusCode, cz.msebera.android.httpclient.Header[] headers, byte[] responseBody, Throwable error) {
                                        // No message is shown on failure. The token stays, so
                                        // pressing save again resends under the same token.
                                        onProcess = false;
                                        loading.hide();
                                    }

                                    @Override
                                    public void onRetry(int retryNo) {

                                    }
                                });
                            }
                        }
                    }
                });
                // BATAL closes the dialog without calling onSave.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focusing the amount selects its text, so typing replaces the value instead of
                // adding to it.
                edtDebtValue.setSelectAllOnFocus(true);
                edtDebtValue.requestFocus();
            }
        };
        builder.positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_debt_form);
        builder.build(mContext).show();
    }

    /**
     * Called once a save returns status OK, before the dialog closes.
     */
    public interface OnSave {
        public void onFinish();
    }
}
