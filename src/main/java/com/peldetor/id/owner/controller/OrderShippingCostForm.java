/*
 * Edits an order's shipping cost. The dialog shows the current cost formatted. On SIMPAN it sends
 * the parsed amount through its own OrderUpdateHandler, whose onOrder hands the recalculated
 * order, items and banks to OnUpdate and then dismisses. A refused or failed save keeps the dialog
 * open. BATAL closes it without a request.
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
import com.gentatekno.mymaterial.util.NumberUSDTextWatcher;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.StringFunc;
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

/**
 * Dialog for an order's shipping cost; passes the server's recalculated order, items and banks to OnUpdate.
 */
public class OrderShippingCostForm {

    /**
     * Receives the server's recalculated order and its item and bank lists, before the dialog
     * closes.
     */
    public interface OnUpdate {
        void onResponse(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList);
    }

    Context mContext;

    public OrderShippingCostForm(Context context) {
        mContext = context;
    }

    public void open(final Order order, final OnUpdate onUpdate) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtOrderShippingCost = (EditText) dialog.findViewById(R.id.edtOrderShippingCost);
                // Attached before setText, so the starting cost is formatted by the same watcher
                // as later typing.
                edtOrderShippingCost.addTextChangedListener(new NumberUSDTextWatcher(edtOrderShippingCost));
                edtOrderShippingCost.setText(StringFunc.toDollar(order.getShippingCost()));

                // One handler per dialog; its flag ignores further SIMPAN taps until the pending
                // save is answered.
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
                        // The formatted text is parsed back to a double, so the server receives a
                        // plain number.
                        params.put("order_shipping_cost", StringFunc.dollarToDouble(edtOrderShippingCost.getText().toString().trim()));
                        handler.post("order_shipping_cost_update", params);
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Select-all focus lets a new cost be typed over the old one directly.
                edtOrderShippingCost.setSelectAllOnFocus(true);
                edtOrderShippingCost.requestFocus();
            }
        };
        builder.title("Ongkos Kirim").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_order_shipping_cost_form);
        builder.build(mContext).show();
    }
}
