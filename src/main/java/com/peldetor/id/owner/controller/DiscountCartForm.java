/*
 * Builds a dialog for a cart discount's minimum amount, value and type, checks that both numbers
 * are above zero, and posts them to a save action for a new discount or an update action for an
 * existing one. add and edit both go through open, which chooses between save and update by
 * whether the discount's uxid is empty. The onProcess flag is shared by every dialog this instance
 * opens, and it blocks a second post until the first one answers or fails. The Loading view shows
 * for that time. Only a response whose status is OK closes the dialog and passes the parsed
 * product and discount list to onResponse.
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
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.Switch;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds or changes a shopping discount of a product: from a minimum amount bought, the price drops by a value (money per
 * unit, or percent). onResponse receives the product and all its discounts as the server holds them after the save.
 */
public class DiscountCartForm {

    /**
     * Called at most once per successful save, right after the dialog is dismissed, with data
     * parsed from the server's answer.
     */
    public interface OnDiscount {
        void onResponse(Product product, LinkedList<Discount> discountList);
    }

    Context mContext;
    Loading loading;
    /**
     * Set when a post starts and cleared in both onSuccess and onFailure; while it is set, further
     * SIMPAN taps send nothing.
     */
    boolean onProcess = false;

    public DiscountCartForm(Context context) {
        mContext = context;
        loading = new Loading(context);
    }

    /**
     * open treats a discount with an empty uxid as new, and only in that case is this product's
     * uxid sent.
     */
    public void add(Product product, OnDiscount onDiscount) {
        open("Tambah Diskon", product.getUxid(), new Discount(), onDiscount);
    }

    public void edit(Discount discount, OnDiscount onDiscount) {
        // No product uxid is passed, because an existing discount is updated by its own uxid.
        open("Ubah Diskon", "", discount, onDiscount);
    }

    /** A new discount is saved for productUxid, an existing one updated by its uxid. */
    private void open(String title, final String productUxid, final Discount discount, final OnDiscount onDiscount) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The same layout serves the promo form; here the period block is hidden, since a
                // cart discount is bounded by a minimum amount instead of dates.
                dialog.findViewById(R.id.layPeriod).setVisibility(View.GONE);
                final EditText edtAmount = (EditText) dialog.findViewById(R.id.edtAmount);
                final EditText edtValue = (EditText) dialog.findViewById(R.id.edtValue);
                final Switch swDiscountType = (Switch) dialog.findViewById(R.id.swDiscountType);
                edtAmount.addTextChangedListener(new NumberUSDTextWatcher(edtAmount));
                edtValue.addTextChangedListener(new NumberUSDTextWatcher(edtValue));
                // A value of zero or less leaves the field blank instead of showing it.
                if (discount.getAmount() > 0) edtAmount.setText(StringFunc.toDollar(discount.getAmount()));
                if (discount.getValue() > 0) edtValue.setText(StringFunc.toDollar(discount.getValue()));
                // Checked means percent and unchecked means money per unit, the same mapping used
                // for discount_type on save.
                swDiscountType.setChecked(discount.getType().equals("PERCENTAGE"));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Both numbers must be above zero before anything is sent; each failed
                        // check shows its own toast and keeps the dialog open.
                        double amount = StringFunc.dollarToDouble(edtAmount.getText().toString());
                        double value = StringFunc.dollarToDouble(edtValue.getText().toString());
                        if (amount <= 0) {
                            Toast.makeText(mContext, "Silahkan isi jumlah minimal", Toast.LENGTH_LONG).show();
                            return;
                        }
                        if (value <= 0) {
                            Toast.makeText(mContext, "Silahkan isi nilai diskon", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // This check comes after validation, so rejected input never sets the
                        // flag; a tap during an unfinished post returns without a second request.
                        if (onProcess) return;
                        onProcess = true;

                        AsyncHttpClient client = new AsyncHttpClient();
                        // The persistent store lets the request carry cookies that earlier
                        // requests of the app saved.
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        // For example, an empty uxid sends product_uxid and posts to
                        // discount_cart_save/, while a set uxid sends discount_uxid and posts to
                        // discount_cart_update/.
                        if (discount.getUxid().isEmpty()) params.put("product_uxid", productUxid);
                        else params.put("discount_uxid", discount.getUxid());
                        params.put("discount_type", swDiscountType.isChecked() ? "PERCENTAGE" : "MONEY");
                        // Numbers are sent through String.valueOf, so an amount of 5 goes out as
                        // "5.0".
                        params.put("discount_amount", String.valueOf(amount));
                        params.put("discount_value", String.valueOf(value));
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/product/"
                                + (discount.getUxid().isEmpty() ? "discount_cart_save/" : "discount_cart_update/"), params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // The flag is cleared and the loading view hidden before parsing,
                                // so an unreadable response still lets the user try again.
                                onProcess = false;
                                loading.hide();
                                try {
                                    JSONObject result = new JSONObject(new String(responseBody));
                                    // The server's message is shown whatever the status; with a
                                    // status other than OK the dialog stays open.
                                    Toast.makeText(mContext, result.optString("message"), Toast.LENGTH_LONG).show();
                                    if (!result.getString("status").equals("OK")) return;
                                    LinkedList<Discount> discountList = new LinkedList<>();
                                    // discount_list is read as a string and then parsed as an
                                    // array, and each element string becomes one Discount.
                                    JSONArray list = new JSONArray(result.getString("discount_list"));
                                    for (int i = 0; i < list.length(); i++) discountList.add(new Discount(list.getString(i)));
                                    // The dialog is dismissed only after every element has parsed,
                                    // so a JSONException keeps it open and shows the connection
                                    // toast instead.
                                    dialog.dismiss();
                                    onDiscount.onResponse(new Product(result.getString("product")), discountList);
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
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        // The content layout is set on the builder here, and onBuildDone then looks up its views
        // inside it.
        builder.title(title).positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_discount_form);
        builder.build(mContext).show();
    }
}
