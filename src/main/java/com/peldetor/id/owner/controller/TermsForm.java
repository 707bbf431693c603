/*
 * open builds a dialog, reads the whole raw terms resource into its text view, and TUTUP only
 * dismisses the dialog.
 */
package com.peldetor.id.owner.controller;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Dialog that shows the app's terms of use, shipped as the text resource raw/terms.
 */
public class TermsForm {

    /**
     * Gives access to the resources holding the terms text, and builds the dialog.
     */
    Context mContext;

    public TermsForm(Context context) {
        mContext = context;
    }

    public void open() {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView txtTerms = (TextView) dialog.findViewById(R.id.txtTerms);
                // try-with-resources closes the stream; an IOException, including one on close,
                // leaves the text view with its layout text.
                try (InputStream in = mContext.getResources().openRawResource(R.raw.terms)) {
                    // The "\\A" delimiter matches only at the start of input, so next() returns
                    // the whole stream, decoded as UTF-8, as one token.
                    txtTerms.setText(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                } catch (IOException e) {
                }

                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        // TUTUP is the only action, so the dialog has no positive button.
        builder.title("Ketentuan Aplikasi").neutralAction("TUTUP").contentView(R.layout.sika_frm_terms_form);
        builder.build(mContext).show();
    }
}
