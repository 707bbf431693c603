/*
 * Builds a payment dialog for a transaction, preloads the payment field with its total and the
 * cashbox button with the login's default cashbox, and posts the chosen cashbox and the typed
 * amount to the module's transaction_save endpoint when BAYAR is pressed. The cashbox name is kept
 * in a field, so a cashbox picked in one dialog is still selected the next time open() is called
 * on the same instance. onProcess stops a second tap from sending a second request until a reply
 * or a failure arrives. On an OK reply the dialog closes and the caller receives the returned
 * transaction and its cart lines.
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
 * Dialog that closes a purchase ("buy": the cash paid leaves the cashbox, less than the total stays owed to the
 * supplier) or a purchase return ("rbuy": the refund comes into it) through module/transaction_save, with the outlet's
 * default cashbox unless another is picked. The closed transaction goes to OnUpdate; a refusal is toasted.
 */
public class BuyPaymentForm {
    Context mContext;
    /**
     * Path segment put in front of transaction_save, so the request goes to
     * <module>/transaction_save/.
     */
    String mModule;
    /**
     * Starts as the default cashbox from the saved login detail and is overwritten by each pick;
     * while it is empty, payment is blocked.
     */
    String mCashboxName;
    /**
     * True while a save request is in flight; onSuccess and onFailure both reset it, so a reply of
     * either kind unlocks the button.
     */
    boolean onProcess = false;

    public interface OnUpdate {
        /**
         * Receives the transaction from the reply and its cart_list, parsed as one Cart per array
         * entry in reply order.
         */
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    public BuyPaymentForm(Context context, String module) {
        mContext = context;
        mModule = module;
        // Read once per form instance, not per open(), so a later pick replaces it for the life of
        // this object.
        mCashboxName = new LoginDetail(new AppPreferences(mContext).getString("login_detail", "")).getCashboxDefault();
    }

    public void open(final Transaction transaction, final OnUpdate onUpdate) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((TextView) dialog.findViewById(R.id.txtTransactionTotal)).setText(StringFunc.toRupiah(transaction.getTotal()));
                final EditText edtPaymentPay = (EditText) dialog.findViewById(R.id.edtPaymentPay);
                edtPaymentPay.addTextChangedListener(new NumberUSDTextWatcher(edtPaymentPay));
                // The amount defaults to the full total, so pressing BAYAR without editing sends
                // the total as the payment; the text set here passes through the watcher added
                // just above.
                edtPaymentPay.setText(StringFunc.toDollar(transaction.getTotal()));
                final Button buttonCashbox = (Button) dialog.findViewById(R.id.buttonCashbox);
                // With no default cashbox the button keeps its layout text until one is picked.
                if (!TextUtils.isEmpty(mCashboxName)) buttonCashbox.setText(mCashboxName);
                buttonCashbox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling the picker leaves the current cashbox as it was.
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
                        // Checked before onProcess is set, so a missing cashbox only shows a toast
                        // and does not lock the button.
                        if (TextUtils.isEmpty(mCashboxName)) {
                            Toast.makeText(mContext, "Silahkan pilih Cashbox", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (onProcess) return;
                        onProcess = true;
                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        params.put("cashbox_name", mCashboxName);
                        // Sent as it stands in the field, only trimmed, so the server gets
                        // whatever text the watcher left there.
                        params.put("payment_pay", edtPaymentPay.getText().toString().trim());
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/" + mModule + "/transaction_save/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                onProcess = false;
                                loadingView.hide();
                                try {
                                    JSONObject obj = new JSONObject(new String(responseBody));
                                    // The message is shown before the status test, so the server's
                                    // refusal text is shown as well.
                                    Toast.makeText(mContext, obj.getString("message"), Toast.LENGTH_LONG).show();
                                    // On any status other than OK the dialog stays open for
                                    // another try.
                                    if (!obj.getString("status").equals("OK")) return;
                                    JSONArray cartArray = obj.getJSONArray("cart_list");
                                    LinkedList<Cart> cartList = new LinkedList<>();
                                    for (int i = 0; i < cartArray.length(); i++) cartList.add(new Cart(cartArray.getString(i)));
                                    // Dismissed before the callback, so the callback runs after
                                    // the dialog is already gone.
                                    dialog.dismiss();
                                    onUpdate.onResponse(new Transaction(obj.getString("transaction")), cartList);
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                onProcess = false;
                                loadingView.hide();
                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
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
            }
        };
        builder.title("Bayar " + transaction.getNumber()).positiveAction("BAYAR").neutralAction("BATAL").contentView(R.layout.sika_frm_buy_payment_form);
        builder.build(mContext).show();
    }
}
