/*
 * Shows a dialog of eight receipt text fields, fills them from the login detail read from
 * preferences, and posts the edited lines to the receipt-settings endpoint. KEYS and EDITS are
 * parallel arrays that pair each JSON key with its input field, both when filling the form and
 * when saving it. On save, the trimmed text of each field goes into the request and into the
 * detail JSON. When the server answers OK, that JSON becomes the new loginDetail, and an
 * "OTL"/"CHECK" broadcast is sent before the dialog closes. The onProcess flag is shared by the
 * click handler and the response callbacks, and it stops a second save from starting while one is
 * still running.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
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

/**
 * Dialog for the four header and four footer lines printed on receipts, held in the login detail.
 * They are saved to the server and written to the "login_detail" preference only after it answers
 * with status "OK".
 */
public class PengaturanStrukForm {
    /**
     * Index i of KEYS belongs to index i of EDITS, so both arrays must keep the same length and
     * order. Index 4 is the first footer line, which open() fills separately.
     */
    static final String[] KEYS = {"receipt_header1", "receipt_header2", "receipt_header3", "receipt_header4",
            "receipt_footer1", "receipt_footer2", "receipt_footer3", "receipt_footer4"};
    static final int[] EDITS = {R.id.edtReceiptHeader1, R.id.edtReceiptHeader2, R.id.edtReceiptHeader3, R.id.edtReceiptHeader4,
            R.id.edtReceiptFooter1, R.id.edtReceiptFooter2, R.id.edtReceiptFooter3, R.id.edtReceiptFooter4};

    Context mContext;
    Loading loading;
    AppPreferences appPreferences;
    LoginDetail loginDetail;
    /**
     * Set when a save starts and cleared in both onSuccess and onFailure.
     */
    boolean onProcess = false;

    public PengaturanStrukForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appPreferences = new AppPreferences(mContext);
        // The preference is read once here. After an OK save, onSuccess replaces loginDetail, so a
        // later open() on the same instance shows the saved lines.
        loginDetail = new LoginDetail(appPreferences.getString("login_detail", ""));
    }

    public void open() {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The save handler writes the entered lines into this object, and on OK the new
                // LoginDetail is built from it. Any other keys it holds are therefore carried into
                // the saved preference.
                final JSONObject detail = loginDetail.toJSON();
                final EditText[] edits = new EditText[EDITS.length];
                for (int i = 0; i < EDITS.length; i++) {
                    edits[i] = (EditText) dialog.findViewById(EDITS[i]);
                    // optString gives an empty string for a missing key, so a line that has never
                    // been set shows as an empty field.
                    edits[i].setText(detail.optString(KEYS[i]));
                }
                // The first footer line shows the text printed when it is left empty.
                edits[4].setText(loginDetail.getReceiptFooter1());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Ignores repeated taps on SIMPAN until the running request has answered.
                        if (onProcess) return;
                        onProcess = true;

                        RequestParams params = new RequestParams();
                        for (int i = 0; i < KEYS.length; i++) {
                            // Whitespace is trimmed, and an empty field is still sent as an empty
                            // string, so the server receives all eight keys.
                            String line = edits[i].getText().toString().trim();
                            params.put(KEYS[i], line);
                            try {
                                detail.put(KEYS[i], line);
                            } catch (JSONException e) {
                            }
                        }

                        AsyncHttpClient client = new AsyncHttpClient();
                        // Uses the cookies kept on the device, so the request carries the existing
                        // login session.
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        client.post(appPreferences.getString("protocolHost", "https://") + "peldetor.id/owner_api_v2/account/account_config_receipt_save/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                onProcess = false;
                                loading.hide();
                                try {
                                    JSONObject json = new JSONObject(new String(responseBody));
                                    // The server's message is shown whatever the status, so a
                                    // rejection reason reaches the user while the dialog stays
                                    // open for correction.
                                    Toast.makeText(mContext, json.optString("message"), Toast.LENGTH_LONG).show();
                                    // If "status" is missing, getString throws and the catch below
                                    // ends the handler, leaving the preference unchanged.
                                    if (json.getString("status").equals("OK")) {
                                        loginDetail = new LoginDetail(detail.toString());
                                        // Only this step persists the lines; a cancelled or
                                        // rejected save leaves the stored "login_detail" as it
                                        // was.
                                        appPreferences.saveString("login_detail", loginDetail.getString());
                                        AppMessage message = new AppMessage();
                                        message.setType("OTL");
                                        message.setName("CHECK");
                                        // Notifies receivers of the "OTL" type that the account
                                        // detail has changed.
                                        new AppMessageSender(mContext).send(message);
                                        dialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // A failed connection only clears the flag and the loading view;
                                // the dialog stays open so the user can press save again.
                                onProcess = false;
                                loading.hide();
                            }
                        });
                    }
                });
                // BATAL closes the dialog without sending anything or touching the stored
                // preference.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        // The layout must contain all eight EditText ids listed in EDITS, otherwise the cast loop
        // in onBuildDone fails.
        builder.title("Pengaturan Struk").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_pengaturan_struk_form);
        builder.build(mContext).show();
    }
}
