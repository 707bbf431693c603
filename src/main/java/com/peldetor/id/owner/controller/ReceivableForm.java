/*
 * Collects a receivable entry in a dialog and posts it to the server: date, amount, due-day count,
 * cashbox, contact name and detail. The date and the cashbox live in fields that the picker
 * callbacks update and the save handler reads when it builds the request. Saving passes a fixed
 * validation order, then the onProcess guard and a token held in preferences between attempts. On
 * status OK it calls the caller's callback, rotates the token and closes the dialog; any other
 * outcome leaves the dialog open for another try.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
 * DebtForm's dialog (same layout and checks) for a general receivable: money lent out of the chosen cashbox,
 * posted to receivable_save. OnSave.onFinish runs only when the server answers status "OK".
 */
public class ReceivableForm {
    Context mContext;
    AppPreferences appPreferences;
    Loading loading;
    /**
     * Set when the form is constructed, not in open, so a second open on the same instance starts
     * from the date chosen last time rather than today.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * Name of the chosen cashbox; it is sent as debt_cashbox_name, and an empty value blocks
     * saving.
     */
    String mCashboxName = "";
    /**
     * True while a save request is in flight; it stays set until the server answers, the request
     * fails or the loading view reports a dismiss.
     */
    boolean onProcess = false;

    public ReceivableForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
        loading = new Loading(mContext);
    }

    public void open(final DebtForm.OnSave onSave) {
        // Each open starts from the default cashbox in the saved login detail, dropping a pick
        // made in an earlier open.
        mCashboxName = new LoginDetail(appPreferences.getString("login_detail", "")).getCashboxDefault();
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final TextView txtDebtDate = (TextView) dialog.findViewById(R.id.txtDebtDate);
                txtDebtDate.setText(TimeFunc.getDate(mTimestamp));
                dialog.findViewById(R.id.buttonCalendar).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The picker is seeded with the current day, month index and year; only
                        // onTimestamp is used, and it updates both the stored date and the label.
                        new MyDatePicker(mContext).open(TimeFunc.getDayInt(mTimestamp), TimeFunc.getMonthIdx(mTimestamp), TimeFunc.getYearInt(mTimestamp),
                                new MyDatePicker.OnDateListener() {
                                    @Override
                                    public void onTimestamp(int timestamp) {
                                        mTimestamp = timestamp;
                                        txtDebtDate.setText(TimeFunc.getDate(mTimestamp));
                                    }

                                    @Override
                                    public void onDate(int year, int month, int day) {
                                    }
                                });
                    }
                });

                final EditText edtDebtLimitDay = (EditText) dialog.findViewById(R.id.edtDebtLimitDay);
                // The due period defaults to 30 days and is sent as an integer through
                // StringFunc.toInt.
                edtDebtLimitDay.setText("30");
                final EditText edtDebtValue = (EditText) dialog.findViewById(R.id.edtDebtValue);
                // The watcher reformats the amount while typing; the save handler reads it back
                // through StringFunc.dollarToDouble.
                edtDebtValue.addTextChangedListener(new NumberUSDTextWatcher(edtDebtValue));
                final EditText edtDebtRealname = (EditText) dialog.findViewById(R.id.edtDebtRealname);
                final EditText edtDebtDetail = (EditText) dialog.findViewById(R.id.edtDebtDetail);
                dialog.findViewById(R.id.buttonClear).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edtDebtValue.setText("");
                        edtDebtValue.requestFocus();
                    }
                });

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // Without a default cashbox the button keeps its layout label until the user picks
                // one.
                if (!TextUtils.isEmpty(mCashboxName)) buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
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

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double value = StringFunc.dollarToDouble(edtDebtValue.getText().toString().trim());
                        String realname = edtDebtRealname.getText().toString().trim();
                        String detail = edtDebtDetail.getText().toString().trim();
                        // Checks run in order and only the first failing one is toasted: an amount
                        // of 0 reports the amount even when the name is also empty.
                        if (value <= 0) Toast.makeText(mContext, "Silakan isi nilai", Toast.LENGTH_LONG).show();
                        else if (TextUtils.isEmpty(mCashboxName)) Toast.makeText(mContext, "Silahkan pilih Cashbox", Toast.LENGTH_LONG).show();
                        else if (TextUtils.isEmpty(realname)) Toast.makeText(mContext, "Silahkan isi nama", Toast.LENGTH_LONG).show();
                        else if (TextUtils.isEmpty(detail)) Toast.makeText(mContext, "Silahkan isi keterangan", Toast.LENGTH_LONG).show();
                        else if (!onProcess) {
                            // Set before the request, so a quick second tap fails the !onProcess
                            // check instead of posting again.
                            onProcess = true;
                            // kept until a save succeeds, so a retried request is not stored twice
                            final String token = appPreferences.getString("receivable_token", TimeFunc.generateId("RCV"));
                            // Persisting the generated default before posting is what lets a later
                            // attempt find the same token.
                            appPreferences.saveString("receivable_token", token);
                            final AsyncHttpClient myClient = new AsyncHttpClient();
                            myClient.setCookieStore(new PersistentCookieStore(mContext));
                            RequestParams params = new RequestParams();
                            // The date is sent as TimeFunc.getDate text, the same form shown in
                            // the label, and the amount as the parsed double.
                            params.put("debt_date", TimeFunc.getDate(mTimestamp));
                            params.put("debt_value", value);
                            params.put("debt_cashbox_name", mCashboxName);
                            params.put("debt_detail", detail);
                            params.put("debt_contact_realname", realname);
                            params.put("debt_limit_day", StringFunc.toInt(edtDebtLimitDay.getText().toString().trim()));
                            params.put("debt_token", token);
                            myClient.post(appPreferences.getString("protocolHost", "https://") + "owner-portal.example/owner_api_v2/pending/receivable_save/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // When the loading view reports a dismiss, the request is
                                    // cancelled and onProcess cleared, so saving can be tried
                                    // again.
                                    loading.show(new Loading.OnLoading() {
                                        @Override
                                        public void onDismiss() {
                                            onProcess = false;
                                            myClient.cancelAllRequests(true);
                                        }
                                    });
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    // onProcess is cleared before parsing, so any reply, even an
                                    // unreadable one, allows another attempt.
                                    onProcess = false;
                                    loading.hide();
                                    try {
                                        JSONObject jsonObject = new JSONObject(new String(responseBody));
                                        Toast.makeText(mContext, jsonObject.optString("message"), Toast.LENGTH_LONG).show();
                                        // A missing status key or a non-JSON body throws
                                        // JSONException and shows the invalid-response toast.
                                        if (jsonObject.getString("status").equals("OK")) {
                                            // The callback runs before the token is rotated and
                                            // the dialog dismissed; on any non-OK status the old
                                            // token stays for the retry.
                                            onSave.onFinish();
                                            // A fresh token is stored only after OK, so the next
                                            // receivable gets its own value.
                                            appPreferences.saveString("receivable_token", TimeFunc.generateId("RCV"));
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {
                                        Toast.makeText(mContext, "Respon server tidak valid", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    // No toast on failure; the button becomes usable again and the
                                    // same token is reused on the next press.
                                    onProcess = false;
                                    loading.hide();
                                }
                            });
                        }
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // BATAL only closes the dialog; the stored token is kept for the next
                        // open.
                        dialog.dismiss();
                    }
                });
                // Focus lands on the amount with its text selected, so typing replaces it.
                edtDebtValue.setSelectAllOnFocus(true);
                edtDebtValue.requestFocus();
            }
        };
        builder.title("Piutang")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_debt_form);
        builder.build(mContext).show();
    }
}
