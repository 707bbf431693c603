// Stand-in for the camera barcode scanner of com.gentatekno.myzxingscan (maker's library, not served): asks for
// the code as text in a small dialog and hands it to the OnScan callback.
package com.gentatekno.myzxingscan;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.EditText;

public class BarcodeScanner {
    public interface OnScan {
        void onComplete(String value);
    }

    private final Context context;

    public BarcodeScanner(Context context) { this.context = context; }

    /** tag names the calling screen; the stand-in does not need it. */
    public void open(String tag, final OnScan onScan) {
        final EditText edtCode = new EditText(context);
        edtCode.setSingleLine(true);
        edtCode.setInputType(InputType.TYPE_CLASS_TEXT);
        edtCode.setHint("Barcode");
        new AlertDialog.Builder(context)
                .setTitle("Scan Barcode")
                .setView(edtCode)
                .setPositiveButton("OK", (dialog, which) -> {
                    String code = edtCode.getText().toString().trim();
                    if (!code.isEmpty()) onScan.onComplete(code);
                })
                .setNegativeButton("BATAL", null)
                .show();
    }
}
