/*
 * Shows a dialog that sets a discount on the sale being built and saves it through the server's
 * sell discount endpoint. open() fills the form from the given record: the amount goes into the
 * text field and the type into a switch, where checked means PERCENTAGE and unchecked means MONEY.
 * On save, the amount is written into the record and posted along with the chosen type. The server
 * reply's transaction and cart lines are then handed to the OnDiscount callback. The type is
 * copied into the record only after a reply that parses.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Cart;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.Switch;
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
 * A new dialog is built on each call to open; the stored Context serves the dialog, toasts,
 * preferences and the cookie store.
 */
public class TransactionSellDiscountForm
{
    /**
     * Receives the transaction and cart lines parsed from the reply, never the record passed to
     * open.
     */
    public interface OnDiscount
    {
        void onResponse(Transaction transaction, LinkedList<Cart> cartList);
    }

    AppPreferences appPreferences;
    Transaction mTransaction = new Transaction();
    Context mContext;

    public TransactionSellDiscountForm(Context context)
    {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    /**
     * record is held by reference, not copied, so the save handler writes straight into the
     * caller's Transaction.
     */
    public void open(Transaction record, final OnDiscount onDiscount)
    {
        mTransaction = record;

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(Dialog dialog)
            {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtTransactionDiscountValue = (EditText) dialog.findViewById(R.id.edtTransactionDiscountValue);
                String discountValue = mTransaction.getDiscountValue() > 0 ? StringFunc.toDollar(mTransaction.getDiscountValue()) : "0";
                edtTransactionDiscountValue.setText(discountValue);

                // The switch starts checked only when the stored type is exactly "PERCENTAGE"; any
                // other value shows as unchecked.
                boolean isDiscountPercentage = mTransaction.getDiscountType().equals("PERCENTAGE");
                final Switch swTransactionDiscountType = (Switch) dialog.findViewById(R.id.swTransactionDiscountType);
                swTransactionDiscountType.setChecked(isDiscountPercentage);
                // A one-element array lets the anonymous listener below change the value, since a
                // captured local must stay effectively final. If the switch is never touched, the
                // record's current type is sent back unchanged.
                final String[] discountType = {mTransaction.getDiscountType()};

                swTransactionDiscountType.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean isChecked) {
                        // Kept aside until the server has saved it. The request reads
                        // discount_type from here.
                        discountType[0] = isChecked ? "PERCENTAGE" : "MONEY";
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        double discountValue = StringFunc.dollarToDouble(edtTransactionDiscountValue.getText().toString().trim());
                        // This has to happen before the params are filled, because discount_value
                        // is read back from the record.
                        mTransaction.setDiscountValue(discountValue);

                        final LoadingView loadingView = new LoadingView(mContext);

                        AsyncHttpClient httpClient = new AsyncHttpClient();
                        httpClient.setCookieStore(new PersistentCookieStore(mContext));
                        RequestParams params = new RequestParams();

                        // The type comes from the switch's holder, not from the record, which
                        // still has the old type at this point.
                        params.put("discount_type", discountType[0]);
                        params.put("discount_value", StringFunc.toDollar(mTransaction.getDiscountValue()));

                        httpClient.post(new AppPreferences(mContext).getString("protocolHost", "https://") + "shop.example/owner_api_v2/sell/discount_update/", params, new AsyncHttpResponseHandler() {

                            @Override
                            public void onStart() {
                                loadingView.show();
                            }

                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                                // The spinner is hidden before parsing, so it closes even when the
                                // reply is invalid.
                                loadingView.hide();
                                String result = new String(responseBody);
                                try
                                {
                                    JSONObject responseObj = new JSONObject(result);
                                    String transactionNode = responseObj.getString("transaction");
                                    Transaction mTransaction = new Transaction(transactionNode);

                                    String cartListNode = responseObj.getString("cart_list");
                                    JSONArray jArray = new JSONArray(cartListNode);
                                    LinkedList<Cart> cartList = new LinkedList<Cart>();
                                    // Every array element becomes one Cart, in reply order; an
                                    // empty array gives an empty list.
                                    if(jArray.length() > 0)
                                    {
                                        for(int i = 0; i < jArray.length(); i++)
                                        {
                                            String cartNode = jArray.getString(i);
                                            cartList.add(new Cart(cartNode));
                                        }
                                    }

                                    // The record gets the type only here, after a successful
                                    // parse; the discount amount was already written when save was
                                    // pressed.
                                    TransactionSellDiscountForm.this.mTransaction.setDiscountType(discountType[0]);
                                    onDiscount.onResponse(mTransaction, cartList);
                                    // On a JSONException none of the three lines above run: the
                                    // dialog stays open with a toast, and the record keeps the new
                                    // amount but the old type.
                                    dialog.dismiss();
                                }
                                catch(JSONException jObjectError)
                                {
                                    Toast.makeText(mContext, "Respon server tidak valid", Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // A failed request only hides the spinner and leaves the dialog
                                // open, so the user can press save again.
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

                // The whole amount is selected when the field gets focus, so typing replaces it
                // rather than appending to it.
                edtTransactionDiscountValue.setSelectAllOnFocus(true);
                edtTransactionDiscountValue.requestFocus();
            }
        };
        builder.title("Diskon Transaksi");
        builder.positiveAction("SIMPAN");
        builder.neutralAction("BATAL");
        builder.contentView(R.layout.sika_frm_transaction_discount_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }
}
