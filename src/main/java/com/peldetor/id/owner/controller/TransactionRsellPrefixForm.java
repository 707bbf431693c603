/*
 * Shows a dialog that edits the prefix used for transaction numbers and posts it to the server's
 * rsell prefix endpoint. edit() builds the dialog, and the save button's listener sends the
 * trimmed text with AsyncHttpClient. The reply must hold a "transaction" object and a "cart_list"
 * array; both are parsed into model objects and handed to the OnPrefix callback before the dialog
 * closes. A failed request or an unparsable reply leaves the dialog open so the user can try
 * again.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Each call to edit builds a new dialog, so one instance can be reused; the stored Context is used
 * for the dialog, toasts, preferences and the cookie store.
 */
public class TransactionRsellPrefixForm
{
    /**
     * Called only after the whole reply has parsed without a JSONException, and it receives the
     * objects built from the reply.
     */
    public interface OnPrefix
    {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    AppPreferences appPreferences;
    Transaction mTransaction = new Transaction();
    Context mContext;

    public TransactionRsellPrefixForm(Context context)
    {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * The record is stored in mTransaction, but none of its values are read into the form.
     */
    public void edit(Transaction record, final OnPrefix onPrefix)
    {
        mTransaction = record;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog)
            {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionPrefix = (EditText) dialog.findViewById(R.id.edtTransactionPrefix);
                // AllCaps upper-cases letters as they are typed, so the posted prefix is already
                // in capitals.
                edtTransactionPrefix.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
                // The field always starts empty and does not show the prefix currently in use.
                String transactionPrefix = "";
                edtTransactionPrefix.setText(transactionPrefix);

                dialog.positiveActionClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Surrounding spaces are trimmed, and no empty check is made, so a blank
                        // prefix is posted as it is.
                        final String prefixNumber = edtTransactionPrefix.getText().toString().trim();

                        final LoadingView loadingView = new LoadingView(mContext);

                        AsyncHttpClient httpClient = new AsyncHttpClient();
                        // Cookies that earlier requests saved in the persistent store go out with
                        // this request, which lets the server see the existing session.
                        httpClient.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();

                        params.put("prefix_number", prefixNumber);

                        httpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/rsell/transaction_prefix_update/", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // The spinner is hidden before parsing starts, so it also closes
                                // when the reply turns out to be invalid.
                                loadingView.hide();
                                String result = new String(responseBody);
                                try
                                {
                                    JSONObject responseObj = new JSONObject(result);
                                    String transactionNode = responseObj.getString("transaction");
                                    // This local shadows the mTransaction field, so the callback
                                    // gets the server's copy rather than the record passed to
                                    // edit.
                                    Transaction mTransaction = new Transaction(transactionNode);

                                    String cartListNode = responseObj.getString("cart_list");
                                    JSONArray jArray = new JSONArray(cartListNode);
                                    LinkedList<Cart> cartList = new LinkedList<Cart>();
                                    // Each array element is read as a string and wrapped in a
                                    // Cart, in reply order; an empty array yields an empty list.
                                    if(jArray.length() > 0)
                                    {
                                        for(int i = 0; i < jArray.length(); i++)
                                        {
                                            String cartNode = jArray.getString(i);
                                            cartList.add(new Cart(cartNode));
                                        }
                                    }

                                    onPrefix.onResponse(mTransaction, cartList);
                                    // The dialog closes only after the callback returns; on a
                                    // JSONException it stays open and a toast is shown instead.
                                    dialog.dismiss();
                                }
                                catch(JSONException jObjectError)
                                {
                                    Toast.makeText(mContext, "Gagal memproses data dari server", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // A network or HTTP error only hides the spinner, with no message,
                                // and the dialog stays open.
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

                edtTransactionPrefix.setSelectAllOnFocus(true);
                edtTransactionPrefix.requestFocus();
            }
        };
        builder.title("Edit Prefix Nomor Transaksi");
        builder.positiveAction("SIMPAN");
        builder.neutralAction("BATAL");
        builder.contentView(R.layout.sika_frm_transaction_prefix_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
