/*
 * Lets the user set how many characters a printed line holds. open() shows the stored value, or 32
 * when none is stored. SIMPAN saves a positive number and closes the dialog; zero or below is
 * refused with a toast and the dialog stays. Which preference and title are used is read from
 * fields when open() runs. A subclass can therefore retarget the dialog by overwriting them in its
 * constructor, as the invoice form does.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.mymaterial.widget.EditText;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;

/**
 * Dialog for the receipt print width: characters per line (32 on 58 mm paper, 48 on 80 mm), kept
 * in the preference the receipt printing code reads, 32 when unset.
 */
public class PengaturanCetakStrukForm {

    Context mContext;
    AppPreferences appPreferences;
    /**
     * Overwritten by PengaturanCetakInvoiceForm's constructor with invoicePrintCharLength and its
     * own title. open() reads these fields when it is called, so the subclass values are the ones
     * used.
     */
    String prefKey = "receiptPrintCharLength", title = "Pengaturan Cetak Struk";

    public PengaturanCetakStrukForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    public void open() {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final EditText edtPrintCharLength = (EditText) dialog.findViewById(R.id.edtPrintCharLength);
                edtPrintCharLength.setText(StringFunc.toStr(appPreferences.getInteger(prefKey, 32)));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Zero or negative values are refused and the dialog stays open; there is
                        // no upper bound, so 48 and 500 are both saved.
                        int charLength = StringFunc.toInt(edtPrintCharLength.getText().toString().trim());
                        if (charLength <= 0) {
                            Toast.makeText(mContext, "Jumlah karakter per baris tidak valid", Toast.LENGTH_LONG).show();
                            return;
                        }
                        appPreferences.saveInteger(prefKey, charLength);
                        dialog.dismiss();
                    }
                });
                // TUTUP closes without saving whatever was typed.
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        builder.title(title).neutralAction("TUTUP").positiveAction("SIMPAN").contentView(R.layout.sika_frm_pengaturan_cetak_form);
        builder.build(mContext).show();
    }
}
