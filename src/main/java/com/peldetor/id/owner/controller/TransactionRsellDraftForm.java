/*
 * Asks for a draft name and saves the current sale transaction under that name on the server, then
 * hands back the transaction and carts parsed from the reply. open fills the field with the
 * existing draft name, or with the transaction number when there is none. Enter on the keyboard or
 * keypad triggers the same path as the save button. A non-blank name is posted. After the reply
 * parses, the caller's Transaction gets the new draft name and DRAFT status, OnDraft fires and the
 * dialog closes. The caller's object is therefore touched only on a parsed success.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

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

public class TransactionRsellDraftForm {

    /**
     * Receives the transaction parsed from the reply, not the one passed to open, together with
     * one Cart per cart_list element in array order.
     */
    public interface OnDraft {
        void onResponse(Transaction transaction, LinkedList<Cart> cartLinkedList);
    }

    Transaction mTransaction = new Transaction();
    Context mContext;
    AppPreferences appPreferences;

    /**
     * The context must be able to host a dialog, because it is used for the dialog as well as for
     * the cookie store and loading view.
     */
    public TransactionRsellDraftForm(Context context) {
        mContext = context;

        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Keeps a reference to the caller's transaction, which later gets the draft name and status.
     * The method returns once the dialog is shown.
     */
    public void open(Transaction transaction, final OnDraft onDraft) {

        mTransaction = transaction;

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionDraftName = (EditText) dialog.findViewById(R.id.edtTransactionDraftName);

                String draftNameText = mTransaction.getDraftName();
                // TextUtils.isEmpty covers both null and "". For example, with no draft name and
                // number T-001, the field shows T-001.
                edtTransactionDraftName.setText(TextUtils.isEmpty(draftNameText) ? mTransaction.getNumber() : draftNameText);



                // Pressing Enter saves without needing to tap the button.
                edtTransactionDraftName.setOnKeyListener(new View.OnKeyListener() {
                    @Override
                    public boolean onKey(View v, int keyCode, KeyEvent event) {

                        // Only key-down is handled, so one press saves once instead of again on
                        // key-up. Enter and numpad Enter are checked separately but both call the
                        // positive click.
                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                            dialog.positiveActionPerformClick();
                            return true;
                        }

                        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)) {
                            dialog.positiveActionPerformClick();
                            return true;
                        }

                        // Any other key returns false, so the field still receives it as typed
                        // input.
                        return false;
                    }
                });


                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The name is trimmed before both the blank check and the post, so "  Meja
                        // 1 " is sent as "Meja 1".
                        final String newDraftName = edtTransactionDraftName.getText().toString().trim();

                        // A blank or all-space name does nothing: no request is made and the
                        // dialog stays open.
                        if (!TextUtils.isEmpty(newDraftName)) {

                            final LoadingView loadingView = new LoadingView(mContext);

                            AsyncHttpClient client = new AsyncHttpClient();

                            PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                            // Cookies stored from earlier responses are sent with this post.
                            client.setCookieStore(myCookieStore);

                            RequestParams params_setting_request = new RequestParams();
                            params_setting_request.put("draft_name", newDraftName);

                            client.post(new AppPreferences(mContext).getString("protocolHost","https://") + "shop.example/owner_api_v2/rsell/draft_save/", params_setting_request, new AsyncHttpResponseHandler() {
                                @Override
                                public void onStart() {
                                    loadingView.show();
                                }

                                @Override
                                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                    loadingView.hide();

                                    // The bytes are decoded with the platform default charset.
                                    String response = new String(responseBody);
                                    try {

                                        JSONObject  jsonObject     = new JSONObject(response);

                                        // A missing transaction or cart_list key throws
                                        // JSONException, and then the caller's object is not
                                        // updated, no callback fires and the dialog stays open.
                                        String transactionVar      = jsonObject.getString("transaction");
                                        Transaction transaction    = new Transaction(transactionVar);

                                        String cartListVar         = jsonObject.getString("cart_list");
                                        JSONArray cartJsonArray    = new JSONArray(cartListVar);
                                        LinkedList<Cart> cartLinkedList   = new LinkedList<>();
                                        // An empty cart_list gives an empty list. Otherwise each
                                        // element's string is passed to Cart.
                                        if (cartJsonArray.length() > 0) {
                                            for (int i = 0; i < cartJsonArray.length(); i++) {
                                                String cartClient   = cartJsonArray.getString(i);
                                                Cart cart           = new Cart(cartClient);
                                                cartLinkedList.add(cart);
                                            }
                                        }

                                        // These writes happen only after the whole reply has
                                        // parsed, and they change the Transaction the caller
                                        // passed to open. The Transaction given to the callback is
                                        // a different object built from the reply.
                                        mTransaction.setDraftName(newDraftName);
                                        mTransaction.setStatus("DRAFT");
                                        // The callback runs before the dismiss.
                                        onDraft.onResponse(transaction, cartLinkedList);

                                        dialog.dismiss();
                                    } catch (JSONException e) {
                                    }
                                }

                                @Override
                                public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                    // A failure only hides the loading view. The dialog stays
                                    // open.
                                    loadingView.hide();
                                }
                            });
                        }
                    }
                });

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancel closes the dialog without posting and without changing the
                        // transaction.
                        dialog.dismiss();
                    }
                });

                // Selecting all on focus means typing replaces the proposed name instead of
                // appending to it.
                edtTransactionDraftName.setSelectAllOnFocus(true);
                edtTransactionDraftName.requestFocus();

            }

        };

        builder.title("Simpan Ke Antrian").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_transaction_draft_form);
        builder.build(mContext).show();
    }

}
