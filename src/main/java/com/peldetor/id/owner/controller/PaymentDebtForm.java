/*
 * Shows a dialog for recording a payment against a Debt, posting it to the debt-payment endpoint.
 * It shows the debt's value and pending amount and lets the user choose a payment date and a
 * cashbox. open() copies the debt and the login's default cashbox name into fields that the date
 * picker, cashbox picker and save handler read and write while the dialog is open. Saving checks
 * the amount and the cashbox, then sends the date, value, cashbox name, debt uxid and a stored
 * payment token; the onProcess flag blocks a second save while one runs. On an "OK" status the
 * caller's OnPay.onFinish runs, a new token is stored and the dialog closes.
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

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PaymentDebtForm {
    /**
     * Set when the form object is created, not on each open(), so reopening the same instance
     * keeps the last picked date.
     */
    int mTimestamp = TimeFunc.getTimestamp();
    /**
     * Replaced by open(); this default only avoids a null before that.
     */
    Debt mDebt = new Debt();
    String mCashboxUxid = "";
    /**
     * Set to the login's default cashbox in open() and changed when the user picks one; an empty
     * name blocks saving.
     */
    String mCashboxName = "";
    /**
     * True from the start of a save until success, failure or dismissal of the loading overlay
     * resets it.
     */
    boolean onProcess = false;

    /**
     * Called once for each successful save, before the token is renewed and the dialog closes.
     */
    public interface OnPay{
        void onFinish();
    }

    Context mContext;
    LoginDetail loginDetail;
    AppPreferences appPreferences;
    Loading loading;

    public PaymentDebtForm(Context context){
        mContext = context;

        appPreferences = new AppPreferences(mContext);
        loading = new Loading(mContext);

        // Read once in the constructor, so a login detail saved later is not seen by this
        // instance.
        String loginDetailStr = appPreferences.getString("login_detail", "");
        loginDetail = new LoginDetail(loginDetailStr);

    }

    public void open(Debt debt, final OnPay onPay){
        // Reset on every open(), which discards a cashbox picked during an earlier open of the
        // same instance.
        mCashboxName = loginDetail.getCashboxDefault();
        mDebt = debt;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final TextView txtDebtDate = (TextView) dialog.findViewById(R.id.txtDebtDate);
                txtDebtDate.setText(TimeFunc.getDate(mTimestamp));

                ImageButton buttonCalendar = (ImageButton) dialog.findViewById(R.id.buttonCalendar);
                buttonCalendar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The picker opens on the date currently held in mTimestamp.
                        int day = TimeFunc.getDayInt(mTimestamp);
                        int month = TimeFunc.getMonthIdx(mTimestamp);
                        int year = TimeFunc.getYearInt(mTimestamp);

                        MyDatePicker datePicker = new MyDatePicker(mContext);
                        datePicker.open(day, month, year, new MyDatePicker.OnDateListener() {
                            @Override
                            public void onTimestamp(int timestamp) {
                                // Only the timestamp callback is used, so the header text and the
                                // request date both come from mTimestamp.
                                mTimestamp = timestamp;
                                txtDebtDate.setText(TimeFunc.getDate(timestamp));
                            }

                            @Override
                            public void onDate(int i, int i1, int i2) {

                            }
                        });
                    }
                });

                TextView txtDebtValue = (TextView) dialog.findViewById(R.id.txtDebtValue);
                txtDebtValue.setText(StringFunc.toDollar(mDebt.getValue()));

                TextView txtDebtPaymentPending = (TextView) dialog.findViewById(R.id.txtDebtPaymentPending);
                txtDebtPaymentPending.setText(StringFunc.toDollar(mDebt.getPaymentPending()));

                final EditText edtPaymentValue = (EditText) dialog.findViewById(R.id.edtPaymentValue);
                // The watcher is added before setText, so the prefilled amount is formatted by it
                // as well.
                edtPaymentValue.addTextChangedListener(new NumberUSDTextWatcher(edtPaymentValue));
                // Prefills the full pending amount, the largest amount the check below accepts.
                edtPaymentValue.setText(StringFunc.toDollar(mDebt.getPaymentPending()));

                ImageButton buttonClear = (ImageButton) dialog.findViewById(R.id.buttonClear);
                buttonClear.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        edtPaymentValue.setText("");
                        edtPaymentValue.requestFocus();
                    }
                });

                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                if(!TextUtils.isEmpty(mCashboxName)){
                    buttonCashbox.setText(mCashboxName);
                }
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CashboxPickModal cashboxPickModal = new CashboxPickModal(mContext);
                        cashboxPickModal.open(new CashboxPickModal.OnPick() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onClick(Cashbox cashbox) {
                                buttonCashbox.setText(cashbox.getName());

                                mCashboxUxid = cashbox.getUxid();
                                mCashboxName = cashbox.getName();
                            }
                        });
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String paymentValueStr = edtPaymentValue.getText().toString().trim();

                        double paymentValue = StringFunc.dollarToDouble(paymentValueStr);
                        // An amount above the pending one is rejected unless StringFunc.diCompare
                        // reports the two as matching. For example, with 100.00 pending, an entry
                        // of 150.00 is rejected and an entry of 100.00 passes because it is not
                        // greater. No lower bound is checked here.
                        if(paymentValue > mDebt.getPaymentPending() && !StringFunc.diCompare(paymentValue, mDebt.getPaymentPending())){
                            Toast.makeText(mContext, "Nilai pembayaran tidak boleh melebihi Kekurangan Pembayaran", Toast.LENGTH_LONG).show();

                            return;
                        }

                        // This check runs after the amount check, so an amount that is too large
                        // is reported first.
                        if(TextUtils.isEmpty(mCashboxName)){
                            Toast.makeText(mContext, "Silahkan pilih Cashbox", Toast.LENGTH_LONG).show();

                            return;
                        }

                        // Taps while a save is pending are ignored; the flag is set before the
                        // request, so two quick taps send one request.
                        if(onProcess){
                            return;
                        }

                        onProcess = true;

                        // The stored token is reused until a payment is saved successfully
                        final String paymentToken = appPreferences.getString("payment_token", TimeFunc.generateId("PAY"));
                        // Writing the token back keeps a freshly generated default, so a retry
                        // after a failure or a cancelled overlay sends the same token as the first
                        // attempt.
                        appPreferences.saveString("payment_token", paymentToken);

                        final AsyncHttpClient client = new AsyncHttpClient();

                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        // The date is sent in the same TimeFunc.getDate text shown in the header.
                        params.put("payment_date", TimeFunc.getDate(mTimestamp));
                        // Sent as the parsed double, not the formatted text from the field.
                        params.put("payment_value", paymentValue);
                        params.put("payment_cashbox_name", mCashboxName);
                        params.put("payment_parent_uxid", mDebt.getUxid());
                        params.put("payment_token", paymentToken);

                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner-api.example/owner_api_v2/pending/debt_payment_save/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // Dismissing the overlay by hand cancels the request and clears
                                // the flag, so SIMPAN can be pressed again.
                                loading.show(new Loading.OnLoading() {
                                    @Override
                                    public void onDismiss() {
                                        onProcess = false;
                                        client.cancelAllRequests(true);
                                    }
                                });
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                                onProcess = false;

                                loading.hide();

                                String haskellJSON = new String(bytes);

                                try {
                                    JSONObject rootJsonObject = new JSONObject(haskellJSON);

                                    try {
                                        String debtStr = rootJsonObject.getString("debt");
                                        new Debt(debtStr);
                                    }catch (JSONException e){}

                                    try {
                                        String message = rootJsonObject.getString("message");

                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    }catch (JSONException e){}

                                    // A missing status or unparseable JSON leaves the dialog open
                                    // and the token unchanged, so a resubmit reuses it.
                                    String status = rootJsonObject.getString("status");
                                    if (status.equals("OK")) {
                                        // The callback runs before the new token is stored and
                                        // before the dialog closes.
                                        onPay.onFinish();
                                        // A new token is stored only after a confirmed success, so
                                        // the next payment is not sent with this one's token.
                                        appPreferences.saveString("payment_token", TimeFunc.generateId("PAY"));

                                        dialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                                // Failure resets the flag and hides the overlay without a message;
                                // the stored token stays for the next attempt.
                                onProcess = false;

                                loading.hide();
                            }

                            @Override
                            public void onRetry(int retryNo) {}
                        });
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus lets typing replace the prefilled amount at once.
                edtPaymentValue.setSelectAllOnFocus(true);
                edtPaymentValue.requestFocus();
            }
        };

        builder.positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_payment_debt_form);

        builder.build(mContext).show();
    }
}
