/*
 * Shows a dialog that asks for an e-mail address and posts it to the account password-reset
 * endpoint. The RESET button checks the input, passes the address through Dfin.encrypt and sends
 * it. The onProcess flag, shared by the click handler and the response callbacks, blocks a second
 * request while one is running. A loading overlay covers the request, and dismissing the overlay
 * cancels the request and clears the flag. The server's message is shown as a toast, and the
 * dialog closes only when the returned status is "OK".
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.Dfin;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PasswordLostForm {
    /**
     * True from the moment a request is started until success, failure or dismissal of the loading
     * overlay resets it.
     */
    boolean onProcess = false;
    Context mContext;
    Loading loading;

    public PasswordLostForm(Context context){
        mContext = context;

        loading = new Loading(mContext);
    }

    public void open(){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtEmail = (EditText) dialog.findViewById(R.id.edtEmail);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String email = edtEmail.getText().toString().trim();

                        // An empty or all-space address does nothing and gives no feedback.
                        if(!TextUtils.isEmpty(email)) {
                            new Dfin();
                            try {
                                if(!TextUtils.isEmpty(email)){
                                    // If encrypt throws, the exception is swallowed and the
                                    // trimmed address as typed is sent instead.
                                    email = Dfin.encrypt(email);
                                }
                            } catch (Exception e) {}

                            // Taps while a request is pending are ignored; the flag is set before
                            // the request starts, so two quick taps send one request.
                            if(onProcess){
                                return;
                            }

                            onProcess = true;

                            final AsyncHttpClient client = new AsyncHttpClient();

                            client.setCookieStore(new PersistentCookieStore(mContext));

                            RequestParams params = new RequestParams();
                            params.put("email", email);

                            client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner-api.example/owner_api_v2/account/account_app_password_lost/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // Dismissing the overlay by hand abandons the request:
                                    // cancelAllRequests(true) interrupts it and the flag is
                                    // cleared so RESET works again.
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

                                        // The message is optional; a missing key skips the toast
                                        // but the status is still checked.
                                        try {
                                            String message = rootJsonObject.getString("message");

                                            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                        }catch (JSONException e){}

                                        // A missing status, like unparseable JSON, leaves the
                                        // dialog open with no further feedback.
                                        String status = rootJsonObject.getString("status");
                                        if (status.equals("OK")) {
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                                    // Cleared here as well, so the user can press RESET again
                                    // after a failed attempt.
                                    onProcess = false;

                                    loading.hide();

                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onRetry(int retryNo) {
                                }
                            });
                        }
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Closes the dialog only; it does not touch onProcess or the client.
                        dialog.dismiss();
                    }
                });
            }
        };

        // The title and button labels are set here, while the content layout supplies the email
        // field looked up in onBuildDone.
        builder.title("Lupa Password")
                .positiveAction("RESET")
                .neutralAction("TUTUP")
                .contentView(R.layout.sika_frm_password_lost_form);

        builder.build(mContext).show();
    }
}
