/*
 * Shows a dialog where the user edits four document header lines and sends them to the account
 * server. The constructor reads the cached "login_detail" preference once into loginDetail, and
 * open() fills the four fields from it. On SIMPAN the trimmed field text is copied back into
 * loginDetail and posted. Only a response whose status is "OK" writes loginDetail back to
 * preferences, broadcasts a CHECK message and closes the dialog. The onProcess flag keeps a second
 * tap from starting another request while one is pending.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.InputType;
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
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PengaturanDokumenForm {

    Context mContext;
    Loading loading;
    AppPreferences appPreferences;
    LoginDetail loginDetail;
    /**
     * True from the moment a save request starts until onSuccess or onFailure runs. A SIMPAN tap
     * while it is true returns early, so a form instance has at most one save in flight.
     */
    boolean onProcess = false;

    public PengaturanDokumenForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appPreferences = new AppPreferences(mContext);
        String login_detail = appPreferences.getString("login_detail", "");
        // The snapshot is taken once per instance, so a later open() on the same object shows the
        // values held in memory, not a fresh read of preferences.
        loginDetail = new LoginDetail(login_detail);
    }

    public void open() {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Makes the dialog full width while its height follows the content.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                String txtDocumentHeader1 = loginDetail.getDocumentHeader1();
                final EditText edtDocumentHeader1 = (EditText) dialog.findViewById(R.id.edtDocumentHeader1);
                // Sentence capitalisation is combined with plain text input, so the keyboard
                // starts each sentence in upper case.
                edtDocumentHeader1.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
                edtDocumentHeader1.setText(txtDocumentHeader1);


                String txtDocumentHeader2 = loginDetail.getDocumentHeader2();
                final EditText edtDocumentHeader2 = (EditText) dialog.findViewById(R.id.edtDocumentHeader2);
                edtDocumentHeader2.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
                edtDocumentHeader2.setText(txtDocumentHeader2);


                String txtDocumentHeader3 = loginDetail.getDocumentHeader3();
                final EditText edtDocumentHeader3 = (EditText) dialog.findViewById(R.id.edtDocumentHeader3);
                edtDocumentHeader3.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
                edtDocumentHeader3.setText(txtDocumentHeader3);

                String txtDocumentHeader4 = loginDetail.getDocumentHeader4();
                final EditText edtDocumentHeader4 = (EditText) dialog.findViewById(R.id.edtDocumentHeader4);
                edtDocumentHeader4.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES|InputType.TYPE_CLASS_TEXT);
                edtDocumentHeader4.setText(txtDocumentHeader4);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // These setters run before the onProcess check. A tap that is ignored
                        // still updates loginDetail in memory, but the stored preference changes
                        // only after an "OK" response.
                        loginDetail.setDocumentHeader1(edtDocumentHeader1.getText().toString().trim());
                        loginDetail.setDocumentHeader2(edtDocumentHeader2.getText().toString().trim());
                        loginDetail.setDocumentHeader3(edtDocumentHeader3.getText().toString().trim());
                        loginDetail.setDocumentHeader4(edtDocumentHeader4.getText().toString().trim());

                        if(onProcess) {
                            return;
                        }

                        onProcess = true;

                        AsyncHttpClient client = new AsyncHttpClient();
                        // The persistent cookie store sends the cookies kept on the device by
                        // earlier requests along with this post.
                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        params.put("document_header1",loginDetail.getDocumentHeader1());
                        params.put("document_header2",loginDetail.getDocumentHeader2());
                        params.put("document_header3",loginDetail.getDocumentHeader3());
                        params.put("document_header4",loginDetail.getDocumentHeader4());

                        client.post(new AppPreferences(mContext).getString("protocolHost","https://")+ "peldetor.id/owner_api_v2/account/account_config_document_save/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loading.show();
                            }

                            @Override
                            public void onRetry(int retryNo) {
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // The flag is cleared before parsing, so a malformed body still
                                // lets the user tap SIMPAN again.
                                onProcess = false;
                                loading.hide();
                                // The body is decoded with the platform default charset.
                                String jsonString = new String(responseBody);
                                JSONObject json;
                                try {
                                    json = new JSONObject(jsonString);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // If the body is not JSON, no toast is shown and the dialog
                                    // stays open.
                                    return;
                                }
                                try {
                                    // The server's message is shown whatever the status. A missing
                                    // "message" key is skipped silently, and the status check
                                    // below still runs.
                                    String message = json.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } catch (JSONException ignored) {

                                }
                                try {
                                    String status = json.getString("status");
                                    if(status.equals("OK")) {
                                        // The edited headers are persisted only on "OK", so the
                                        // stored login detail holds only values the server
                                        // accepted.
                                        appPreferences.saveString("login_detail", loginDetail.getString());

                                        // Broadcast a check message
                                        AppMessage msgCheck = new AppMessage();
                                        // An AppMessage with type "OTL" and name "CHECK" is sent
                                        // through AppMessageSender to whatever receivers listen
                                        // for it.
                                        msgCheck.setType("OTL");
                                        msgCheck.setName("CHECK");
                                        new AppMessageSender(mContext).send(msgCheck);

                                        // The dialog closes only on success. On any other status
                                        // it stays open with the user's text, ready for another
                                        // attempt.
                                        dialog.dismiss();
                                    }
                                } catch (JSONException ignored) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // Failure only clears the flag and hides the loading indicator. No
                                // message is shown and the dialog stays open.
                                onProcess = false;
                                loading.hide();
                                //Close Loading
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
        // SIMPAN is the positive button and BATAL the neutral one, and the form layout is set as
        // the content. onBuildDone runs on build and wires both buttons.
        builder.positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_pengaturan_dokumen_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}
