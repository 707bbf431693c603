/*
 * Shows a form for editing a transaction's shipping contact and address and saves it to the
 * server. edit stores the caller's transaction, fills eight text boxes from it and wires three
 * buttons. SIMPAN copies the trimmed fields into the transaction, posts them and, on a parsable
 * reply, passes the server's transaction and cart list to OnShipping before closing. BERSIHKAN
 * empties the boxes and BATAL closes. The transaction changes in place before the server answers,
 * so it keeps the edits even when saving fails.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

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

public class TransactionMsoShippingAddressForm {
    Context mContext;
    /**
     * The listeners read this field when clicked, so they act on the transaction from the latest
     * edit call. It is the caller's object and is edited directly.
     */
    Transaction mTransaction = new Transaction();
    AppPreferences appPreferences;

    public TransactionMsoShippingAddressForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * Receives a new transaction built from the server reply, not the object passed to edit, plus
     * the reply's cart list.
     */
    public interface OnShipping {
        void onResponse(Transaction transaction, LinkedList<Cart> carts);
    }

    public void edit(final Transaction transaction, final OnShipping onShipping) {
        this.mTransaction = transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

                // Each box starts with the transaction's current value. The layout must provide
                // all eight ids, because each lookup is used without a null check.
                final EditText edtTransactionShippingRealname = (EditText) dialog.findViewById(R.id.edtTransactionShippingRealname);
                edtTransactionShippingRealname.setText(mTransaction.getShippingRealname());

                final EditText edtTransactionShippingPhone = (EditText) dialog.findViewById(R.id.edtTransactionShippingPhone);
                edtTransactionShippingPhone.setText(mTransaction.getShippingPhone());

                final EditText edtTransactionShippingEmail = (EditText) dialog.findViewById(R.id.edtTransactionShippingEmail);
                edtTransactionShippingEmail.setText(mTransaction.getShippingEmail());

                final EditText edtTransactionShippingAddress1 = (EditText) dialog.findViewById(R.id.edtTransactionShippingAddress1);
                edtTransactionShippingAddress1.setText(mTransaction.getShippingAddress1());

                final EditText edtTransactionShippingAddress2 = (EditText) dialog.findViewById(R.id.edtTransactionShippingAddress2);
                edtTransactionShippingAddress2.setText(mTransaction.getShippingAddress2());

                final EditText edtTransactionShippingAddress3 = (EditText) dialog.findViewById(R.id.edtTransactionShippingAddress3);
                edtTransactionShippingAddress3.setText(mTransaction.getShippingAddress3());

                final EditText edtTransactionShippingAddress4 = (EditText) dialog.findViewById(R.id.edtTransactionShippingAddress4);
                edtTransactionShippingAddress4.setText(mTransaction.getShippingAddress4());

                final EditText edtTransactionShippingAddress5 = (EditText) dialog.findViewById(R.id.edtTransactionShippingAddress5);
                edtTransactionShippingAddress5.setText(mTransaction.getShippingAddress5());
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All eight fields are trimmed and copied into the caller's transaction
                        // before the request, with no checks. Blank fields are stored and sent as
                        // empty strings, and the edits remain even if saving fails.
                        mTransaction.setShippingRealname(edtTransactionShippingRealname.getText().toString().trim());
                        mTransaction.setShippingPhone(edtTransactionShippingPhone.getText().toString().trim());
                        mTransaction.setShippingEmail(edtTransactionShippingEmail.getText().toString().trim());
                        mTransaction.setShippingAddress1(edtTransactionShippingAddress1.getText().toString().trim());
                        mTransaction.setShippingAddress2(edtTransactionShippingAddress2.getText().toString().trim());
                        mTransaction.setShippingAddress3(edtTransactionShippingAddress3.getText().toString().trim());
                        mTransaction.setShippingAddress4(edtTransactionShippingAddress4.getText().toString().trim());
                        mTransaction.setShippingAddress5(edtTransactionShippingAddress5.getText().toString().trim());

                        final LoadingView loadingView = new LoadingView(mContext);
                        AsyncHttpClient client = new AsyncHttpClient();

                        PersistentCookieStore cookieStore = new PersistentCookieStore(mContext);
                        client.setCookieStore(cookieStore);
                        RequestParams requestParams = new RequestParams();
                        // The request carries ten values: the eight edited fields plus
                        // shipping_code and shipping_company. This form cannot change those two,
                        // so they are sent as the transaction already holds them.
                        requestParams.put("shipping_realname", mTransaction.getShippingRealname());
                        requestParams.put("shipping_code", mTransaction.getShippingCode());
                        requestParams.put("shipping_phone", mTransaction.getShippingPhone());
                        requestParams.put("shipping_company", mTransaction.getShippingCompany());
                        requestParams.put("shipping_email", mTransaction.getShippingEmail());
                        requestParams.put("shipping_address1", mTransaction.getShippingAddress1());
                        requestParams.put("shipping_address2", mTransaction.getShippingAddress2());
                        requestParams.put("shipping_address3", mTransaction.getShippingAddress3());
                        requestParams.put("shipping_address4", mTransaction.getShippingAddress4());
                        requestParams.put("shipping_address5", mTransaction.getShippingAddress5());
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/mso/shipping_address_update/", requestParams, new AsyncHttpResponseHandler() {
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
                                    // The reply needs a "transaction" value and a "cart_list" JSON
                                    // array, each entry passed to Cart as text. If either is
                                    // missing or malformed, the empty catch skips the callback and
                                    // dismiss, and the dialog stays open without a message.
                                    String transaction_data = jObject.getString("transaction");
                                    Transaction transaction = new Transaction(transaction_data);
                                    String cart_list_data = jObject.getString("cart_list");
                                    JSONArray jsonArray = new JSONArray(cart_list_data);
                                    LinkedList<Cart> cartList = new LinkedList<>();
                                    // An empty cart_list gives an empty list, which is still
                                    // passed to the callback.
                                    if (jsonArray.length() > 0) {
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String cart_data = jsonArray.getString(i);
                                            Cart cartTemp = new Cart(cart_data);
                                            cartList.add(cartTemp);
                                        }
                                    }
                                    onShipping.onResponse(transaction, cartList);


                                    // Dismiss follows the callback, so the dialog is still on
                                    // screen while the caller applies the returned data.
                                    dialog.dismiss();
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // On a network or HTTP error only the spinner goes away. The
                                // dialog stays open for another try, and the transaction already
                                // holds the typed values.
                                loadingView.hide();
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
                // Clearing affects only the text boxes. The transaction keeps its old values until
                // SIMPAN copies the now-empty fields into it.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        edtTransactionShippingRealname.setText("");
                        edtTransactionShippingPhone.setText("");
                        edtTransactionShippingEmail.setText("");
                        edtTransactionShippingAddress1.setText("");
                        edtTransactionShippingAddress2.setText("");
                        edtTransactionShippingAddress3.setText("");
                        edtTransactionShippingAddress4.setText("");
                        edtTransactionShippingAddress5.setText("");
                    }
                });
                // Focus starts on the name field with its text selected, so it can be overwritten
                // at once.
                edtTransactionShippingRealname.setSelectAllOnFocus(true);
                edtTransactionShippingRealname.requestFocus();
            }
        };
        // The positive, negative and neutral labels set here match the three click handlers
        // registered in onBuildDone: save, clear and cancel.
        builder.title("Edit Alamat Pengiriman").positiveAction("SIMPAN")
                .negativeAction("BERSIHKAN")
                .neutralAction("BATAL").contentView(R.layout.sika_frm_transaction_shipping_address_form);
        builder.build(mContext).show();
    }
}
