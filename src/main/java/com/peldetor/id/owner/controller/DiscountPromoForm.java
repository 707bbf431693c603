/*
 * Fetches a product's promo from the server, then opens a dialog to set its value, type and first
 * and last day, and saves or deletes it. open posts the open action and, on an OK status, passes
 * the answer's discount to show. The save and delete buttons in show send their actions through
 * the same post method. post adds product_uxid and shares one onProcess flag, so only one request
 * per instance runs at a time. The period array holds the start and end timestamps; the two date
 * pickers change it, and save sends it.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Discount;
import com.peldetor.id.owner.model.Product;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.MyDatePicker;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.Button;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.Switch;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.gentatekno.myutils.TimeFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's promo: a discount (money per unit, or percent) on every sale between a first and a last day. The form
 * shows the promo the server holds, to change or delete, or a new one running today.
 */
public class DiscountPromoForm {

    /**
     * Runs only on an OK status, inside post's try block, so a JSONException it throws is reported
     * with the connection toast.
     */
    interface OnOk {
        void onOk(JSONObject result) throws JSONException;
    }

    Context mContext;
    Loading loading;
    /**
     * Set by post while a request runs; cleared in both onSuccess and onFailure.
     */
    boolean onProcess = false;

    public DiscountPromoForm(Context context) {
        mContext = context;
        loading = new Loading(context);
    }

    public void open(final Product product) {
        // The open action carries only the product_uxid that post adds; the dialog appears only
        // after an OK answer.
        post("discount_promo_open/", new RequestParams(), product, new OnOk() {
            @Override
            public void onOk(JSONObject result) {
                // The discount JSON string goes to the Discount constructor, and the resulting
                // uxid decides in show whether the promo exists.
                show(product, new Discount(result.optString("discount")));
            }
        });
    }

    private void show(final Product product, final Discount discount) {
        // An empty uxid means no promo is held, so the dialog defaults to today for both days and
        // offers no delete.
        final boolean exists = !discount.getUxid().isEmpty();
        // With no promo, the early-of-day and end-of-day of this moment give the bounds of today.
        final int today = TimeFunc.getTimestamp();
        // First second of the first day and last second of the last day.
        final int[] period = {exists ? discount.getStart() : TimeFunc.getTimestampEarlyOfDay(today), exists ? discount.getEnd() : TimeFunc.getTimestampEndOfDay(today)};
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The minimum-amount block is hidden because a promo applies to every sale in its
                // period.
                dialog.findViewById(R.id.layAmount).setVisibility(View.GONE);
                final EditText edtValue = (EditText) dialog.findViewById(R.id.edtValue);
                final Switch swDiscountType = (Switch) dialog.findViewById(R.id.swDiscountType);
                edtValue.addTextChangedListener(new NumberUSDTextWatcher(edtValue));
                // A new promo starts with an empty value field; only an existing one is filled in.
                if (exists) edtValue.setText(StringFunc.toDollar(discount.getValue()));
                swDiscountType.setChecked(discount.getType().equals("PERCENTAGE"));

                // Index 0 pairs the start button with period[0], and index 1 pairs the end button
                // with period[1].
                final Button[] buttons = {(Button) dialog.findViewById(R.id.buttonStart), (Button) dialog.findViewById(R.id.buttonEnd)};
                for (int i = 0; i < 2; i++) {
                    // The anonymous listeners need a final copy of the loop index to capture.
                    final int at = i;
                    buttons[at].setText(TimeFunc.getDateInd(period[at]));
                    buttons[at].setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The picker opens on the day, month and year of the timestamp this
                            // button currently shows.
                            new MyDatePicker(mContext).open(TimeFunc.getDayInt(period[at]), TimeFunc.getMonthIdx(period[at]), TimeFunc.getYearInt(period[at]),
                                    new MyDatePicker.OnDateListener() {
                                        @Override
                                        public void onDate(int year, int month, int day) {
                                        }

                                        @Override
                                        public void onTimestamp(int timestamp) {
                                            // A picked start keeps the picker's timestamp, while a
                                            // picked end moves to the end of its day, so a promo
                                            // ending on a day covers that whole day.
                                            period[at] = at == 0 ? timestamp : TimeFunc.getTimestampEndOfDay(timestamp);
                                            buttons[at].setText(TimeFunc.getDateInd(period[at]));
                                        }
                                    });
                        }
                    });
                }

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double value = StringFunc.dollarToDouble(edtValue.getText().toString());
                        // Only the value is checked; the period is sent as chosen.
                        if (value <= 0) {
                            Toast.makeText(mContext, "Silahkan isi nilai diskon", Toast.LENGTH_LONG).show();
                            return;
                        }
                        RequestParams params = new RequestParams();
                        params.put("discount_type", swDiscountType.isChecked() ? "PERCENTAGE" : "MONEY");
                        params.put("discount_value", String.valueOf(value));
                        // Both bounds are sent as int timestamps from the period array.
                        params.put("discount_start", period[0]);
                        params.put("discount_end", period[1]);
                        // post adds product_uxid; the dialog closes only on an OK status and
                        // otherwise stays open with the server's message.
                        post("discount_promo_save/", params, product, new OnOk() {
                            @Override
                            public void onOk(JSONObject result) {
                                dialog.dismiss();
                            }
                        });
                    }
                });

                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete sends no discount uxid, only the product_uxid that post adds.
                        post("discount_promo_delete/", new RequestParams(), product, new OnOk() {
                            @Override
                            public void onOk(JSONObject result) {
                                dialog.dismiss();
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
        // Only a promo the server holds can be deleted.
        builder.title("Promo " + product.getName()).positiveAction("SIMPAN").negativeAction(exists ? "HAPUS" : null).neutralAction("BATAL")
                .contentView(R.layout.sika_frm_discount_form);
        builder.build(mContext).show();
    }

    /** Sends the action for the product and shows the server's message; onOk runs when the status is OK. */
    private void post(String action, RequestParams params, Product product, final OnOk onOk) {
        // A call made while another request of this instance runs returns at once without calling
        // onOk, so a second tap does nothing.
        if (onProcess) return;
        onProcess = true;
        AsyncHttpClient client = new AsyncHttpClient();
        client.setCookieStore(new PersistentCookieStore(mContext));
        // product_uxid is put into the caller's params, so every action, including open and
        // delete, carries it.
        params.put("product_uxid", product.getUxid());
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/product/" + action, params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                loading.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                onProcess = false;
                loading.hide();
                try {
                    JSONObject result = new JSONObject(new String(responseBody));
                    // A toast appears only for a non-empty message, so an OK answer without one
                    // proceeds silently.
                    if (!result.optString("message").isEmpty()) Toast.makeText(mContext, result.getString("message"), Toast.LENGTH_LONG).show();
                    if (result.getString("status").equals("OK")) onOk.onOk(result);
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                onProcess = false;
                loading.hide();
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }
}
