/*
 * Shows a dialog prefilled with the owner's current real name from the stored login detail and
 * posts an edited name to the server's realname-update endpoint. open() builds the dialog, and its
 * onBuildDone wires the buttons. A positive click checks the trimmed text, checks the onProcess
 * flag and sends one POST using the persistent cookie store. The response handler resets the flag
 * and the Loading overlay and shows the server's message; on status OK it sends an OTL/CHECK
 * AppMessage and closes the dialog. The flag and the overlay are instance fields shared by every
 * dialog opened from the same object.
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
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangeRealnameForm{

    /**
     * True from the moment a request is posted until onSuccess, onFailure or a dismissal of the
     * Loading overlay clears it.
     */
    boolean onProcess = false;
    Context mContext;

    Loading loading;

    AppPreferences appPreferences;

    LoginDetail loginDetail;

    /**
     * loginDetail is read only once, here, so the prefilled name reflects login_detail as it was
     * when this object was created, not when open() is called.
     */
    public ChangeRealnameForm(Context mContext){
        this.mContext = mContext;
        loading = new Loading(this.mContext);

        appPreferences = new AppPreferences(this.mContext);
        String loginDetailString = appPreferences.getString("login_detail", "");
        loginDetail = new LoginDetail(loginDetailString);
    }

    public void open(){
        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final com.gentatekno.mymaterial.widget.EditText edtRealname = (com.gentatekno.mymaterial.widget.EditText) dialog.findViewById(R.id.edtRealname);
                // The field is prefilled so the user edits the current name instead of retyping
                // it.
                edtRealname.setText(loginDetail.getOwnerRealname());

                final Dialog dialogChain = dialog;

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String realname = edtRealname.getText().toString().trim();

                        // The trimmed input must be non-empty. For example, "  " becomes "" and
                        // falls to the else branch, which shows the fill-in toast and sends no
                        // request.
                        if(!TextUtils.isEmpty(realname)) {

                            // Returns without feedback while an earlier submission is still
                            // pending.
                            if (onProcess) {
                                return;
                            }
                            onProcess = true;

                            // A new client is made for each click; cookies from the persistent
                            // store go with the POST.
                            final AsyncHttpClient myClient = new AsyncHttpClient();
                            myClient.setCookieStore(new PersistentCookieStore(mContext));

                            RequestParams myRequestParams = new RequestParams();
                            // The trimmed name is the only request parameter.
                            myRequestParams.put("realname", realname);

                            String protocolHost = new AppPreferences(mContext).getString("protocolHost", "https://");
                            String URL = protocolHost + "peldetor.id/owner_api_v2/account/account_app_realname_update/";
                            myClient.post(URL, myRequestParams, new AsyncHttpResponseHandler() {

                                @Override
                                public void onStart() {

                                    // Dismissing the overlay early clears onProcess and cancels
                                    // this client's requests, so the form can be used again.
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

                                    // These are reset before parsing, so the early return below
                                    // still leaves the form ready to submit.
                                    onProcess = false;
                                    loading.hide();

                                    String result = new String(responseBody);

                                    JSONObject json = null;
                                    // A body that is not JSON returns silently: no toast is shown
                                    // and the dialog stays open.
                                    try {
                                        json = new JSONObject(result);
                                    }catch (JSONException e) {
                                        return;
                                    }

                                    // The server's message is shown whenever it is present, on
                                    // success and failure alike.
                                    try {
                                        String message = json.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException e) {
                                    }

                                    // Only status "OK" sends the AppMessage and closes the dialog;
                                    // a missing or different status leaves the dialog open and
                                    // shows no extra toast.
                                    try {
                                        String status = json.getString("status");
                                        if (status.equals("OK")) {
                                            AppMessage appMessage = new AppMessage();
                                            appMessage.setType("OTL");
                                            appMessage.setName("CHECK");
                                            AppMessageSender appMessageSender = new AppMessageSender(mContext);
                                            appMessageSender.send(appMessage);
                                            dialogChain.dismiss();
                                        }
                                    } catch (JSONException e) {
                                    }
                                }

                                // Network errors and non-2xx responses show the fixed toast, and
                                // the entered name stays in the field.
                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                    onProcess = false;
                                    loading.hide();
                                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }

                                @Override
                                public void onRetry(int retryNo) {

                                }
                            });

                        } else {
                            Toast.makeText(mContext, "Silahkan isi form dengan lengkap", Toast.LENGTH_LONG).show();
                        }

                    }
                });

                // Closes the dialog without sending anything.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialogChain.dismiss();
                    }
                });
            }
        };

        // The layout set here must contain edtRealname, which onBuildDone looks up after build().
        builder.positiveAction("UBAH").neutralAction("TUTUP").contentView(R.layout.sika_frm_change_realname_form);

        builder.build(mContext).show();
    }

}
