/*
 * Shows a form dialog for creating or renaming a cashbox and reports the saved record back to the
 * caller. add and edit build the same layout; on SIMPAN each trims and upper-cases the name, posts
 * it (edit also posts the cashbox uxid), and shows the Loading indicator while the request runs.
 * The reply's message, if any, is always toasted. Only a status of "OK" builds a Cashbox from the
 * reply, passes it to OnCashbox and closes the form, so any other reply leaves the form open for
 * another try. The onProcess flag and loading are shared by both flows on one instance.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cashbox;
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

public class CashboxForm {

    Context mContext;
    /**
     * One indicator serves the whole instance, so add and edit requests show and hide the same
     * view.
     */
    Loading loading;
    AppPreferences appPreferences;
    /**
     * Shared by add and edit on the same instance. It blocks a second submit until the success or
     * failure callback, or dismissing the loading indicator, resets it.
     */
    boolean onProcess = false;

    public CashboxForm (Context context) {

        mContext = context;
        loading = new Loading(mContext);
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Receives the Cashbox built from the server reply, not the one passed to edit; it runs before
     * the form is dismissed.
     */
    public interface OnCashbox {
        void onFinish(Cashbox cashbox);
    }

    public void add (final OnCashbox onCashbox) {

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                final EditText edtCashboxName = (EditText) dialog.findViewById(R.id.edtCashboxName);
                // The caps filter upper-cases typing, and the name is upper-cased again on submit,
                // so the posted value is upper case either way.
                edtCashboxName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                edtCashboxName.setText("");

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Trimming first means "  kas utama " is sent as "KAS UTAMA", and a name
                        // of only spaces becomes empty.
                        String cashboxName = edtCashboxName.getText().toString().trim().toUpperCase();

                        // An empty name is ignored without any message, and the dialog stays open.
                        if(!TextUtils.isEmpty(cashboxName)) {

                            // The check comes after the empty test, so a blank tap never takes the
                            // flag; a tap while a request is pending does nothing.
                            if(onProcess) return;

                            onProcess = true;

                            // A new client is made per submit, and the loading callback cancels
                            // requests of this client only.
                            AsyncHttpClient myClient = new AsyncHttpClient();

                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            myClient.setCookieStore(myCookieStore);

                            RequestParams params = new RequestParams();
                            params.put("cashbox_name", cashboxName);

                            myClient.post(
                                    appPreferences.getString("protocolHost", "https://") +
                                            "api.example/owner_api_v2/cashflow/cashbox_save/", params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            // Dismissing the loading indicator cancels the request
                                            // and frees the flag, so the user can submit again.
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    myClient.cancelAllRequests(true);
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            // The flag is freed and the indicator hidden before
                                            // any parsing, so every success path, including a bad
                                            // body, unlocks the form.
                                            onProcess = false;
                                            loading.hide();
                                            String response = new String(responseBody);
                                            JSONObject mJsonObject = null;

                                            try {
                                                mJsonObject = new JSONObject(response);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                                return;
                                            }

                                            try {
                                                // The message is toasted whatever the status is; a
                                                // reply without it skips this quietly.
                                                String message = mJsonObject.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }
                                            try {
                                                String status = mJsonObject.getString("status");

                                                // Only the exact, case-sensitive "OK" counts; any
                                                // other status keeps the form open with the server's
                                                // message shown.
                                                if(status.equals("OK")) {
                                                    // A missing "cashbox" key jumps to the catch, so
                                                    // with status OK the user gets the server message
                                                    // and then the failure toast, and OnCashbox is not
                                                    // called.
                                                    String readCashbox = mJsonObject.getString("cashbox");
                                                    Cashbox cashbox = new Cashbox(readCashbox);
                                                    onCashbox.onFinish(cashbox);
                                                    // Dismissing after the callback means the caller has
                                                    // the new record before the form closes.
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {
                                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                            }

                                        }

                                        // A transport failure shows no message; the form stays
                                        // open with its text for another try.
                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            onProcess = false;
                                            loading.hide();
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
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Select-all on focus lets the user overwrite the field by typing.
                edtCashboxName.setSelectAllOnFocus(true);
                edtCashboxName.requestFocus();


            }
        };


        // The title and button labels come from here; the layout supplies only the name field.
        builder.title("Tambah Cashbox")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_cashbox_form);

        Dialog positiveAction = builder.build(mContext);
        positiveAction.show();
    }

    /**
     * Same flow as add, but the field starts with the cashbox's current name and the request
     * targets an update with its uxid.
     */
    public void edit (final Cashbox cashbox, final OnCashbox onCashbox) {

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                final EditText edtCashboxName = (EditText) dialog.findViewById(R.id.edtCashboxName);
                edtCashboxName.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
                // Prefilled with the current name, so an unchanged SIMPAN resends it as it is
                // after trim and upper-case.
                edtCashboxName.setText(cashbox.getName());

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String cashboxName = edtCashboxName.getText().toString().trim().toUpperCase();

                        if(!TextUtils.isEmpty(cashboxName)) {

                            // Shares the flag with add: while an add request from this instance is
                            // pending, SIMPAN here is ignored too.
                            if(onProcess) return;

                            onProcess = true;

                            AsyncHttpClient myClient = new AsyncHttpClient();

                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            myClient.setCookieStore(myCookieStore);

                            RequestParams params = new RequestParams();
                            // The uxid selects which cashbox the server renames; the name field
                            // carries the new value.
                            params.put("cashbox_uxid", cashbox.getUxid());
                            params.put("cashbox_name", cashboxName);

                            myClient.post(
                                    appPreferences.getString("protocolHost", "https://") +
                                            "api.example/owner_api_v2/cashflow/cashbox_update/", params, new AsyncHttpResponseHandler() {
                                        @Override
                                        public void onStart() {
                                            loading.show(new Loading.OnLoading() {
                                                @Override
                                                public void onDismiss() {
                                                    // Same cancel path as in add: the user dismisses the
                                                    // indicator to abort and resubmit.
                                                    myClient.cancelAllRequests(true);
                                                    onProcess = false;
                                                }
                                            });
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                            // Reset before parsing for the same reason as in add.
                                            onProcess = false;
                                            loading.hide();
                                            String response = new String(responseBody);
                                            Log.e("DEBUG", response);
                                            JSONObject mJsonObject = null;

                                            try {
                                                mJsonObject = new JSONObject(response);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                                return;
                                            }

                                            try {
                                                String message = mJsonObject.getString("message");
                                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                            } catch (JSONException e) {
                                            }
                                            try {
                                                String status = mJsonObject.getString("status");

                                                // Any status other than "OK" leaves the form open
                                                // with the server message already toasted.
                                                if(status.equals("OK")) {
                                                    String readCashbox = mJsonObject.getString("cashbox");
                                                    // This local shadows the edit parameter, so
                                                    // OnCashbox gets the server's copy, not the object
                                                    // passed in.
                                                    Cashbox cashbox = new Cashbox(readCashbox);
                                                    onCashbox.onFinish(cashbox);
                                                    dialog.dismiss();
                                                }
                                            } catch (JSONException e) {
                                                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                            }

                                        }

                                        @Override
                                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                            // No toast here; the form keeps the edited name for a
                                            // retry.
                                            onProcess = false;
                                            loading.hide();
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
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // With select-all, the prefilled name is highlighted and typing replaces it.
                edtCashboxName.setSelectAllOnFocus(true);
                edtCashboxName.requestFocus();
            }
        };


        builder.title("Edit Cashbox")
                .positiveAction("SIMPAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_cashbox_form);

        Dialog positiveAction = builder.build(mContext);
        positiveAction.show();
    }
}
