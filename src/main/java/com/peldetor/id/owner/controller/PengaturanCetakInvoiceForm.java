package com.peldetor.id.owner.controller;

import android.content.Context;

/**
 * Dialog for the invoice (order) print width in characters per line, kept in its own preference;
 * the same dialog as the receipt's.
 */
public class PengaturanCetakInvoiceForm extends PengaturanCetakStrukForm {

    public PengaturanCetakInvoiceForm(Context context) {
        super(context);
        prefKey = "invoicePrintCharLength";
        title = "Pengaturan Cetak Invoice";
    }
}
