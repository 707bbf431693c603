/*
 * Shows a dialog for editing the shipping recipient of a sale transaction and saves it to the
 * server. edit keeps the caller's transaction, fills eight fields from its shipping getters, and
 * wires three buttons. Save copies the trimmed fields back into that transaction and posts them
 * together with the stored shipping code and company. Clear empties the fields, and cancel closes
 * the dialog. A reply that parses becomes a fresh Transaction and a list of Cart objects, which
 * are handed to OnShipping; only then is the dialog closed.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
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

public class TransactionSellShippingAddressForm {

    Context mContext;
    AppPreferences appPreferences;
    /**
     * The transaction being edited. Each call to edit replaces it, so the fields are read from,
     * and saved into, the caller's own object.
     */
    Transaction mTransaction = new Transaction();

    public TransactionSellShippingAddressForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    public void edit(Transaction transaction, final OnShipping onShipping) {
        mTransaction = transaction;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {

            @Override
            protected void onBuildDone(Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // Each field is looked up in the layout and prefilled from the matching getter.
                // The layout must contain all eight ids, otherwise setText is called on null.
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

                View.OnClickListener positiveClickListener;
                dialog.positiveActionClickListener(positiveClickListener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All eight values are written into the caller's transaction before the
                        // request, so they remain there whatever the server answers. Cleared
                        // fields become empty strings.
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
                        // PersistentCookieStore keeps cookies across app runs, so this fresh
                        // client still sends the cookies stored by earlier requests.
                        client.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();
                        // Ten fields are sent on every save. shipping_code and shipping_company
                        // cannot be edited here and are sent exactly as already stored on the
                        // transaction, so the server always receives the whole shipping record.
                        params.put("shipping_realname", mTransaction.getShippingRealname());
                        params.put("shipping_code", mTransaction.getShippingCode());
                        params.put("shipping_phone", mTransaction.getShippingPhone());
                        params.put("shipping_company", mTransaction.getShippingCompany());
                        params.put("shipping_email", mTransaction.getShippingEmail());
                        params.put("shipping_address1", mTransaction.getShippingAddress1());
                        params.put("shipping_address2", mTransaction.getShippingAddress2());
                        params.put("shipping_address3", mTransaction.getShippingAddress3());
                        params.put("shipping_address4", mTransaction.getShippingAddress4());
                        params.put("shipping_address5", mTransaction.getShippingAddress5());
                        client.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/sell/shipping_address_update/", params, new AsyncHttpResponseHandler() {
                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] utf8String) {
                                loadingView.hide();

                                // Decoded with the platform default charset, which is UTF-8 on
                                // Android.
                                String response = new String(utf8String);

                                // If the reply lacks either key or is not valid JSON, the
                                // exception is caught with no message. No callback is made and the
                                // dialog stays open.
                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    String transactionData = jsonObject.getString("transaction");
                                    Transaction transaction = new Transaction(transactionData);

                                    // Android's getString turns a non-string value into text, so
                                    // an array under cart_list is reparsed here. An empty array
                                    // still produces an empty list and a callback.
                                    String cartListData = jsonObject.getString("cart_list");
                                    JSONArray cartListJsonArray = new JSONArray(cartListData);
                                    LinkedList<Cart> cartList = new LinkedList<>();
                                    if (cartListJsonArray.length() > 0) {
                                        for (int i = 0; i < cartListJsonArray.length(); i++) {
                                            String cartData = cartListJsonArray.getString(i);
                                            Cart cart = new Cart(cartData);
                                            cartList.add(cart);
                                        }
                                    }

                                    // The callback gets the Transaction rebuilt from the reply,
                                    // not mTransaction. The dialog is dismissed only after the
                                    // callback returns.
                                    onShipping.onResponse(transaction, cartList);

                                    dialog.dismiss();

                                } catch (JSONException e) {
                                }

                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] utf8String, Throwable error) {
                                // On an HTTP or network failure only the loading view is hidden.
                                // The dialog stays open with the typed values, and the caller is
                                // not told.
                                loadingView.hide();
                            }
                        });
                    }
                });

                // Cancel makes no request. If save was pressed earlier and its request failed, the
                // caller's transaction already holds those edited values.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Clears all fields without closing the dialog
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only the on-screen fields change. The transaction keeps its values until
                        // save is pressed, and saving after a clear sends empty strings for these
                        // eight fields.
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


                // Focus starts on the recipient name with its text selected, so typing replaces
                // the old name.
                edtTransactionShippingRealname.setSelectAllOnFocus(true);
                edtTransactionShippingRealname.requestFocus();
            }
        };

        // The save, clear and cancel actions match the positive, negative and neutral listeners
        // set in onBuildDone. The layout must provide all eight shipping field ids.
        builder.title("Edit Alamat Pengiriman")
                .positiveAction("SIMPAN")
                .negativeAction("BERSIHKAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_transaction_shipping_address_form);

        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

    /**
     * Called once for each save whose reply parses, with the transaction and cart lines rebuilt
     * from the server's JSON.
     */
    public interface OnShipping {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }
}
