/*
 * Shows a dialog filled with an order item's amount and price. On SIMPAN it sends item_update,
 * with the item uxid and both parsed numbers, through an OrderUpdateHandler. When that handler
 * calls onOrder, the result goes to onSave and the dialog closes; BATAL closes it without sending.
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
 * Dialog that changes the amount and price of one product line of an order, and passes the server's recalculated
 * order, items and banks to OnItemEdit.
 */
public class ItemEditForm {

    public interface OnItemEdit {
        void onSave(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList);
    }

    Context mContext;

    public ItemEditForm(Context context) {
        mContext = context;
    }

    public void open(final Item item, final OnItemEdit onItemEdit) {
        SimpleDialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                final EditText edtItemAmount = (EditText) dialog.findViewById(R.id.edtItemAmount);
                // The amount field gets no NumberUSDTextWatcher, unlike the price field, yet both
                // are read back with dollarToDouble on save.
                edtItemAmount.setText(StringFunc.toDollar(item.getAmount()));
                final EditText edtItemPrice = (EditText) dialog.findViewById(R.id.edtItemPrice);
                edtItemPrice.addTextChangedListener(new NumberUSDTextWatcher(edtItemPrice));
                edtItemPrice.setText(StringFunc.toDollar(item.getPrice()));

                // One handler is made per dialog and reused for every SIMPAN tap.
                final OrderUpdateHandler handler = new OrderUpdateHandler(mContext) {
                    @Override
                    void onOrder(Order order, LinkedList<Item> itemList, LinkedList<Bank> bankList) {
                        onItemEdit.onSave(order, itemList, bankList);
                        dialog.dismiss();
                    }
                };
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RequestParams params = new RequestParams();
                        params.put("item_uxid", item.getUxid());
                        // Nothing here checks the numbers; whatever the fields parse to is sent as
                        // doubles.
                        params.put("item_amount", StringFunc.dollarToDouble(edtItemAmount.getText().toString().trim()));
                        params.put("item_price", StringFunc.dollarToDouble(edtItemPrice.getText().toString().trim()));
                        handler.post("item_update", params);
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                // Focus plus select-all on the amount field lets typing replace the shown amount
                // at once.
                edtItemAmount.setSelectAllOnFocus(true);
                edtItemAmount.requestFocus();
            }
        };
        builder.title(item.getProductName()).positiveAction("SIMPAN").neutralAction("BATAL").contentView(R.layout.sika_frm_item_edit_form);
        builder.build(mContext).show();
    }
}
