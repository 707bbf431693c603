/*
 * Shows a top-up dialog for a payment channel and posts the chosen amount to the owner API. The
 * channel's name fills the first field, its code is sent as topup_method, and the amount field
 * starts at 100000. Pressing PROSES sends the request with a persistent cookie store and shows a
 * loading view while it runs. The reply's status decides whether the dialog closes and the
 * caller's onOk runs, and its message is shown as a toast either way. BATAL just closes the
 * dialog.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Channel;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class TopupForm {

    /**
     * Context used to build the dialog and, on each press of PROSES, to make the loading view,
     * cookie store, preferences and toasts.
     */
    Context mContext;
    public TopupForm(Context lContext){
        mContext = lContext;
    }

    /**
     * Callback that runs only after the server answers with status OK, right after the dialog is
     * dismissed.
     */
    public interface OnTopup{
        public void onOk();
    }

    public void open(final Channel channel, final OnTopup onTopup){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            // Views are looked up and listeners wired here on the built dialog, so every handler
            // below closes over this dialog instance and dismisses it directly.
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtPaymentName = (com.gentatekno.mymaterial.widget.EditText) dialog.findViewById(R.id.edtPaymentName);
                edtPaymentName.setText(channel.getName());

                final EditText edtTopupAmountValue =
                        (com.gentatekno.mymaterial.widget.EditText) dialog
                                .findViewById(R.id.edtTopupAmountValue);
                // The watcher is added before the default value is set, so the initial 100000
                // passes through it just like typed input.
                edtTopupAmountValue.addTextChangedListener(new NumberUSDTextWatcher(edtTopupAmountValue));
                edtTopupAmountValue.setText("100000");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The field text is sent as shown, only trimmed. Nothing is parsed or
                        // range-checked here, so an empty field posts an empty topup_amount.
                        final String payment_amount = edtTopupAmountValue.getText().toString().trim();

                        // A new loading view and HTTP client are made on every press. The
                        // persistent cookie store sends cookies that were saved earlier in this
                        // context.
                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();

                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        params.put("topup_method", channel.getCode());
                        params.put("topup_amount", payment_amount);

                        AppPreferences appPreferences = new AppPreferences(mContext);

                        String target = appPreferences.getString("protocolHost","https://")+"shop.example/owner_api_v2/topup/topup_add/";


                        client.post(target , params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                // called before request is started
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] isSuccess) {
                                loadingView.hide();
                                String stateinfo = new String(isSuccess);

                                try {
                                    JSONObject stateinfoObject = new JSONObject(stateinfo);

                                    String message;
                                    try{
                                        // Only an exact OK closes the dialog and fires the
                                        // callback. Any other status leaves the dialog open for
                                        // another try. A missing status is swallowed by the inner
                                        // catch, so the message is still shown.
                                        if(stateinfoObject.getString("status").equals("OK")){
                                            dialog.dismiss();
                                            onTopup.onOk();
                                        }
                                    }catch (JSONException e){
                                        // pass
                                    }

                                    // The toast shows on success and failure alike. If "message"
                                    // is missing, the outer catch shows a generic error toast
                                    // instead.
                                    message = stateinfoObject.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } catch (JSONException e) {
                                    // Reached when the body is not a JSON object or has no
                                    // message, and the dialog stays open unless status was OK. In
                                    // that case onOk has already run and the dialog is closed
                                    // before this generic toast appears.
                                    Toast.makeText(mContext, "Respon server tidak valid", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // On a network or HTTP error the loading view is hidden and an
                                // error toast is shown. The dialog stays open, so the user can
                                // press PROSES again.
                                loadingView.hide();
                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();

                            }
                        });
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                edtTopupAmountValue.setSelectAllOnFocus(true);
                edtTopupAmountValue.requestFocus();
            }
        };
        // The labels and content layout are set on the builder before build. That layout holds the
        // two fields looked up in onBuildDone.
        builder.title("Tup Up Saldo Akun")
                .positiveAction("PROSES")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_topup_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
