/*
 * Edits the outlet's system settings. The constructor parses the stored login detail once. open()
 * turns that into JSON and sets each switch from its key in the parallel KEYS and SWITCHES arrays.
 * SIMPAN writes the switch states and tax percent back into that JSON and posts them. Only on
 * status OK does it rebuild loginDetail, persist it and send an app message. The onProcess flag
 * blocks a second SIMPAN until the first is answered.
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

/**
 * Dialog for the outlet's system switches held in the login detail (tax, price and discount
 * history, selling at a loss or from empty stock, average base price, draft sharing, QR on the
 * receipt, editing after a scan) and the tax percentage. They are posted to the server and written
 * to the "login_detail" preference only after it answers with status "OK". The showcase view switch
 * (swEtalaseRow, rows instead of the grid) is a local preference, saved on SIMPAN.
 */
public class PengaturanSistemForm {
    /** The login detail keys of the switches, in the order of SWITCHES. */
    static final String[] KEYS = {"tax_enable", "discount_history_customer_enable", "price_history_customer_enable",
            "price_history_supplier_enable", "jual_rugi_enable", "empty_stock_enable", "base_price_everage_enable",
            "draft_share_enable", "qr_receipt_enable", "edit_after_scan_enable"};
    /**
     * Parallel to KEYS: the fill loop runs over SWITCHES.length and the save loop over
     * KEYS.length, each indexing the other array. Both must therefore keep the same length and
     * order.
     */
    static final int[] SWITCHES = {R.id.swTaxEnable, R.id.swDiscountHistoryCustomerEnable, R.id.swPriceHistoryCustomerEnable,
            R.id.swPriceHistorySupplierEnable, R.id.swJualRugiEnable, R.id.swEmptyStockEnable, R.id.swBasePriceEverageEnable,
            R.id.swDraftShareEnable, R.id.swQrReceiptEnable, R.id.swEditAfterScanEnable};

    Context mContext;
    Loading loading;
    AppPreferences appPreferences;
    /**
     * Loaded once from the login_detail preference in the constructor and replaced only after an
     * OK save. A later open() on the same instance therefore shows the last accepted values.
     */
    LoginDetail loginDetail;
    /**
     * Set when SIMPAN sends and cleared by both outcomes, so taps during a pending save are
     * ignored.
     */
    boolean onProcess = false;

    public PengaturanSistemForm(Context context) {
        mContext = context;
        loading = new Loading(mContext);
        appPreferences = new AppPreferences(mContext);
        // An empty string is passed when the preference has never been saved.
        loginDetail = new LoginDetail(appPreferences.getString("login_detail", ""));
    }

    public void open() {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // This JSON is both the source for the switches and the object SIMPAN writes into,
                // and it becomes the new loginDetail on OK.
                final JSONObject detail = loginDetail.toJSON();
                final Switch[] switches = new Switch[SWITCHES.length];
                for (int i = 0; i < SWITCHES.length; i++) {
                    switches[i] = (Switch) dialog.findViewById(SWITCHES[i]);
                    // A switch is on only when its key holds exactly "1". A missing key reads as
                    // an empty string and leaves it off.
                    switches[i].setChecked(detail.optString(KEYS[i]).equals("1"));
                }
                final EditText edtTaxPercent = (EditText) dialog.findViewById(R.id.edtTaxPercent);
                edtTaxPercent.setText(StringFunc.toDollar(loginDetail.getTaxPercent()));
                final Switch swEtalaseRow = (Switch) dialog.findViewById(R.id.swEtalaseRow);
                // Unlike the other switches, this one is local only and defaults to off.
                swEtalaseRow.setChecked(appPreferences.getBoolean("swEtalaseRow", false));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onProcess) return;
                        onProcess = true;
                        // Saved before the request, so the showcase choice sticks even when the
                        // server refuses or the network fails.
                        appPreferences.saveBoolean("swEtalaseRow", swEtalaseRow.isChecked());

                        RequestParams params = new RequestParams();
                        try {
                            for (int i = 0; i < KEYS.length; i++) {
                                // Each switch becomes "1" or "0" in detail, and the same string is
                                // sent as the parameter.
                                detail.put(KEYS[i], switches[i].isChecked() ? "1" : "0");
                                params.put(KEYS[i], detail.getString(KEYS[i]));
                            }
                            // The typed tax percent is parsed to a number, stored in detail and
                            // sent as read back from detail.
                            detail.put("tax_percent", StringFunc.dollarToDouble(edtTaxPercent.getText().toString().trim()));
                            params.put("tax_percent", detail.getString("tax_percent"));
                        } catch (JSONException e) {
                        }

                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        client.post(appPreferences.getString("protocolHost", "https://") + "peldetor.id/owner_api_v2/account/account_config_system_save/", params, new AsyncHttpResponseHandler() {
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
                                    // Toasted on every parsed answer, OK or not; an absent message
                                    // gives an empty toast.
                                    Toast.makeText(mContext, json.optString("message"), Toast.LENGTH_LONG).show();
                                    // A non-OK status leaves the dialog open and loginDetail and
                                    // the stored preference unchanged. A missing status throws
                                    // into the empty catch with the same result.
                                    if (json.getString("status").equals("OK")) {
                                        loginDetail = new LoginDetail(detail.toString());
                                        appPreferences.saveString("login_detail", loginDetail.getString());
                                        // Sends an app message typed OTL and named CHECK after the
                                        // preference is written.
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
                                // A network failure only resets the flag and hides the loading
                                // indicator, with no toast; the dialog stays open.
                                onProcess = false;
                                loading.hide();
                            }
                        });
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // BATAL closes without a request; the showcase switch is saved only by
                        // SIMPAN, so it is discarded here as well.
                        dialog.dismiss();
                    }
                });
            }
        };
        builder.title("Pengaturan Sistem").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_pengaturan_sistem_form);
        builder.build(mContext).show();
    }
}
