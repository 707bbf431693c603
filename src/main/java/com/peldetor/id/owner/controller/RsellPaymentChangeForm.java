/*
 * Builds a read-only dialog from a closed return, showing its total, the cash handed over and the
 * change. It leaves printing and what follows to the OnForm caller.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.peldetor.id.owner.model.Transaction;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.myutils.StringFunc;

/** Shows a paid return's total, the cash handed over and the change; PRINT prints the receipt, SELESAI finishes. */
public class RsellPaymentChangeForm {
    /**
     * Used only to build the dialog.
     */
    Context mContext;

    public interface OnForm {
        void onPrintReceipt();

        void onFinish();
    }

    public RsellPaymentChangeForm(Context context) {
        mContext = context;
    }

    public void open(final Transaction transaction, final OnForm onForm) {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                // The cash field shows getPaymentPay plus getPaymentChange; for example, 90,000
                // and 10,000 show 100,000 handed over.
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                ((TextView) dialog.findViewById(R.id.txtTransactionTotal)).setText(StringFunc.toRupiah(transaction.getTotal()));
                ((TextView) dialog.findViewById(R.id.txtPaymentPay)).setText(StringFunc.toRupiah(transaction.getPaymentPay() + transaction.getPaymentChange()));
                ((TextView) dialog.findViewById(R.id.txtPaymentChange)).setText(StringFunc.toRupiah(transaction.getPaymentChange()));
                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The dialog closes before onFinish, so the caller continues with it gone.
                        dialog.dismiss();
                        onForm.onFinish();
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // PRINT leaves the dialog open, so the receipt can be printed again before
                        // SELESAI.
                        onForm.onPrintReceipt();
                    }
                });
            }
        };
        // The title carries the transaction number, giving "Retur " followed by that number.
        builder.title("Retur " + transaction.getNumber()).positiveAction("SELESAI").neutralAction("PRINT").contentView(R.layout.sika_frm_rsell_payment_change_form);
        builder.build(mContext).show();
    }
}
