/*
 * plus, minus and StockEditForm all go through open, with sign 1, -1 or 0. The dialog shows the
 * product name and its current stock, then checks the entered amount. It posts either a signed
 * stock_amount to product_stock_add or an absolute product_stock to product_stock_edit, with the
 * persistent cookie store. On an OK status, it builds a Product from the reply and passes it to
 * onFinish. loading and onProcess live on the instance, so each instance runs one request at a
 * time across its dialogs.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Product;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.Loading;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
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

/**
 * Adds to or takes from a product's stock. The server records the movement in the stock history
 * and onFinish receives the product with its new stock.
 */
public class StockForm {

    public interface OnStock {
        void onFinish(Product product);
    }

    Context mContext;
    /**
     * A single Loading is created per instance and shown by every request this instance sends.
     */
    Loading loading;
    /**
     * Blocks a second submit while a request runs; both response callbacks clear it.
     */
    boolean onProcess = false;

    public StockForm(Context context) {
        mContext = context;
        loading = new Loading(context);
    }

    public void plus(Product product, OnStock onStock) {
        open("Tambah Stok", product, 1, onStock);
    }

    public void minus(Product product, OnStock onStock) {
        open("Kurangi Stok", product, -1, onStock);
    }

    /**
     * sign 1 or -1 moves the stock by the amount entered; sign 0 sets the stock to it (a
     * correction, StockEditForm).
     */
    void open(String title, final Product product, final int sign, final OnStock onStock) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // The dialog takes the full width, and its height follows its content.
                dialog.layoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                ((TextView) dialog.findViewById(R.id.txtProductName)).setText(product.getName());
                ((TextView) dialog.findViewById(R.id.txtStock)).setText("Stok sekarang: " + StringFunc.toDollar(product.getStock()) + " " + product.getUnit());
                ((TextView) dialog.findViewById(R.id.txtAmount)).setText(sign == 0 ? "Stok sebenarnya" : "Jumlah");
                // Both fields are final so the submit listener can read them when SIMPAN is
                // tapped.
                final EditText edtAmount = (EditText) dialog.findViewById(R.id.edtAmount);
                final EditText edtNote = (EditText) dialog.findViewById(R.id.edtNote);
                edtAmount.addTextChangedListener(new NumberUSDTextWatcher(edtAmount));
                // A correction starts from the current stock so the user edits the counted value;
                // a move starts with an empty field.
                if (sign == 0) edtAmount.setText(StringFunc.toDollar(product.getStock()));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String text = edtAmount.getText().toString().trim();
                        // The text is parsed before the empty check, but empty text is rejected
                        // right after whatever this returns.
                        double amount = StringFunc.dollarToDouble(text);
                        // A move needs an amount above zero, because the sign carries the
                        // direction; a correction accepts any non-empty value, including 0.
                        if (text.isEmpty() || (sign != 0 && amount <= 0)) {
                            Toast.makeText(mContext, "Silahkan isi jumlah stok", Toast.LENGTH_LONG).show();
                            return;
                        }
                        // Validation comes first, so an invalid entry toasts even while a request
                        // is pending, and never sets the flag.
                        if (onProcess) return;
                        onProcess = true;

                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        params.put("product_uxid", product.getUxid());
                        // String.valueOf on a double sends, for example, "12.0" for a correction
                        // to 12; minus with 5 sends stock_amount "-5.0".
                        if (sign == 0) params.put("product_stock", String.valueOf(amount));
                        else params.put("stock_amount", String.valueOf(sign * amount));
                        // The note is sent even when it is empty.
                        params.put("stock_note", edtNote.getText().toString().trim());
                        // The endpoint is chosen by the same sign test as the parameter name, so
                        // the two always match.
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "api.example/owner_api_v2/product/"
                                + (sign == 0 ? "product_stock_edit/" : "product_stock_add/"), params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loading.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // The flag is cleared before parsing, so a malformed reply does
                                // not block later submits.
                                onProcess = false;
                                loading.hide();
                                try {
                                    JSONObject result = new JSONObject(new String(responseBody));
                                    // optString turns a missing message into an empty toast; a
                                    // missing status or product throws and ends in the catch.
                                    Toast.makeText(mContext, result.optString("message"), Toast.LENGTH_LONG).show();
                                    // A refused change keeps the dialog open for editing.
                                    if (result.getString("status").equals("OK")) {
                                        dialog.dismiss();
                                        onStock.onFinish(new Product(result.getString("product")));
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, "Terjadi kesalahan, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // After a failure the dialog stays open, and SIMPAN sends the
                                // request again.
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
                // Selecting all on focus lets typing replace the prefilled correction value.
                edtAmount.setSelectAllOnFocus(true);
                edtAmount.requestFocus();
            }
        };
        builder.title(title).positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_stock_form);
        builder.build(mContext).show();
    }
}
