/*
 * Shows a dialog for editing a transaction's shipping contact and address and saves them to the
 * server. onBuildDone prefills name, phone, email and five address lines from the given
 * Transaction and wires three buttons. Save copies the trimmed fields into that same Transaction
 * and posts them, cancel closes the dialog, and clear blanks the fields without saving. When the
 * reply parses, the server's Transaction and cart list go to the OnShipping callback and the
 * dialog closes.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;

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

public class TransactionBuyShippingAddressForm {
    Context mContext;
    /**
     * Each edit call replaces this with the caller's object, so the setters in the save handler
     * change the caller's Transaction directly.
     */
    Transaction mTransaction = new Transaction();

    AppPreferences appPreferences;

    /**
     * Receives the server's version of the transaction and its carts; it is called only after a
     * reply parses.
     */
    public interface OnShipping { void onResponse(Transaction transaction, LinkedList<Cart> carts); }

    public TransactionBuyShippingAddressForm(Context mContext){
        this.mContext = mContext;
        appPreferences = new AppPreferences(this.mContext);
    }

    public void edit(final Transaction _transaction, final OnShipping onShipping){
        mTransaction = _transaction;
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog){
                // -1 and -2 are the values Android uses for MATCH_PARENT and WRAP_CONTENT: full
                // width, with height fitted to the content.
                dialog.layoutParams(-1, -2);

                final EditText edtTransactionShippingRealname = (EditText) dialog.findViewById(R.id.edtTransactionShippingRealname);
                // Prefills from the Transaction given to edit, so reopening with the same object
                // shows the values last saved into it.
                edtTransactionShippingRealname.setText(mTransaction.getShippingRealname());

                final EditText edtTransactionShippingPhone = (EditText) dialog.findViewById(R.id.edtTransactionShippingPhone);
                edtTransactionShippingPhone.setText(mTransaction.getShippingPhone());

                final EditText edtTransactionShippingEmail = (EditText) dialog.findViewById(R.id.edtTransactionShippingEmail);
                edtTransactionShippingEmail.setText(mTransaction.getShippingEmail());


                // The five address widgets map one-to-one onto ShippingAddress1 to
                // ShippingAddress5, both here and in the request.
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
                    public void onClick(View view) {
                        // The edits are written into the caller's Transaction before the request
                        // is sent, so that object holds them even if the post fails or the reply
                        // does not parse.
                        mTransaction.setShippingRealname(edtTransactionShippingRealname.getText().toString().trim());
                        mTransaction.setShippingPhone(edtTransactionShippingPhone.getText().toString().trim());
                        mTransaction.setShippingEmail(edtTransactionShippingEmail.getText().toString().trim());
                        mTransaction.setShippingAddress1(edtTransactionShippingAddress1.getText().toString().trim());
                        mTransaction.setShippingAddress2(edtTransactionShippingAddress2.getText().toString().trim());
                        mTransaction.setShippingAddress3(edtTransactionShippingAddress3.getText().toString().trim());
                        mTransaction.setShippingAddress4(edtTransactionShippingAddress4.getText().toString().trim());
                        mTransaction.setShippingAddress5(edtTransactionShippingAddress5.getText().toString().trim());

                        final LoadingView loadingView;
                        loadingView = new LoadingView(mContext);

                        AsyncHttpClient client = new AsyncHttpClient();

                        // Sends cookies persisted by earlier requests that used a
                        // PersistentCookieStore on this context.
                        client.setCookieStore(new PersistentCookieStore(mContext));

                        RequestParams params = new RequestParams();
                        // Ten fields are posted. Eight are the edited ones; shipping_code and
                        // shipping_company are not shown in the dialog and are sent as the
                        // Transaction already holds them.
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

                        String url = new AppPreferences(mContext).getString("protocolHost", "https://") + "store.example/owner_api_v2/buy/shipping_address_update/";
                        client.post(url, params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                loadingView.hide();

                                String response = new String(responseBody);
                                try {
                                    JSONObject jsonObject = new JSONObject(response);

                                    String result;
                                    Transaction _transaction;

                                    result = jsonObject.getString("transaction");
                                    // getString returns the value as text, so a nested JSON object
                                    // reaches the Transaction constructor as its JSON string.
                                    _transaction = new Transaction(result);

                                    result = jsonObject.getString("cart_list");
                                    JSONArray jsonArray = new JSONArray(result);
                                    LinkedList<Cart> _carts = new LinkedList<>();
                                    // Builds one Cart per array element. Two entries run i = 0 and
                                    // 1 and give two carts; an empty array gives an empty list,
                                    // and the callback still runs.
                                    for (int i=0; jsonArray.length() > 0 && i < jsonArray.length(); i++) {
                                        result = jsonArray.getString(i);
                                        _carts.add(new Cart(result));
                                    }
                                    onShipping.onResponse(_transaction, _carts);

                                    // The dialog is dismissed only after the callback. A
                                    // JSONException skips both, leaving the dialog open with the
                                    // loading view hidden.
                                    dialog.dismiss();
                                } catch (JSONException e) {
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                                // On an HTTP or network failure the dialog stays open and no
                                // callback fires. The Transaction still holds the edits written
                                // before the post.
                                loadingView.hide();
                            }
                        });
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });
                // Clearing only empties the widgets and does not call dismiss. The Transaction is
                // untouched until save, so cancelling after a clear leaves it as it was.
                dialog.negativeActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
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

                // Focus starts on the name field with its text selected, so typing replaces it.
                edtTransactionShippingRealname.setSelectAllOnFocus(true);
                edtTransactionShippingRealname.requestFocus();
            }
        };
        // SIMPAN, BERSIHKAN and BATAL are the positive, negative and neutral actions, which run
        // the save, clear and cancel listeners above.
        builder.title("Edit Alamat Pengiriman")
                .positiveAction("SIMPAN")
                .negativeAction("BERSIHKAN")
                .neutralAction("BATAL")
                .contentView(R.layout.sika_frm_transaction_shipping_address_form);

        builder.build(mContext).show();
    }
}
