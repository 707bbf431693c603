/*
 * Builds a material dialog that shows the transaction total, a formatted payment field prefilled
 * with that total and a cashbox button. BAYAR posts cashbox_name and payment_pay to the module's
 * transaction_save endpoint, using the persistent cookie store. On an OK status, it rebuilds the
 * Transaction and the Cart objects from the reply, dismisses the dialog and calls OnUpdate.
 * mModule, mTitle and mLayout are read only when open runs, so a subclass constructor that
 * reassigns them changes the endpoint, title and layout. mCashboxName is shared by the picker
 * callback and the submit handler, and onProcess is shared by the submit handler and both response
 * callbacks.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Cashbox;
import com.peldetor.id.owner.model.LoginDetail;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that pays a sales return back in cash out of a cashbox (the outlet's default one unless another is picked)
 * and closes it (rsell/transaction_save). The closed transaction and its cart list go to OnUpdate; a refusal is
 * toasted and leaves the dialog open.
 */
public class RsellPaymentByCashForm {
    /**
     * Used for the dialog, the toasts, the preferences, the loading view and the cookie store.
     */
    Context mContext;
    /** The module whose transaction_save closes it, the dialog's title and layout (SellPaymentByCashForm sets its own). */
    String mModule = "rsell", mTitle = "Bayar Retur Tunai";
    /**
     * Read in open, so SellPaymentByCashForm replaces it in its constructor before any open call.
     */
    int mLayout = R.layout.sika_frm_rsell_payment_by_cash_form;
    /**
     * open replaces this with its argument; only getTotal is read from it, to fill the total text
     * and prefill the payment field.
     */
    Transaction mTransaction = new Transaction();
    /**
     * Starts as the default cashbox from the stored "login_detail" preference; a pick overwrites
     * it and it stays on this instance across later open calls.
     */
    String mCashboxName;
    /** Set while the request is in flight, so a second tap sends nothing. */
    boolean onProcess = false;

    public interface OnUpdate {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    public RsellPaymentByCashForm(Context context) {
        mContext = context;
        // When the preference is absent, LoginDetail gets an empty string; an empty cashbox name
        // later blocks BAYAR with a toast.
        mCashboxName = new LoginDetail(new AppPreferences(mContext).getString("login_detail", "")).getCashboxDefault();
    }

    public void open(Transaction transaction, final OnUpdate onUpdate) {
        mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((TextView) dialog.findViewById(R.id.txtTransactionTotal)).setText(StringFunc.toRupiah(mTransaction.getTotal()));
                final EditText edtPaymentPay = (EditText) dialog.findViewById(R.id.edtPaymentPay);
                // The watcher is attached before setText, so the prefilled total also goes through
                // it.
                edtPaymentPay.addTextChangedListener(new NumberUSDTextWatcher(edtPaymentPay));
                edtPaymentPay.setText(StringFunc.toDollar(mTransaction.getTotal()));
                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // With no name, the button keeps the label from the layout.
                if (!TextUtils.isEmpty(mCashboxName)) buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A pick only updates the field and the button label; onCancel keeps the
                        // previous choice.
                        new CashboxPickModal(mContext).open(new CashboxPickModal.OnPick() {
                            @Override
                            public void onClick(Cashbox cashbox) {
                                mCashboxName = cashbox.getName();
                                buttonCashbox.setText(mCashboxName);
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
                        // This check runs before onProcess is set, so returning here never leaves
                        // the flag stuck at true.
                        if (TextUtils.isEmpty(mCashboxName)) {
                            Toast.makeText(mContext, "Silahkan pilih Cashbox", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // A tap made while a request is in flight is dropped here, before a second
                        // request is built.
                        if (onProcess) return;
                        onProcess = true;
                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        params.put("cashbox_name", mCashboxName);
                        // The field text is parsed to a double and formatted again, so the server
                        // gets the amount in one format whatever was typed.
                        params.put("payment_pay", StringFunc.toDollar(StringFunc.dollarToDouble(edtPaymentPay.getText().toString().trim())));
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/" + mModule + "/transaction_save/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // The flag is cleared before parsing, so a refused or malformed
                                // reply still lets the user tap again.
                                onProcess = false;
                                loadingView.hide();
                                try {
                                    JSONObject obj = new JSONObject(new String(responseBody));
                                    // The message is toasted for OK and refused replies alike; a
                                    // missing key throws and ends in the generic invalid-data
                                    // toast.
                                    Toast.makeText(mContext, obj.getString("message"), Toast.LENGTH_LONG).show();
                                    // A refusal keeps the dialog open with its values, ready to be
                                    // corrected and sent again.
                                    if (!obj.getString("status").equals("OK")) return;
                                    // "transaction" and each "cart_list" element are read as JSON
                                    // strings and handed to the model constructors.
                                    Transaction transaction = new Transaction(obj.getString("transaction"));
                                    JSONArray cartArray = obj.getJSONArray("cart_list");
                                    LinkedList<Cart> cartList = new LinkedList<>();
                                    for (int i = 0; i < cartArray.length(); i++) cartList.add(new Cart(cartArray.getString(i)));
                                    // The dialog is dismissed only after every part has parsed, so
                                    // a parse error leaves it open.
                                    dialog.dismiss();
                                    onUpdate.onResponse(transaction, cartList);
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, "Data dari server tidak valid, silahkan periksa kembali transaksi", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // On a connection failure the dialog stays open, and BAYAR sends
                                // the request again.
                                onProcess = false;
                                loadingView.hide();
                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                });
                // BATAL only dismisses the dialog; it sends no request.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        // Title and layout come from the fields, so a subclass's values apply.
        builder.title(mTitle).positiveAction("BAYAR").neutralAction("BATAL").contentView(mLayout);
        builder.build(mContext).show();
    }
}
