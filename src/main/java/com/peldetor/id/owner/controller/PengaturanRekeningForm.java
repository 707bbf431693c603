/*
 * Shows a dialog for editing up to four bank account slots, each with a bank name, an account
 * number and an owner name, prefilled from the login detail cached in preferences under
 * "login_detail". On save the trimmed inputs are first copied into the shared LoginDetail object,
 * and the request parameters are then read back from it and posted to the server's bank-config
 * endpoint. A loading indicator is shown while the request is pending. When the server returns
 * status "OK", the updated object is persisted to preferences, an "OTL"/"CHECK" AppMessage is
 * broadcast and the dialog is closed; otherwise the dialog stays open. The onProcess flag, shared
 * by the click handler and the response callbacks, allows only one request in flight per instance.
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

public class PengaturanRekeningForm {
    Context mContext;
    AppPreferences appPreferences;
    LoginDetail loginDetail;
    Loading loading;
    /**
     * True from the moment a request is sent until onSuccess or onFailure runs; while it is set,
     * save taps return immediately.
     */
    boolean onProcess = false;

    /**
     * The cached login detail is loaded once here; the click handler later mutates this same
     * instance, so its state carries over between open() calls on the same form.
     */
    public PengaturanRekeningForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appPreferences = new AppPreferences(mContext);
        String cLoginDetail = appPreferences.getString("login_detail", "");
        loginDetail = new LoginDetail(cLoginDetail);
    }

    public void open() {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // Each of the four slots repeats the same steps: read the getter, find the view by
                // its numbered id, then set the text.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                String bankName1 = loginDetail.getBankName1();
                final EditText edtBankName1 = (EditText) dialog.findViewById(R.id.edtBankName1);
                // Name and owner fields capitalise the first letter of sentences; number fields
                // keep whatever input type the layout defines.
                edtBankName1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                edtBankName1.setText(bankName1);
                String bankNumber1 = loginDetail.getBankNumber1();
                final EditText edtBankNumber1 = (EditText) dialog.findViewById(R.id.edtBankNumber1);
                edtBankNumber1.setText(bankNumber1);
                String bankOwner1 = loginDetail.getBankOwner1();
                final EditText edtBankOwner1 = (EditText) dialog.findViewById(R.id.edtBankOwner1);
                edtBankOwner1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                edtBankOwner1.setText(bankOwner1);

                // The second slot is handled the same way as the first.
                String bankName2 = loginDetail.getBankName2();
                final EditText edtBankName2 = (EditText) dialog.findViewById(R.id.edtBankName2);
                edtBankName2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                edtBankName2.setText(bankName2);
                String bankNumber2 = loginDetail.getBankNumber2();
                final EditText edtBankNumber2 = (EditText) dialog.findViewById(R.id.edtBankNumber2);
                edtBankNumber2.setText(bankNumber2);
                String bankOwner2 = loginDetail.getBankOwner2();
                final EditText edtBankOwner2 = (EditText) dialog.findViewById(R.id.edtBankOwner2);
                edtBankOwner2.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                edtBankOwner2.setText(bankOwner2);

                // The third slot is handled the same way.
                String bankName3 = loginDetail.getBankName3();
                final EditText edtBankName3 = (EditText) dialog.findViewById(R.id.edtBankName3);
                edtBankName3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                edtBankName3.setText(bankName3);
                String bankNumber3 = loginDetail.getBankNumber3();
                final EditText edtBankNumber3 = (EditText) dialog.findViewById(R.id.edtBankNumber3);
                edtBankNumber3.setText(bankNumber3);
                String bankOwner3 = loginDetail.getBankOwner3();
                final EditText edtBankOwner3 = (EditText) dialog.findViewById(R.id.edtBankOwner3);
                edtBankOwner3.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                edtBankOwner3.setText(bankOwner3);

                // The fourth slot is handled the same way.
                String bankName4 = loginDetail.getBankName4();
                final EditText edtBankName4 = (EditText) dialog.findViewById(R.id.edtBankName4);
                edtBankName4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                edtBankName4.setText(bankName4);
                String bankNumber4 = loginDetail.getBankNumber4();
                final EditText edtBankNumber4 = (EditText) dialog.findViewById(R.id.edtBankNumber4);
                edtBankNumber4.setText(bankNumber4);
                String bankOwner4 = loginDetail.getBankOwner4();
                final EditText edtBankOwner4 = (EditText) dialog.findViewById(R.id.edtBankOwner4);
                edtBankOwner4.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                edtBankOwner4.setText(bankOwner4);

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checked before any copying, so a tap while a request is pending leaves
                        // loginDetail unchanged.
                        if (onProcess) return;
                        // Trimmed inputs are written into the shared loginDetail before sending.
                        // These in-memory values stay on this instance whatever the server
                        // answers; only the saved preference depends on an "OK" status.
                        loginDetail.setBankName1(edtBankName1.getText().toString().trim());
                        loginDetail.setBankNumber1(edtBankNumber1.getText().toString().trim());
                        loginDetail.setBankOwner1(edtBankOwner1.getText().toString().trim());

                        loginDetail.setBankName2(edtBankName2.getText().toString().trim());
                        loginDetail.setBankNumber2(edtBankNumber2.getText().toString().trim());
                        loginDetail.setBankOwner2(edtBankOwner2.getText().toString().trim());

                        loginDetail.setBankName3(edtBankName3.getText().toString().trim());
                        loginDetail.setBankNumber3(edtBankNumber3.getText().toString().trim());
                        loginDetail.setBankOwner3(edtBankOwner3.getText().toString().trim());

                        loginDetail.setBankName4(edtBankName4.getText().toString().trim());
                        loginDetail.setBankNumber4(edtBankNumber4.getText().toString().trim());
                        loginDetail.setBankOwner4(edtBankOwner4.getText().toString().trim());

                        if (onProcess) return;

                        // Set before the request is issued, so a second tap that arrives before
                        // the response is ignored.
                        onProcess = true;

                        AsyncHttpClient client = new AsyncHttpClient();

                        // The persistent cookie store lets this request send cookies persisted by
                        // earlier requests that used the same store.
                        client.setCookieStore(new PersistentCookieStore(mContext));

                        // Twelve keys, bank_nameN, bank_numberN and bank_ownerN for N from 1 to 4,
                        // are filled from loginDetail, so they carry exactly the trimmed values
                        // set above.
                        RequestParams params = new RequestParams();
                        params.put("bank_name1", loginDetail.getBankName1());
                        params.put("bank_number1", loginDetail.getBankNumber1());
                        params.put("bank_owner1", loginDetail.getBankOwner1());
                        params.put("bank_name2", loginDetail.getBankName2());
                        params.put("bank_number2", loginDetail.getBankNumber2());
                        params.put("bank_owner2", loginDetail.getBankOwner2());
                        params.put("bank_name3", loginDetail.getBankName3());
                        params.put("bank_number3", loginDetail.getBankNumber3());
                        params.put("bank_owner3", loginDetail.getBankOwner3());
                        params.put("bank_name4", loginDetail.getBankName4());
                        params.put("bank_number4", loginDetail.getBankNumber4());
                        params.put("bank_owner4", loginDetail.getBankOwner4());

                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop-server.example/owner_api_v2/account/account_config_bank_save/", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // The flag is cleared and the loader hidden before parsing, so
                                // every response re-enables saving.
                                onProcess = false;
                                loading.hide();
                                String result = new String(responseBody);
                                JSONObject object;
                                // An unparsable body prints the stack trace and returns early; the
                                // dialog stays open and preferences are unchanged.
                                try {
                                    object = new JSONObject(result);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    return;
                                }
                                // The "message" key is optional; when it is absent only the toast
                                // is skipped.
                                try {
                                    String message = object.getString("message");
                                    Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                } catch (JSONException ie) {
                                }
                                // A missing status or any value other than "OK" leaves the dialog
                                // open and does not write to preferences.
                                try {
                                    String sStatus = object.getString("status");
                                    if (sStatus.equals("OK")) {
                                        // No setters are needed here, because loginDetail already
                                        // holds the submitted values; it is serialized and saved
                                        // as is.
                                        appPreferences.saveString("login_detail", loginDetail.getString());
                                        // The same "OTL"/"CHECK" broadcast that the point form
                                        // sends after a successful save.
                                        AppMessage message = new AppMessage();
                                        message.setType("OTL");
                                        message.setName("CHECK");
                                        new AppMessageSender(mContext).send(message);
                                        dialog.dismiss();
                                    }
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // On failure only the flag and the loader are reset; the dialog
                                // keeps the user's input for another attempt.
                                onProcess = false;
                                loading.hide();
                            }

                            @Override
                            public void onRetry(int retryNo) {

                            }
                        });
                    }
                });
                // Cancel closes the dialog without sending anything or writing to preferences.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        };
        // No title is set on this builder, so the dialog shows only the content and the two
        // actions.
        builder.positiveAction("SIMPAN");
        builder.neutralAction("BATAL");
        // The layout must provide all twelve edtBankName/Number/Owner ids for the four slots that
        // onBuildDone looks up.
        builder.contentView(R.layout.sita_frm_pengaturan_rekening_form);

        builder.build(mContext).show();
    }
}
