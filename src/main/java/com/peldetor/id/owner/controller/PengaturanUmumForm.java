/*
 * Shows an editable dialog of a shop's general settings, prefilled from the LoginDetail stored
 * under the "login_detail" preference, and saves them by posting every field to the account config
 * endpoint. A save tap copies the trimmed field texts into the shared loginDetail, then posts them
 * with a persistent cookie store. The onProcess flag lets only one request run at a time. On a
 * response whose status is "OK", the updated loginDetail is written back to preferences, an
 * AppMessage is sent and the dialog closes; any other outcome leaves the dialog open.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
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
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PengaturanUmumForm {

    /**
     * True from the moment a save request is built until its onSuccess or onFailure runs; a save
     * tap while it is true returns before any request is made.
     */
    boolean onProcess = false;

    Context mContext;
    /**
     * One loading indicator per form, shown when the request starts and hidden on both success and
     * failure.
     */
    Loading loading;
    AppPreferences appPreferences;
    /**
     * Parsed once, in the constructor, and reused by every open() call. Edits copied in by a save
     * that did not get an "OK" status stay in memory and prefill the next open() of the same
     * instance, while preferences keep the old value.
     */
    LoginDetail loginDetail;

    public PengaturanUmumForm(Context context) {
        this.mContext = context;
        this.loading = new Loading(mContext);
        this.appPreferences = new AppPreferences(mContext);
        // When the preference is absent, LoginDetail receives the empty default string.
        this.loginDetail = new LoginDetail(appPreferences.getString("login_detail", ""));
    }

    /**
     * Can be called repeatedly; each call prefills from the current state of loginDetail.
     */
    public void open() {

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light){
            // The content view set on the builder is already in the dialog here, which is why
            // every field lookup and listener setup happens inside this callback rather than in
            // open().
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Full width, with the height sized to the form.
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                String otl_name = loginDetail.getOtlName();
                final EditText edtOtlName = (EditText)dialog.findViewById(R.id.edtOtlName);
                edtOtlName.setText(otl_name);

                String otl_about = loginDetail.getOtlAbout();
                final EditText edtOtlAbout = (EditText)dialog.findViewById(R.id.edtOtlAbout);
                // Only the about text passes through StringFunc.decodeString on the way in; on
                // save it is sent as typed, trimmed.
                edtOtlAbout.setText(StringFunc.decodeString(otl_about));

                String otl_owner = loginDetail.getOtlOwner();
                final EditText edtOtlOwner = (EditText)dialog.findViewById(R.id.edtOtlOwner);
                edtOtlOwner.setText(otl_owner);

                String otl_phone = loginDetail.getOtlPhone();
                final EditText edtOtlPhone= (EditText)dialog.findViewById(R.id.edtOtlPhone);
                edtOtlPhone.setText(otl_phone);

                String otl_whatsapp = loginDetail.getOtlWhatsapp();
                final EditText edtOtlWhatsapp = (EditText)dialog.findViewById(R.id.edtOtlWhatsapp);
                edtOtlWhatsapp.setText(otl_whatsapp);

                String otl_email = loginDetail.getOtlEmail();
                final EditText edtOtlEmail = (EditText)dialog.findViewById(R.id.edtOtlEmail);
                edtOtlEmail.setText(otl_email);

                String otl_email_notify = loginDetail.getOtlEmailNotify();
                final EditText edtOtlEmailNotify = (EditText)dialog.findViewById(R.id.edtOtlEmailNotify);
                edtOtlEmailNotify.setText(otl_email_notify);

                String otl_address = loginDetail.getOtlAddress();
                final EditText edtOtlAddress = (EditText)dialog.findViewById(R.id.edtOtlAddress);
                edtOtlAddress.setText(otl_address);

                String otl_address1 = loginDetail.getOtlAddress1();
                final EditText edtOtlAddress1 = (EditText)dialog.findViewById(R.id.edtOtlAddress1);
                edtOtlAddress1.setText(otl_address1);

                String otl_address2 = loginDetail.getOtlAddress2();
                final EditText edtOtlAddress2 = (EditText)dialog.findViewById(R.id.edtOtlAddress2);
                edtOtlAddress2.setText(otl_address2);

                String otl_address3 = loginDetail.getOtlAddress3();
                final EditText edtOtlAddress3 = (EditText)dialog.findViewById(R.id.edtOtlAddress3);
                edtOtlAddress3.setText(otl_address3);

                String otl_address4 = loginDetail.getOtlAddress4();
                final EditText edtOtlAddress4 = (EditText)dialog.findViewById(R.id.edtOtlAddress4);
                edtOtlAddress4.setText(otl_address4);

                String otl_address5 = loginDetail.getOtlAddress5();
                final EditText edtOtlAddress5 = (EditText)dialog.findViewById(R.id.edtOtlAddress5);
                edtOtlAddress5.setText(otl_address5);

                String otl_link_fb = loginDetail.getOtlLinkFb();
                final EditText edtOtlLinkFb = (EditText)dialog.findViewById(R.id.edtOtlLinkFb);
                edtOtlLinkFb.setText(otl_link_fb);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The fields are copied into loginDetail before the onProcess check, so a
                        // second tap during a pending request still updates the in-memory object
                        // but sends nothing more.
                        loginDetail.setOtlName(edtOtlName.getText().toString().trim());
                        loginDetail.setOtlAbout(edtOtlAbout.getText().toString().trim());
                        loginDetail.setOtlOwner(edtOtlOwner.getText().toString().trim());
                        loginDetail.setOtlPhone(edtOtlPhone.getText().toString().trim());
                        loginDetail.setOtlWhatsapp(edtOtlWhatsapp.getText().toString().trim());
                        loginDetail.setOtlEmail(edtOtlEmail.getText().toString().trim());
                        loginDetail.setOtlEmailNotify(edtOtlEmailNotify.getText().toString().trim());
                        loginDetail.setOtlAddress(edtOtlAddress.getText().toString().trim());
                        loginDetail.setOtlAddress1(edtOtlAddress1.getText().toString().trim());
                        loginDetail.setOtlAddress2(edtOtlAddress2.getText().toString().trim());
                        loginDetail.setOtlAddress3(edtOtlAddress3.getText().toString().trim());
                        loginDetail.setOtlAddress4(edtOtlAddress4.getText().toString().trim());
                        loginDetail.setOtlAddress5(edtOtlAddress5.getText().toString().trim());
                        loginDetail.setOtlLinkFb(edtOtlLinkFb.getText().toString().trim());

                        if(onProcess) return;
                        onProcess = true;

                        // A fresh client is built per tap; the PersistentCookieStore built from
                        // mContext supplies the stored cookies for the request.
                        AsyncHttpClient client = new AsyncHttpClient();

                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        params.put("otl_name", loginDetail.getOtlName());
                        params.put("otl_about", loginDetail.getOtlAbout());
                        params.put("otl_owner", loginDetail.getOtlOwner());
                        params.put("otl_phone", loginDetail.getOtlPhone());
                        params.put("otl_whatsapp", loginDetail.getOtlWhatsapp());
                        params.put("otl_email", loginDetail.getOtlEmail());
                        params.put("otl_email_notify", loginDetail.getOtlEmailNotify());
                        params.put("otl_address", loginDetail.getOtlAddress());
                        params.put("otl_address1", loginDetail.getOtlAddress1());
                        params.put("otl_address2", loginDetail.getOtlAddress2());
                        params.put("otl_address3", loginDetail.getOtlAddress3());
                        params.put("otl_address4", loginDetail.getOtlAddress4());
                        params.put("otl_address5", loginDetail.getOtlAddress5());
                        params.put("otl_link_fb", loginDetail.getOtlLinkFb());

                        String URL = new AppPreferences(mContext).getString("protocolHost", "https://")
                                        + "shop.example/owner_api_v2/account/account_config_general_save/";

                        client.post(URL, params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int i, Header[] headers, byte[] bytes) {
                                // The flag is cleared before parsing, so a later tap can send
                                // again even if the body below cannot be read.
                                onProcess = false;

                                loading.hide();

                                // Decoded with the platform default charset.
                                String json_result = new String(bytes);

                                try {

                                    JSONObject jsonObject = new JSONObject(json_result);

                                    // The message is optional: a missing key is swallowed by the
                                    // inner catch and the status check still runs. When present,
                                    // it is shown whatever the status is.
                                    try {
                                        String message = jsonObject.getString("message");
                                        Toast.makeText( mContext, message, Toast.LENGTH_LONG).show();
                                    }
                                    catch(JSONException e) {
                                    }

                                    // A missing "status" throws into the outer catch, so nothing
                                    // is stored and the dialog stays open.
                                    String status = jsonObject.getString("status");
                                    if(status.equals("OK")) {
                                        // Writing only after the server answers "OK" keeps the
                                        // stored login_detail matching what the server accepted.
                                        appPreferences.saveString("login_detail", loginDetail.getString());

                                        // The preference is written before this message goes out
                                        // through AppMessageSender with type "OTL" and name
                                        // "CHECK".
                                        AppMessage appMessage = new AppMessage();
                                        appMessage.setType("OTL");
                                        appMessage.setName("CHECK");
                                        AppMessageSender appMessageSender = new AppMessageSender(mContext);
                                        appMessageSender.send(appMessage);

                                        // Closing only on "OK" leaves the edits on screen for
                                        // another attempt after any other status.
                                        dialog.dismiss();
                                    }

                                }
                                catch(JSONException e) {
                                }

                            }

                            @Override
                            public void onFailure(int i, Header[] headers, byte[] bytes, Throwable throwable) {
                                // A network or HTTP error hides the loading indicator and
                                // re-enables saving; no message is shown and the dialog stays
                                // open.
                                onProcess = false;
                                loading.hide();
                            }

                            @Override
                            public void onRetry(int retryNo) {

                            }

                        });

                    }
                });

                // BATAL closes with no request; loginDetail is untouched because fields are copied
                // into it only in the save listener.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

            }
        };

        // The layout must contain every edtOtl id looked up in onBuildDone.
        builder
                .title("Pengaturan Umum")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_pengaturan_umum_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();

    }


}
