/*
 * Shows a password-reset dialog that takes an email address, checks its format, passes it through
 * Dfin.encrypt and posts it to the account_app_password_lost endpoint. The onProcess flag is
 * shared by every dialog opened from one instance; it blocks a second request while one is in
 * flight and is cleared by either response callback. The server's message is shown as a toast.
 * Only a status of exactly "OK" closes the dialog, and any other result leaves it open for another
 * try.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;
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

public class LostPasswordForm {
    Context mContext;
    Loading loading;
    /**
     * True from just before a request is posted until its success or failure callback runs.
     */
    boolean onProcess = false;
    public LostPasswordForm(Context context){
        this.mContext = context;
        this.loading = new Loading(this.mContext);
    }

    public void open(){
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtEmail         = (EditText) dialog.findViewById(R.id.edtEmail);


                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String email = edtEmail.getText().toString().trim();

                        if(isValidEmail(email)) {

                            Dfin dfin = new Dfin();
                            String tmp ;
                            try {
                                // If encrypt throws, the empty catch below leaves email as the
                                // trimmed plain text, because it is replaced only after encrypt
                                // returns.
                                if(!TextUtils.isEmpty(email)){
                                    tmp = dfin.encrypt(email);
                                    email = tmp;
                                }

                            } catch (Exception e) {}

                            // Checked after validation and encryption, so a repeated tap still
                            // redoes those steps before it is dropped here.
                            if(onProcess){
                                return;
                            }

                            onProcess = true;

                            AsyncHttpClient client = new AsyncHttpClient();

                            // The cookie store persists across requests and app restarts, so any
                            // session cookie saved earlier is sent with this post.
                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);

                            // persistent cookie
                            client.setCookieStore(myCookieStore);
                            RequestParams params = new RequestParams();

                            params.put("email", email);

                            AppPreferences appPreferences = new AppPreferences(mContext);
                            String strUrl  = appPreferences.getString("protocolHost", "https://") + "store.example/owner_api_v2/account/account_app_password_lost/";

                            client.post(strUrl, params, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    // called before request is started
                                    loading.show();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    // Cleared before parsing, so an unparseable body still lets
                                    // the user send again.
                                    onProcess = false;
                                    loading.hide();

                                    // Decoded with the platform default charset.
                                    String s = new String(response);

                                    JSONObject obj ;
                                    try {
                                        obj = new JSONObject(s);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // On invalid JSON nothing is shown and the dialog stays
                                        // open.
                                        return;
                                    }

                                    // message and status are read separately. A missing message
                                    // only skips the toast, and the dialog closes only when status
                                    // is exactly "OK".
                                    try {
                                        String message = obj.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {

                                    }

                                    try {
                                        if(obj.getString("status").equals("OK")){
                                            dialog.dismiss();
                                        }
                                    } catch (JSONException e) {

                                    }
                                }

                                @Override
                                public void onRetry(int retryNo) {
                                    // called when request is retried
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                    // called when the request fails or the server returns an error status
                                    onProcess = false;
                                    // Runs for network errors and for non-2xx statuses alike; both
                                    // only show a generic connection-failed toast, and the
                                    // response body is not read.
                                    loading.hide();

                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();


                                }
                            });

                        }else{
                            // Empty or malformed input keeps the dialog open, shows a toast and
                            // sends nothing.
                            Toast.makeText(mContext, "Alamat email tidak valid", Toast.LENGTH_LONG).show();
                        }
    	            }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        };

        // RESET triggers the positive listener above, and TUTUP triggers the neutral one, which
        // only closes the dialog.
        builder.title("Lupa Password")
                .positiveAction("RESET")
                .neutralAction("TUTUP")
                .contentView(R.layout.sika_frm_lost_password_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();

    }


    public static final boolean isValidEmail(CharSequence target) {
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
        }
    }

}
