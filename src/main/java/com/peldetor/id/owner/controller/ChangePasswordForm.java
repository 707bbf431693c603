/*
 * Shows a dialog where the owner enters an old and a new password, then sends both to the server's
 * password-update endpoint. The constructor prepares a Loading overlay and reads the stored
 * login_detail preference. open() builds the dialog, and its onBuildDone wires the buttons. A
 * positive click checks the inputs and posts both values with the persistent cookie store. The
 * response handler clears the onProcess flag and shows the server's message; on status OK it sends
 * an AppMessage and closes the dialog. Every dialog opened through the same object shares the
 * onProcess flag and the Loading overlay.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.LoginDetail;
import com.gentatekno.mybroadcast.AppMessage;
import com.gentatekno.mybroadcast.AppMessageSender;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.Dfin;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordForm{

    /**
     * Set just before a request is posted, and cleared in onSuccess, in onFailure and when the
     * Loading overlay is dismissed; while it is true, further positive clicks return early.
     */
    boolean onProcess = false;
    Context mContext;

    /**
     * One overlay per form instance, shown in onStart and hidden in both result callbacks.
     */
    Loading loading;

    AppPreferences appPreferences;

    LoginDetail loginDetail;

    /**
     * login_detail is read and parsed only once, here, so later changes to that preference are not
     * seen by this instance.
     */
    public ChangePasswordForm(Context mContext){
        this.mContext = mContext;
        loading = new Loading(this.mContext);

        appPreferences = new AppPreferences(this.mContext);
        String loginDetailString = appPreferences.getString("login_detail", "");
        loginDetail = new LoginDetail(loginDetailString);
    }

    /**
     * Each call builds a new dialog, but every such dialog uses this instance's onProcess flag and
     * Loading overlay.
     */
    public void open(){
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Views are looked up after the build, so they come from the
                // sika_frm_change_password_form layout that the builder sets below.
                final com.gentatekno.mymaterial.widget.EditText edtPasswordNew = (com.gentatekno.mymaterial.widget.EditText) dialog.findViewById(R.id.edtPasswordNew);
                final com.gentatekno.mymaterial.widget.EditText edtPasswordOld = (com.gentatekno.mymaterial.widget.EditText) dialog.findViewById(R.id.edtPasswordOld);

                // Final alias so the nested HTTP callbacks can close this same dialog.
                final Dialog dialogChain = dialog;

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String password_new = edtPasswordNew.getText().toString().trim();
                        String password_old = edtPasswordOld.getText().toString().trim();

                        // Both fields must be non-empty after trimming; if either is empty, the
                        // click does nothing and shows no message. For example, old "abc" with new
                        // "   " is ignored.
                        if(!TextUtils.isEmpty(password_new) && !TextUtils.isEmpty(password_old)){

                            // Both passwords pass through Dfin.encrypt before they go into the
                            // request.
                            Dfin dfin = new Dfin();
                            try {
                                if (!TextUtils.isEmpty(password_new)) {
                                    password_new = dfin.encrypt(password_new);
                                }

                                if (!TextUtils.isEmpty(password_old)) {
                                    password_old = dfin.encrypt(password_old);
                                }
                            } catch (Exception e) {
                            }

                            // The guard comes after encryption, so a repeated click while a
                            // request is pending still runs encrypt but posts nothing.
                            if (onProcess) {
                                return;
                            }
                            onProcess = true;

                            // A fresh client is made for each submission; the persistent cookie
                            // store sends the stored cookies with the POST.
                            final AsyncHttpClient myClient = new AsyncHttpClient();
                            myClient.setCookieStore(new PersistentCookieStore(mContext));

                            RequestParams myRequestParams = new RequestParams();
                            myRequestParams.put("password_old", password_old);
                            myRequestParams.put("password_new", password_new);

                            String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");
                            String URL = protocolHost + "peldetor.id/owner_api_v2/account/account_app_password_update/";
                            myClient.post(URL, myRequestParams, new AsyncHttpResponseHandler() {

                                @Override
                                public void onStart(){

                                    // Dismissing the overlay before a response arrives clears
                                    // onProcess and cancels every request on this client, so the
                                    // user can submit again.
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

                                    // The flag and overlay are reset first, so every path below,
                                    // including the early return, leaves the form ready for
                                    // another try.
                                    onProcess = false;
                                    loading.hide();

                                    String result = new String(responseBody);
                                    JSONObject json = null;
                                    try {
                                        // A body that is not JSON ends here with a toast, and the
                                        // dialog stays open.
                                        json = new JSONObject(result);
                                    }catch (JSONException e) {
                                        e.printStackTrace();
                                        Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                        return;
                                    }

                                    // A message field is shown as it is; if it is missing, it is
                                    // skipped silently and processing goes on to the status check.
                                    try {
                                        String message = json.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e){
                                    }

                                    // Only an exact status "OK" sends an AppMessage of type OTL
                                    // and name CHECK through AppMessageSender and closes the
                                    // dialog. Any other status leaves the dialog open for a retry,
                                    // and a missing status shows the fixed toast.
                                    try {
                                        String status = json.getString("status");
                                        if(status.equals("OK")){
                                            AppMessage appMessage = new AppMessage();
                                            appMessage.setType("OTL");
                                            appMessage.setName("CHECK");
                                            AppMessageSender appMessageSender = new AppMessageSender(mContext);
                                            appMessageSender.send(appMessage);
                                            dialogChain.dismiss();
                                        }
                                    }catch (JSONException e){
                                        Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                    }
                                }

                                // Network errors and non-2xx responses land here; the dialog stays
                                // open with its input intact.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    onProcess = false;
                                    loading.hide();
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }

                                // Retries are left to the client's defaults and nothing is shown
                                // for them.
                                @Override
                                public void onRetry(int retryNo) {

                                }
                            });

                        }

                    }
                });

                // The neutral button closes the dialog without sending anything.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogChain.dismiss();
                    }
                });
            }
        };

        // Button labels and the content layout are set before build(), because onBuildDone looks
        // up its views in that layout.
        builder.positiveAction("UBAH").neutralAction("TUTUP").contentView(R.layout.sika_frm_change_password_form);

        builder.build(mContext).show();
    }

}
