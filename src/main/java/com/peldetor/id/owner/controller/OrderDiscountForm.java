/*
 * Edits an order's discount in a dialog prefilled from the Order. The dialog creates its own
 * OrderUpdateHandler. On SIMPAN it sends the discount type and the parsed value through that
 * handler. The handler's onOrder forwards the server's order, items and banks to OnUpdate and then
 * dismisses the dialog. A refused or failed save leaves the dialog open. BATAL closes it without
 * any request.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Bank;
import com.peldetor.id.owner.model.Item;
import com.peldetor.id.owner.model.Order;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.mymaterial.widget.Switch;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

/**
 * Dialog for an order's discount, an amount or (switch on) a percentage of the items, with the transaction discount
 * form's layout; passes the server's recalculated order, items and banks to OnUpdate.
 */
public class OrderDiscountForm {

    /**
     * Receives the recalculated order with its full item and bank lists, before the dialog closes.
     */
    public interface OnUpdate {
        void onResponse(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList);
    }

    Context mContext;

    public OrderDiscountForm(Context context) {
        mContext = context;
    }

    public void open(final Order order, final OnUpdate onUpdate) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtDiscountValue = (EditText) dialog.findViewById(R.id.edtTransactionDiscountValue);
                // A discount of zero or below is shown as a plain "0" rather than formatted.
                edtDiscountValue.setText(order.getDiscountValue() > 0 ? StringFunc.toDollar(order.getDiscountValue()) : "0");
                final Switch swDiscountType = (Switch) dialog.findViewById(R.id.swTransactionDiscountType);
                // Only the exact string "PERCENTAGE" turns the switch on; any other type, such as
                // "MONEY", leaves it off.
                swDiscountType.setChecked(order.getDiscountType().equals("PERCENTAGE"));

                // One handler per dialog, so its in-flight flag blocks repeated SIMPAN taps in
                // this dialog only.
                final OrderUpdateHandler handler = new OrderUpdateHandler(mContext) {
                    @Override
                    void onOrder(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList) {
                        onUpdate.onResponse(order, itemList, bankList);
                        dialog.dismiss();
                    }
                };
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RequestParams params = new RequestParams();
                        params.put("order_uxid", order.getUxid());
                        // For example, the switch on with "10" typed sends PERCENTAGE and 10.0;
                        // the switch off sends MONEY with the same parsing.
                        params.put("order_discount_type", swDiscountType.isChecked() ? "PERCENTAGE" : "MONEY");
                        params.put("order_discount_value", StringFunc.dollarToDouble(edtDiscountValue.getText().toString().trim()));
                        handler.post("order_discount_update", params);
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                edtDiscountValue.setSelectAllOnFocus(true);
                edtDiscountValue.requestFocus();
            }
        };
        // The layout is shared with the transaction discount form, which is why the view ids carry
        // the Transaction prefix.
        builder.title("Diskon Order").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_transaction_discount_form);
        builder.build(mContext).show();
    }
}
