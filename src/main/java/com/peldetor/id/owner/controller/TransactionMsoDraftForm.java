/*
 * Shows a dialog that asks for a name for a transaction's draft and saves the draft on the server.
 * open stores the caller's transaction, fills the name box and wires Enter, SIMPAN and BATAL.
 * SIMPAN posts the name; when the reply parses, it marks the caller's transaction as a draft and
 * passes the server's transaction and carts to OnDraft before the dialog closes. A failed or
 * unparsable reply leaves the dialog open so the user can try again.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionMsoDraftForm {
    Context mContext;
    /**
     * The listeners read this field when they run, so they act on the transaction from the latest
     * open call. That is the caller's own object, changed in place.
     */
    Transaction mTransaction = new Transaction();
    AppPreferences appPreferences;

    public TransactionMsoDraftForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * The transaction given here is a new object built from the server reply, separate from the
     * one passed to open.
     */
    public interface OnDraft {
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }

    public void open(final Transaction transaction, final OnDraft onDraft) {
        this.mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionDraftName = (EditText) dialog.findViewById(R.id.edtTransactionDraftName);
                String draftName = mTransaction.getDraftName();
                // Uses the saved draft name, or the transaction number when the name is null or
                // empty, so saving straight away uses the number as the name.
                edtTransactionDraftName.setText(TextUtils.isEmpty(draftName) ? mTransaction.getNumber() : draftName);
                edtTransactionDraftName.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        // Enter on the main keyboard and on the numeric keypad both press SIMPAN.
                        // Only key-down triggers it, so one press saves once, and returning true
                        // consumes the key. Other keys return false and reach the field normally.
                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_ENTER:
                                    dialog.positiveActionPerformClick();
                                    return true;
                            }
                        }

                        if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            switch (keyCode) {
                                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                                    dialog.positiveActionPerformClick();
                                    return true;
                            }
                        }

                        return false;
                    }
                });
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Name and status are written to the caller's transaction only once the
                        // server has saved the draft.
                        final String draftName = edtTransactionDraftName.getText().toString().trim();
                        // A name that is empty or all whitespace does nothing: no request is sent
                        // and the dialog stays open.
                        if (!TextUtils.isEmpty(draftName)) {
                            final LoadingView loadingView = new LoadingView(mContext);
                            AsyncHttpClient client = new AsyncHttpClient();

                            PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
                            client.setCookieStore(cookieStore);
                            RequestParams requestParams = new RequestParams();
                            requestParams.put("draft_name", draftName);
                            client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/mso/draft_save/", requestParams, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    loadingView.show();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                    loadingView.hide();
                                    String reponse_string = new String(response);
                                    JSONObject jObject;
                                    try {
                                        jObject = new JSONObject(reponse_string);
                                        // The reply must hold a "transaction" value and a
                                        // "cart_list" JSON array whose entries are passed to Cart
                                        // as text. A missing key or bad JSON throws and falls to
                                        // the catch below.
                                        String transaction_data = jObject.getString("transaction");
                                        Transaction transaction = new Transaction(transaction_data);
                                        String cart_list_data = jObject.getString("cart_list");
                                        JSONArray jsonArray = new JSONArray(cart_list_data);
                                        LinkedList<Cart> cartList = new LinkedList<>();
                                        // An empty array leaves cartList empty, and the callback
                                        // still receives it.
                                        if (jsonArray.length() > 0) {
                                            for (int i = 0; i < jsonArray.length(); i++) {
                                                String cart_data = jsonArray.getString(i);
                                                Cart cartTemp = new Cart(cart_data);
                                                cartList.add(cartTemp);
                                            }
                                        }
                                        // These lines come after all parsing has succeeded, so a
                                        // bad reply leaves the caller's transaction unchanged.
                                        mTransaction.setDraftName(draftName);
                                        mTransaction.setStatus("DRAFT");
                                        onDraft.onResponse(transaction, cartList);


                                        // Dismiss follows the callback, so the dialog is still
                                        // showing while the caller applies the returned data.
                                        dialog.dismiss();
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                        // On a parse error the dialog stays open with the typed
                                        // name, and a toast tells the user the draft was not
                                        // saved.
                                        Toast.makeText(mContext, "Gagal menyimpan draft", Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] response, Throwable error) {
                                    // A network or HTTP error only hides the spinner. The dialog
                                    // stays open with no message, and the transaction is not
                                    // changed.
                                    loadingView.hide();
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
                // Selecting all on focus lets the user type over the prefilled name at once.
                edtTransactionDraftName.setSelectAllOnFocus(true);
                edtTransactionDraftName.requestFocus();
            }
        };
        builder.title("Simpan Ke Antrian").positiveAction("SIMPAN")
                .neutralAction("BATAL").contentView(R.layout.sika_frm_transaction_draft_form);
        builder.build(mContext).show();
    }
}
