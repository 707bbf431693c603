/*
 * Opens a name-and-phone dialog, prefilled when a contact is given and blank otherwise, and posts
 * it when SIMPAN is pressed. The kind given to the constructor is used three times: as the module
 * folder, as the endpoint prefix and as the prefix of the uxid and name keys, while the phone goes
 * under its own key. onProcess and the shared loading view keep to one request at a time, and
 * dismissing the loading view cancels that request. The caller is told only that saving succeeded,
 * not what was saved.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Customer;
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
 * Add and edit dialog for a contact of one kind (customer, supplier, staf, usr): a name and a phone, posted to
 * that kind's module as <kind>_save or, with its uxid, <kind>_update. onFinish runs when the server answers "OK".
 */
public class ContactForm {
    Context mContext;
    Loading loading;
    /** The module and key prefix, and the key the phone number is sent under. */
    String mKind, mPhoneKey;
    /**
     * Cleared on success, on failure and when the loading view is dismissed.
     */
    boolean onProcess = false;

    public interface OnContact {
        void onFinish();
    }

    /**
     * For example, kind "supplier" posts supplier_realname to supplier/supplier_save/ for a new
     * contact; phoneKey is used as given and is not derived from kind.
     */
    public ContactForm(Context context, String kind, String phoneKey) {
        mContext = context;
        mKind = kind;
        mPhoneKey = phoneKey;
        loading = new Loading(mContext);
    }

    /** contact is null to add a new one. */
    public void open(final Customer contact, final OnContact onContact) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtRealname = (EditText) dialog.findViewById(R.id.edtRealname);
                final EditText edtPhone = (EditText) dialog.findViewById(R.id.edtPhone);
                // A new contact leaves both fields as the layout defines them.
                if (contact != null) {
                    edtRealname.setText(contact.getRealname());
                    edtPhone.setText(contact.getPhone());
                }

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String realname = edtRealname.getText().toString().trim();
                        // Only the name is required; an empty phone is sent as an empty string.
                        if (TextUtils.isEmpty(realname)) {
                            Toast.makeText(mContext, "Silahkan isi nama", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Checked after validation, so a rejected empty name never leaves the form
                        // locked.
                        if (onProcess) return;
                        onProcess = true;

                        final AsyncHttpClient myClient = new AsyncHttpClient();
                        myClient.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        // The uxid is sent only when editing, and the same null test picks _update
                        // in the URL below.
                        if (contact != null) params.put(mKind + "_uxid", contact.getUxid());
                        params.put(mKind + "_realname", realname);
                        params.put(mPhoneKey, edtPhone.getText().toString().trim());
                        myClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/"
                                + mKind + "/" + mKind + (contact == null ? "_save/" : "_update/"), params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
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
                                onProcess = false;
                                loading.hide();
                                // A reply that is not JSON, or that lacks status, is dropped
                                // without a toast: the loading view is already hidden and the
                                // dialog stays open.
                                try {
                                    JSONObject jsonObject = new JSONObject(new String(responseBody));
                                    // The server's message is shown whatever the status, so a
                                    // refusal is seen and the dialog stays open.
                                    Toast.makeText(mContext, jsonObject.optString("message"), Toast.LENGTH_LONG).show();
                                    if (jsonObject.getString("status").equals("OK")) {
                                        onContact.onFinish();
                                        dialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // Only hides the loading view; no toast is shown, and the dialog
                                // stays open for a retry.
                                onProcess = false;
                                loading.hide();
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
                // Focus starts on the name, the one required field.
                edtRealname.requestFocus();
            }
        };
        builder.title(contact == null ? "Tambah Kontak" : "Ubah Kontak")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_contact_form);
        builder.build(mContext).show();
    }
}
