/*
 * Shows a dialog that collects a source cashbox, a destination cashbox, a date, a value and a
 * detail text, and posts them as one transfer. The source starts at the login's default cashbox,
 * while the destination starts empty and must be picked. The save handler checks the input on the
 * device, refuses to post while an earlier post is still running, and sends an idempotency token
 * kept in preferences. An OK answer stores a new token and closes the dialog; other answers leave
 * it open for another try.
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

/**
 * Dialog form that moves money from one cashbox to another on a date, with a value and detail text. The server
 * refuses the same cashbox twice and more than the first cashbox holds.
 */
public class BalanceTransferForm {

    Context mContext;
    AppPreferences appPreferences;
    LoginDetail loginDetail;
    Loading loading;

    /**
     * Taken when the form object is created and kept across opens of the same instance; only the
     * calendar picker changes it.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    String mCashboxName = "";
    /**
     * Has no default, and the save check refuses an empty destination.
     */
    String mCashboxNameTo = "";
    /**
     * Set just before posting, and cleared on success, on failure, or when the loading view
     * reports onDismiss.
     */
    boolean onProcess = false;

    public BalanceTransferForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
        loading = new Loading(mContext);
        // Parsed once, from the stored login_detail string, when the form is made.
        loginDetail = new LoginDetail(appPreferences.getString("login_detail", ""));
    }

    public void open() {
        // Every open resets the source cashbox to the login default.
        mCashboxName = loginDetail.getCashboxDefault();

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if (!TextUtils.isEmpty(mCashboxName)) buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A pick updates both the button text and the field; cancelling keeps the
                        // previous source.
                        new CashboxPickModal(mContext).open(new CashboxPickModal.OnPick() {
                            @Override
                            public void onClick(Cashbox cashbox) {
                                buttonCashbox.setText(cashbox.getName());
                                mCashboxName = cashbox.getName();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });

                final Button buttonCashboxTo = (Button) dialog.findViewById(R.id.buttonCashboxTo);
                buttonCashboxTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A pick sets the destination button and field; cancelling leaves them as
                        // they were.
                        new CashboxPickModal(mContext).open(new CashboxPickModal.OnPick() {
                            @Override
                            public void onClick(Cashbox cashbox) {
                                buttonCashboxTo.setText(cashbox.getName());
                                mCashboxNameTo = cashbox.getName();
                            }

                            @Override
                            public void onCancel() {
                            }
                        });
                    }
                });

                final EditText edtCashflowDate = (EditText) dialog.findViewById(R.id.edtCashflowDate);
                edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                // The date text is disabled, so the calendar button is the only way to change it.
                edtCashflowDate.setEnabled(false);
                ((ImageButton) dialog.findViewById(R.id.buttonCalendar)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker opens on the current date parts and reports the choice
                        // through onTimestamp, which updates both the field and the shown text.
                        new MyDatePicker(mContext).open(TimeFunc.getDayInt(mTimestamp), TimeFunc.getMonthIdx(mTimestamp),
                                TimeFunc.getYearInt(mTimestamp), new MyDatePicker.OnDateListener() {
                                    @Override
                                    public void onDate(int year, int month, int day) {
                                    }

                                    @Override
                                    public void onTimestamp(int timestamp) {
                                        mTimestamp = timestamp;
                                        edtCashflowDate.setText(TimeFunc.getDate(mTimestamp));
                                    }
                                });
                    }
                });

                final EditText edtCashflowDetail = (EditText) dialog.findViewById(R.id.edtCashflowDetail);
                edtCashflowDetail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                // Prefilled, so the detail check passes unless the user clears it.
                edtCashflowDetail.setText("Pemindahan Saldo");

                final EditText edtCashflowValue = (EditText) dialog.findViewById(R.id.edtCashflowValue);
                edtCashflowValue.addTextChangedListener(new NumberUSDTextWatcher(edtCashflowValue));
                edtCashflowValue.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Parsed back from the watcher's formatted text before the checks run.
                        double cashflowValue = StringFunc.dollarToDouble(edtCashflowValue.getText().toString().trim());
                        String cashflowDetail = edtCashflowDetail.getText().toString().trim();
                        // Checks run in the order value, source, destination, detail, and only the
                        // first failure is toasted; for example, an empty value with no
                        // destination toasts only the value message.
                        if (cashflowValue <= 0) {
                            Toast.makeText(mContext, "Silahkan isi nilai", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (TextUtils.isEmpty(mCashboxName)) {
                            Toast.makeText(mContext, "Silahkan pilih Cashbox", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (TextUtils.isEmpty(mCashboxNameTo)) {
                            Toast.makeText(mContext, "Silahkan pilih Cashbox tujuan", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (TextUtils.isEmpty(cashflowDetail)) {
                            Toast.makeText(mContext, "Silahkan isi keterangan", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Placed after the checks, so a tap during a running post still reports
                        // bad input but sends nothing.
                        if (onProcess) return;
                        onProcess = true;

                        // The same token is sent again until a save returns OK, so a repeated tap
                        // after a lost answer does not move the money twice.
                        String cashflowToken = appPreferences.getString("cashflow_token", "");
                        if (TextUtils.isEmpty(cashflowToken)) {
                            cashflowToken = TimeFunc.generateId("CFL");
                            appPreferences.saveString("cashflow_token", cashflowToken);
                        }
                        final AsyncHttpClient myClient = new AsyncHttpClient();
                        // Cookies are loaded from and saved to the app's persistent cookie store.
                        myClient.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams myParams = new RequestParams();
                        myParams.put("cashflow_date", TimeFunc.getDate(mTimestamp));
                        myParams.put("cashflow_value", cashflowValue);
                        myParams.put("cashflow_cashbox_name", mCashboxName);
                        // Sends the destination name; the other fields match those
                        // BalanceReduceForm sends to its own path.
                        myParams.put("cashflow_cashbox_name_to", mCashboxNameTo);
                        myParams.put("cashflow_detail", cashflowDetail);
                        myParams.put("cashflow_token", cashflowToken);

                        myClient.post(appPreferences.getString("protocolHost", "https://") + "app.example/owner_api_v2/cashflow/balance_transfer_save/", myParams, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // Dismissing the loading view cancels the request and frees the
                                // save button, while the token is kept for a retry.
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
                                // The flag and the loading view are cleared before parsing, so
                                // even an unreadable reply leaves the form usable.
                                onProcess = false;
                                loading.hide();
                                try {
                                    JSONObject jsonObj = new JSONObject(new String(response));
                                    // The server's message is toasted whatever the status.
                                    Toast.makeText(mContext, jsonObj.optString("message"), Toast.LENGTH_LONG).show();
                                    // On OK, a fresh token replaces the used one before the dialog
                                    // closes; the preference key is shared with BalanceReduceForm,
                                    // so the next save of either form uses it.
                                    if (jsonObj.getString("status").equals("OK")) {
                                        appPreferences.saveString("cashflow_token", TimeFunc.generateId("CFL"));
                                        dialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // Failures are silent apart from hiding the loading view.
                                onProcess = false;
                                loading.hide();
                            }
                        });
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focus starts on the value field with its text selected.
                edtCashflowValue.setSelectAllOnFocus(true);
                edtCashflowValue.requestFocus();
            }
        };

        // The content layout must hold both cashbox buttons, the calendar button and the three
        // text fields looked up above.
        builder.title("Pemindahan Saldo")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_balance_transfer_form);
        builder.build(mContext).show();
    }
}
