/*
 * Shows a dialog for editing the shop's point settings, a percentage and an on/off switch,
 * prefilled from the login detail cached in preferences under "login_detail". On save it posts
 * both values to the server's point-config endpoint and shows a loading indicator while the
 * request runs. When the server answers with status "OK", it writes the values into the cached
 * LoginDetail, persists that back to preferences, broadcasts an "OTL"/"CHECK" AppMessage and
 * closes the dialog. The onProcess flag is shared between the click handler and the response
 * callbacks so that only one save request is in flight per instance.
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
import com.gentatekno.mymaterial.widget.Switch;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class PengaturanPointForm {
    Context mContext;
    AppPreferences appPreferences;
    LoginDetail loginDetail;
    Loading loading;
    /**
     * Set when a save request starts and cleared in both onSuccess and onFailure; while it is
     * true, further taps on the save button are ignored.
     */
    boolean onProcess = false;

    /**
     * The login detail is read once per instance, so a later open() on the same instance shows
     * values updated by an earlier successful save, since onSuccess modifies this same object.
     */
    public PengaturanPointForm(Context context) {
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
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtPointPercent = (EditText) dialog.findViewById(R.id.edtPointPercent);
                edtPointPercent.setText(loginDetail.getPointPercent() > 0 ? StringFunc.toDollar(loginDetail.getPointPercent()) : "10");
                final Switch swPointEnable = (Switch) dialog.findViewById(R.id.swPointEnable);
                // The switch is on only when the stored flag is exactly the string "1"; any other
                // value leaves it off.
                swPointEnable.setChecked(loginDetail.getPointEnable().equals("1"));
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final double pointPercent = StringFunc.dollarToDouble(edtPointPercent.getText().toString().trim());
                        final String pointEnable = swPointEnable.isChecked() ? "1" : "0";

                        if (onProcess) return;
                        onProcess = true;

                        AsyncHttpClient client = new AsyncHttpClient();

                        // The persistent cookie store lets this request send cookies persisted by
                        // earlier requests that used the same store.
                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        params.put("point_percent", pointPercent);
                        params.put("point_enable", pointEnable);

                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop-server.example/owner_api_v2/account/account_config_point_save/", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // The flag is cleared and the loader hidden before parsing, so any
                                // response, even one that cannot be parsed, re-enables saving.
                                onProcess = false;
                                loading.hide();
                                String result = new String(responseBody);
                                JSONObject object;
                                try {
                                    object = new JSONObject(result);
                                    // The "message" key is optional; when it is absent only the
                                    // toast is skipped.
                                    try {
                                        String message = object.getString("message");
                                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                                    } catch (JSONException ie) {
                                    }
                                    String sStatus = object.getString("status");
                                    // Any status other than "OK" leaves the dialog open and the
                                    // cache untouched, so the user can edit and retry.
                                    if (sStatus.equals("OK")) {
                                        // The cached object changes only after the server has
                                        // accepted the values, and it is then serialized back into
                                        // preferences.
                                        loginDetail.setPointPercent(pointPercent);
                                        loginDetail.setPointEnable(pointEnable);
                                        appPreferences.saveString("login_detail", loginDetail.getString());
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
                                // On a transport or HTTP failure the dialog stays open with the
                                // user's input, and nothing is cached.
                                onProcess = false;
                                loading.hide();
                            }

                            @Override
                            public void onRetry(int retryNo) {

                            }
                        });

                    }
                });
                // Cancel closes the dialog without sending or storing anything.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
            }
        };
        builder.title("Pengaturan Poin");
        builder.positiveAction("SIMPAN");
        builder.neutralAction("BATAL");
        // The layout must contain edtPointPercent and swPointEnable, which onBuildDone looks up.
        builder.contentView(R.layout.sika_frm_pengaturan_point_form);

        builder.build(mContext).show();
    }
}
