/*
 * Shows one stock-out line in an editable dialog and sends either its new amount and note or its
 * removal to the server. open() fills the fields from the Cart and wires the buttons. SIMPAN and
 * HAPUS both go through post(), which differs only in the action name and parameters. post()
 * parses the answer and calls OnEdit before dismissing the dialog, so the caller's lists are
 * replaced first. Nothing is kept between calls except the Context, so one instance can open any
 * number of dialogs.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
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

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog editing one stock-out line's amount and note, like MsiCartEditSimpleForm: SIMPAN posts mso/cart_simple_update,
 * HAPUS mso/cart_delete; the server's transaction and lines go to OnEdit. A refusal is toasted and the dialog stays.
 */
public class MsoCartEditSimpleForm {
    /**
     * Used for the dialog, toasts, preferences and the cookie store of every request.
     */
    Context mContext;

    /**
     * Called at most once per dialog, with the server's whole transaction and all its lines rather
     * than just the edited one.
     */
    public interface OnEdit {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    public MsoCartEditSimpleForm(Context context) {
        mContext = context;
    }

    public void open(final Cart cart, final OnEdit onEdit) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((TextView) dialog.findViewById(R.id.txtProductName)).setText(cart.getProductName());
                ((TextView) dialog.findViewById(R.id.txtProductUnit)).setText(cart.getProductUnit());
                // The watcher is attached before setText, so the initial amount passes through it
                // as any later edit does.
                final EditText edtCartAmount = dialog.findViewById(R.id.edtCartAmount);
                edtCartAmount.addTextChangedListener(new NumberUSDTextWatcher(edtCartAmount));
                edtCartAmount.setText(StringFunc.toDollar(cart.getAmount()));
                final EditText edtCartNote = dialog.findViewById(R.id.edtCartNote);
                edtCartNote.setText(cart.getNote());
                // Minus stops above zero, plus has no bound.
                dialog.findViewById(R.id.buttonMinus).setOnClickListener(v -> step(edtCartAmount, -1));
                dialog.findViewById(R.id.buttonPlus).setOnClickListener(v -> step(edtCartAmount, 1));
                // No guard against repeated taps: each tap while a request is pending sends
                // another post.
                dialog.positiveActionClickListener(v -> {
                    RequestParams params = new RequestParams();
                    params.put("cart_uxid", cart.getUxid());
                    // The amount is sent as the formatted text from the field, not parsed to a
                    // number as the order forms do.
                    params.put("cart_amount", edtCartAmount.getText().toString().trim());
                    params.put("cart_note", edtCartNote.getText().toString().trim());
                    post("cart_simple_update", params, dialog, onEdit);
                });
                // HAPUS sends only the line's uxid, so unsaved edits to amount or note are
                // dropped.
                dialog.neutralActionClickListener(v -> {
                    RequestParams params = new RequestParams();
                    params.put("cart_uxid", cart.getUxid());
                    post("cart_delete", params, dialog, onEdit);
                });
                // Selecting all on focus lets the first keystroke replace the amount instead of
                // appending to it.
                edtCartAmount.setSelectAllOnFocus(true);
                edtCartAmount.requestFocus();
            }
        };
        builder.positiveAction("SIMPAN").neutralAction("HAPUS").contentView(R.layout.sika_frm_ms_cart_edit_simple_form);
        builder.build(mContext).show();
    }

    /**
     * Parses the field, adds by, and writes back only a result above zero. For example, 3 minus
     * becomes 2, 1 minus would be 0 and is left at 1, and 0.5 plus becomes 1.5.
     */
    private void step(EditText edtCartAmount, int by) {
        double amount = StringFunc.dollarToDouble(edtCartAmount.getText().toString().trim()) + by;
        if (amount > 0) edtCartAmount.setText(StringFunc.toDollar(amount));
    }

    private void post(String action, RequestParams params, final Dialog dialog, final OnEdit onEdit) {
        final LoadingView loadingView = new LoadingView(mContext);
        AsyncHttpClient client = new AsyncHttpClient();
        // The persistent store sends the cookies kept by earlier requests with this one.
        client.setCookieStore(new PersistentCookieStore(mContext));
        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/mso/" + action + "/", params, new AsyncHttpResponseHandler() {
            @Override
            public void onStart() {
                loadingView.show();
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                loadingView.hide();
                try {
                    JSONObject obj = new JSONObject(new String(response));
                    // An answer without "transaction" is a refusal: its message is toasted and the
                    // return leaves the dialog open for another try.
                    if (!obj.has("transaction")) {
                        Toast.makeText(mContext, obj.getString("message"), Toast.LENGTH_LONG).show();
                        return;
                    }
                    JSONArray jsonArray = obj.getJSONArray("cart_list");
                    LinkedList<Cart> cartList = new LinkedList<>();
                    // Each array element is read as a string and parsed into a Cart, keeping the
                    // server's order.
                    for (int i = 0; i < jsonArray.length(); i++) cartList.add(new Cart(jsonArray.getString(i)));
                    onEdit.onResponse(new Transaction(obj.getString("transaction")), cartList);
                    dialog.dismiss();
                } catch (JSONException e) {
                    Toast.makeText(mContext, "Respon server tidak valid", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                // The dialog stays open on a network failure, so the user can press SIMPAN or
                // HAPUS again.
                loadingView.hide();
                Toast.makeText(mContext, "Koneksi gagal, silahkan coba beberapa saat lagi", Toast.LENGTH_LONG).show();
            }
        });
    }
}
