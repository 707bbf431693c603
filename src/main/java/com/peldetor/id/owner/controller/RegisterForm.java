/*
 * Shows a registration dialog that collects email, password and real name, checks them on the
 * device, and posts them to the account registration endpoint. open builds the dialog. Its DAFTAR
 * listener validates the fields, encrypts email and password with Dfin and sends the request,
 * while TUTUP calls onClose and dismisses. The shared onProcess flag blocks a second request until
 * the success or failure callback clears it. On a successful reply the caller's
 * OnRegister.onSuccess receives the login_detail string. A failed connection flips the stored
 * swHttpsEnable preference and asks the user to tap again.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.WindowManager;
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

public class RegisterForm {

    Context mContext;
    /**
     * Set just before a request is sent and cleared by either HTTP callback. The DAFTAR listener
     * returns early while it is true, so repeated taps send only one request.
     */
    boolean onProcess = false;

    AppPreferences appPreferences;
    Loading loading;

    /**
     * The preferences helper and loading indicator are created once per form instance, so every
     * dialog opened from this instance shares them.
     */
    public RegisterForm(Context ctx) {
        mContext = ctx;

        appPreferences = new AppPreferences(mContext);
        loading = new Loading(mContext);
    }

    /**
     * Builds and shows the dialog. onRegister must not be null, because both the success path and
     * TUTUP call it.
     */
    public void open(final OnRegister onRegister) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // The dialog takes the full width, and its height follows the form content.
                dialog.layoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

                final EditText edtEmail = (EditText) dialog.findViewById(R.id.edtEmail);
                final EditText edtPassword = (EditText) dialog.findViewById(R.id.edtPassword);
                final EditText edtRealname = (EditText) dialog.findViewById(R.id.edtRealname);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final String email = edtEmail.getText().toString().trim();
                        final String password = edtPassword.getText().toString().trim();
                        String realname = edtRealname.getText().toString().trim();
                        if (!isValidEmail(email)) {
                            // bukan email
                            Toast.makeText(mContext, "Alamat email tidak valid", Toast.LENGTH_LONG).show();
                        } else if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password) && !TextUtils.isEmpty(realname)) {
                            // These start as the plain trimmed text, so each variable still holds
                            // a value if encrypt throws.
                            String email_encrypted = email;
                            String password_encrypted = password;
                            Dfin dfin = new Dfin();
                            try {
                                email_encrypted = !TextUtils.isEmpty(email) ? dfin.encrypt(email) : email;
                                password_encrypted = !TextUtils.isEmpty(password) ? dfin.encrypt(password) : password;
                            } catch (Exception e) {}

                            // The guard comes after validation and encryption, so a tap with
                            // invalid input never sets the flag.
                            if(onProcess) return;
                            onProcess = true;

                            AsyncHttpClient client = new AsyncHttpClient();
                            // The persistent cookie store sends cookies saved by earlier requests
                            // and keeps any new ones the server returns.
                            client.setCookieStore(new PersistentCookieStore(mContext));

                            RequestParams params = new RequestParams();
                            params.put("email", email_encrypted);
                            params.put("password", password_encrypted);
                            params.put("realname", realname);
                            // The prefix comes from the protocolHost preference, which the failure
                            // handler rewrites, so each retry reads the latest stored value.
                            client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "owner-backend.example/owner_api_v2/account/account_app_register/", params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // called before request is started
                                    loading.show();
                                }

                                @Override
                                public void onRetry(int retryNo) {
                                    // called when request is retried
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    // The guard is cleared and the indicator hidden before
                                    // parsing, so a malformed body still leaves the form ready for
                                    // another tap.
                                    onProcess = false;
                                    loading.hide();

                                    // The body is decoded with the platform default charset.
                                    String response = new String(responseBody);
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        try {
                                            String login_detail_str = jsonObject.getString("login_detail");
                                            // The server signals rejection with the literal text
                                            // false. Any other value is treated as a login and
                                            // passed to the caller unchanged.
                                            if (!login_detail_str.equals("false")) {
                                                // success
                                                appPreferences.saveString("login_email_temp", email);
                                                // Only the email is kept for later prefilling; the
                                                // temporary password slot is blanked.
                                                appPreferences.saveString("login_password_temp", "");

                                                // callback
                                                onRegister.onSuccess(login_detail_str);
                                                // The dialog is dismissed after the callback, so the
                                                // caller runs while the dialog is still showing.
                                                dialog.dismiss();
                                            }
                                        } catch (JSONException e) {}
                                        try {
                                            // The server message is shown whether or not
                                            // registration succeeded. A missing message key is
                                            // skipped silently.
                                            String message_str = jsonObject.getString("message");
                                            Toast.makeText(mContext, message_str, Toast.LENGTH_LONG).show();
                                        } catch (JSONException e) {}
                                        // getString throws when download_app is absent, which
                                        // jumps to the outer catch and ends the handler with
                                        // nothing opened. A present, non-empty value is opened as
                                        // a URI with ACTION_VIEW.
                                        String download_app_str = jsonObject.getString("download_app");
                                        if (!TextUtils.isEmpty(download_app_str)) {
                                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(download_app_str)));
                                        }
                                    } catch (JSONException e) {
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    onProcess = false;
                                    loading.hide();

                                    // Each failure flips swHttpsEnable, turning true into false
                                    // and false into true. protocolHost is written in both
                                    // branches before the next attempt reads it.
                                    if (appPreferences.getBoolean("swHttpsEnable", false)) {
                                        appPreferences.saveBoolean("swHttpsEnable", false);
                                        appPreferences.saveString("protocolHost", "https://");

                                    } else {
                                        appPreferences.saveBoolean("swHttpsEnable", true);
                                        appPreferences.saveString("protocolHost", "https://");
                                    }
                                    // The dialog stays open with the same input, so tapping DAFTAR
                                    // again resends it.
                                    Toast.makeText(mContext, "Silahkan klik DAFTAR lagi", Toast.LENGTH_LONG).show();
                                }
                            });
                        } else {
                            Toast.makeText(mContext, "Silahkan isi form dengan lengkap", Toast.LENGTH_LONG).show();
                        }
                    }
                });
                // TUTUP tells the caller before dismissing.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRegister.onClose();
                        dialog.dismiss();
                    }
                });
            }
        };
        builder.title("Pendaftaran")
                .positiveAction("DAFTAR")
                .neutralAction("TUTUP")
                .contentView(R.layout.sika_frm_register_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Returns false for null or empty input through TextUtils.isEmpty. Otherwise the whole
     * sequence must match Android's EMAIL_ADDRESS pattern. It is static, so no form instance is
     * needed to call it.
     */
    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

    /**
     * onSuccess receives the raw login_detail string. onClose is fired only from the TUTUP button.
     */
    public interface OnRegister {
        public void onSuccess(String detail);
        public void onClose();
    }
}
