/*
 * Shows a dialog for entering a transaction prefix, posts it to the server, and passes the
 * transaction and cart list parsed from the reply to the caller. edit builds the dialog.
 * onBuildDone wires the save and cancel buttons, and a save click starts an asynchronous post. The
 * post's success handler parses the JSON, fires OnPrefix and then dismisses the dialog. A failed
 * request or a reply that does not parse only hides the loading view, so the dialog stays open for
 * another try.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.InputFilter;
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

public class TransactionRbuyPrefixForm {

    /**
     * Called only after a successful save. It receives a Transaction built from the reply's
     * transaction field and one Cart per cart_list element, in array order.
     */
    public interface OnPrefix {
        void onResponse(Transaction transaction, LinkedList<Cart> cartLinkedList);
    }

    Transaction mTransaction = new Transaction();
    Context mContext;
    AppPreferences appPreferences;

    /**
     * The context is used to show the dialog and for the cookie store, loading view and
     * preferences, so it has to be one that can host a dialog, such as an Activity.
     */
    public TransactionRbuyPrefixForm(Context context) {
        mContext = context;

        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Returns as soon as the dialog is shown. The result arrives later through onPrefix, and only
     * if the server reply parses fully.
     */
    public void edit(Transaction transaction, final OnPrefix onPrefix) {

        mTransaction = transaction;

        final Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {

                // The dialog takes the full width, and its height fits the content.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionPrefix = (EditText) dialog.findViewById(R.id.edtTransactionPrefix);

                // AllCaps upper-cases letters as they are entered, so typing inv posts INV.
                edtTransactionPrefix.setFilters(new InputFilter[]{new InputFilter.AllCaps()});

                // The field starts empty rather than showing the current prefix.
                edtTransactionPrefix.setText("");



                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The trimmed text is posted even when it is empty, because no check is
                        // made here.
                        String prefixNumber = edtTransactionPrefix.getText().toString().trim();

                        // Each save click creates a fresh loading view, client and cookie store.
                        final LoadingView loadingView = new LoadingView(mContext);

                        AsyncHttpClient client = new AsyncHttpClient();

                        // Cookies kept by PersistentCookieStore from earlier responses go out with
                        // this post, and cookies from the reply are stored.
                        PersistentCookieStore myCookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(myCookieStore);

                        RequestParams params_setting_request = new RequestParams();
                        params_setting_request.put("prefix_number", prefixNumber);

                        client.post(new AppPreferences(mContext).getString("protocolHost","https://") + "shop.example/owner_api_v2/rbuy/transaction_prefix_update/", params_setting_request, new AsyncHttpResponseHandler() {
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

                                    // getString throws JSONException when transaction or cart_list
                                    // is missing, and that skips both the callback and the
                                    // dismiss.
                                    String transactionVar      = jsonObject.getString("transaction");
                                    Transaction transaction    = new Transaction(transactionVar);

                                    String cartListVar         = jsonObject.getString("cart_list");
                                    JSONArray cartJsonArray    = new JSONArray(cartListVar);
                                    LinkedList<Cart> cartLinkedList   = new LinkedList<>();
                                    // Each element is read as a string and handed to Cart, so an
                                    // array of 3 yields 3 carts in order. An empty array gives an
                                    // empty list, never null.
                                    if (cartJsonArray.length() > 0) {
                                        for (int i = 0; i < cartJsonArray.length(); i++) {
                                            String cartClient   = cartJsonArray.getString(i);
                                            Cart cart           = new Cart(cartClient);
                                            cartLinkedList.add(cart);
                                        }
                                    }

                                    // The callback runs before the dismiss, so the caller can
                                    // refresh its views while the dialog is still on screen.
                                    onPrefix.onResponse(transaction, cartLinkedList);

                                    dialog.dismiss();
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                                // Only the loading view is hidden here. The dialog stays open and
                                // no callback fires.
                                loadingView.hide();
                            }
                        });
                    }
                });

                // Cancel closes the dialog without sending anything.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Focusing the field selects its content, so typing replaces it.
                edtTransactionPrefix.setSelectAllOnFocus(true);
                edtTransactionPrefix.requestFocus();
            }

        };

        builder.title("Edit Prefix Nomor Transaksi").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_transaction_prefix_form);
        builder.build(mContext).show();
    }

}
