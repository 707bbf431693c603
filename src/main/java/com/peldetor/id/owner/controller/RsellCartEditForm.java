/*
 * Edits the amount and note of one returned cart line in a dialog and sends them to the server. It
 * then hands back the transaction and full cart list that the server returns. The cart passed to
 * open is held in mCart, so the dialog callbacks can read its uxid, name, unit, amount and note.
 * Plus and minus buttons change the amount field in steps of one. Saving validates the amount,
 * posts it, and closes the dialog only once a complete OK reply has been parsed.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.ImageButton;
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
 * Dialog for the amount and note of one returned line. Saving posts rsell/cart_simple_update; the server's transaction
 * and cart list go to OnEdit, a refusal (e.g. more than was sold) is toasted and leaves the dialog open.
 */
public class RsellCartEditForm {
    Context mContext;
    /**
     * Replaced by each open; the empty Cart only covers the time before the first open.
     */
    Cart mCart = new Cart();

    public interface OnEdit {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    public RsellCartEditForm(Context context) {
        mContext = context;
    }

    public void open(Cart cart, final OnEdit onEdit) {
        mCart = cart;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((TextView) dialog.findViewById(R.id.txtProductName)).setText(mCart.getProductName());
                ((TextView) dialog.findViewById(R.id.txtProductUnit)).setText(mCart.getProductUnit());
                final EditText edtCartAmount = (EditText) dialog.findViewById(R.id.edtCartAmount);
                edtCartAmount.setText(StringFunc.toDollar(mCart.getAmount()));
                final EditText edtCartNote = (EditText) dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(mCart.getNote());
                ((ImageButton) dialog.findViewById(R.id.buttonMinus)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double amount = StringFunc.dollarToDouble(edtCartAmount.getText().toString());
                        // Steps down only while the amount exceeds 1: 3 becomes 2 and 1 stays 1,
                        // but 1.5 becomes 0.5, which the save check still accepts.
                        if (amount > 1) edtCartAmount.setText(StringFunc.toDollar(amount - 1));
                    }
                });
                ((ImageButton) dialog.findViewById(R.id.buttonPlus)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Increments with no upper limit; whether the amount is allowed is decided
                        // by the server on save.
                        edtCartAmount.setText(StringFunc.toDollar(StringFunc.dollarToDouble(edtCartAmount.getText().toString()) + 1));
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        double amount = StringFunc.dollarToDouble(edtCartAmount.getText().toString().trim());
                        // A zero or negative amount stops here, and no request is sent.
                        if (amount <= 0) {
                            Toast.makeText(mContext, "Jumlah harus lebih dari 0", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // A new loading view for each save, shown when the request starts and
                        // hidden on both success and failure.
                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        params.put("cart_uxid", mCart.getUxid());
                        params.put("cart_amount", StringFunc.toDollar(amount));
                        params.put("cart_note", edtCartNote.getText().toString().trim());
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/rsell/cart_simple_update/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                loadingView.hide();
                                try {
                                    JSONObject obj = new JSONObject(new String(responseBody));
                                    // A non-OK status shows the server's message and returns
                                    // before dismissing; if the message key is missing, the throw
                                    // lands in the invalid-response toast instead.
                                    if (!obj.getString("status").equals("OK")) {
                                        Toast.makeText(mContext, obj.getString("message"), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // The transaction and each cart_list element are read as
                                    // strings and parsed by the model constructors; a missing key
                                    // or wrong type drops to the catch, so onEdit is not called
                                    // and the dialog stays open.
                                    Transaction transaction = new Transaction(obj.getString("transaction"));
                                    JSONArray cartArray = obj.getJSONArray("cart_list");
                                    LinkedList<Cart> cartList = new LinkedList<>();
                                    for (int i = 0; i < cartArray.length(); i++) cartList.add(new Cart(cartArray.getString(i)));
                                    // onEdit runs before the dismiss and receives the full cart
                                    // list, not only the edited line.
                                    onEdit.onResponse(transaction, cartList);
                                    dialog.dismiss();
                                } catch (JSONException e) {
                                    Toast.makeText(mContext, "Respon server tidak valid, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                loadingView.hide();
                                // Network or HTTP errors leave the dialog open with the entered
                                // values, ready for a retry.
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
                edtCartAmount.setSelectAllOnFocus(true);
                // Focus lands on the amount with its text selected, so typing replaces it.
                edtCartAmount.requestFocus();
            }
        };
        builder.title("Edit Retur").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_ms_cart_edit_simple_form);
        builder.build(mContext).show();
    }
}
