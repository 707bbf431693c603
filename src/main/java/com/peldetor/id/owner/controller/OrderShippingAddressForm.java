/*
 * Edits an order's recipient name, phone, email and five address lines in one dialog. The fields
 * are driven by two parallel arrays. open() copies the Order's values into the EditTexts by index.
 * SIMPAN reads them back into order_shipping_* parameters and posts them through a dialog-owned
 * OrderUpdateHandler. The handler's onOrder passes the result to OnUpdate and then dismisses.
 * BATAL closes without a request.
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
import com.loopj.android.http.RequestParams;

import java.util.LinkedList;

/**
 * Dialog for an order's recipient and address, with the transaction shipping address form's layout; passes the
 * server's order, items and banks to OnUpdate.
 */
public class OrderShippingAddressForm {

    /**
     * Receives the server's updated order and its item and bank lists, before the dialog closes.
     */
    public interface OnUpdate {
        void onResponse(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList);
    }

    /**
     * KEYS[i] names the parameter suffix for the EditText FIELDS[i]. The values array in open()
     * must follow the same order, so adding a field means adding it in all three places.
     */
    static final String[] KEYS = {"realname", "phone", "email", "address1", "address2", "address3", "address4", "address5"};
    static final int[] FIELDS = {R.id.edtTransactionShippingRealname, R.id.edtTransactionShippingPhone, R.id.edtTransactionShippingEmail,
            R.id.edtTransactionShippingAddress1, R.id.edtTransactionShippingAddress2, R.id.edtTransactionShippingAddress3,
            R.id.edtTransactionShippingAddress4, R.id.edtTransactionShippingAddress5};

    Context mContext;

    public OrderShippingAddressForm(Context context) {
        mContext = context;
    }

    public void open(final Order order, final OnUpdate onUpdate) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // Values are listed in the same order as FIELDS so the loop below can pair them by
                // index.
                String[] values = {order.getShippingRealname(), order.getShippingPhone(), order.getShippingEmail(), order.getShippingAddress1(),
                        order.getShippingAddress2(), order.getShippingAddress3(), order.getShippingAddress4(), order.getShippingAddress5()};
                for (int i = 0; i < FIELDS.length; i++) ((EditText) dialog.findViewById(FIELDS[i])).setText(values[i]);

                // Created per dialog; its in-flight flag drops SIMPAN taps while a save is
                // pending.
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
                        // Each field is read fresh from the dialog and trimmed, giving names such
                        // as order_shipping_realname and order_shipping_address1.
                        for (int i = 0; i < FIELDS.length; i++)
                            params.put("order_shipping_" + KEYS[i], ((EditText) dialog.findViewById(FIELDS[i])).getText().toString().trim());
                        handler.post("order_shipping_address_update", params);
                    }
                });
                // Closes without a request; typed changes are discarded, since the Order was never
                // modified locally.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        builder.title("Alamat Pengiriman").positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_transaction_shipping_address_form);
        builder.build(mContext).show();
    }
}
