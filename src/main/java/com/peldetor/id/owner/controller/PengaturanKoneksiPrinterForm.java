/*
 * Shows a dialog of printer connection settings that are kept only in preferences. Three switches
 * and the OTG print speed are loaded when the dialog opens and written only when SIMPAN is
 * pressed. The USB OTG switch is written the instant it changes. Turning OTG on also blanks the
 * stored "printerAddress" and shows a restart notice. TUTUP closes without saving the pending
 * switches or speed, but an OTG change already written stays.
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
import com.gentatekno.mymaterial.widget.Switch;
import com.gentatekno.myutils.AppPreferences;
import com.gentatekno.myutils.StringFunc;

public class PengaturanKoneksiPrinterForm {

    Context mContext;
    AppPreferences appPreferences;

    public PengaturanKoneksiPrinterForm(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    public void open() {
        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                final Switch swEnableAutoBluetooth = (Switch) dialog.findViewById(R.id.swEnableAutoBluetooth);
                // Every switch defaults to off when its key has never been saved.
                swEnableAutoBluetooth.setChecked(appPreferences.getBoolean("swEnableAutoBluetooth", false));

                final Switch swEnableCashdrawerKick = (Switch) dialog.findViewById(R.id.swEnableCashdrawerKick);
                swEnableCashdrawerKick.setChecked(appPreferences.getBoolean("swEnableCashdrawerKick", false));

                final Switch swEnableAutoCut = (Switch) dialog.findViewById(R.id.swEnableAutoCut);
                swEnableAutoCut.setChecked(appPreferences.getBoolean("swEnableAutoCut", false));


                final Switch swEnableAutoOTG = (Switch) dialog.findViewById(R.id.swEnableAutoOTG);
                swEnableAutoOTG.setChecked(appPreferences.getBoolean("swEnableAutoOTG", false));
                swEnableAutoOTG.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(Switch view, boolean checked) {
                        // This switch is saved on change rather than on SIMPAN, so TUTUP does not
                        // undo it.
                        appPreferences.saveBoolean("swEnableAutoOTG", checked);
                        if (checked) {
                            // The printer address is cleared only when OTG is turned on. Turning
                            // OTG off leaves the stored address as it is.
                            appPreferences.saveString("printerAddress", "");
                            Toast.makeText(mContext, "Anda harus menjalankan ulang aplikasi untuk dapat mengkoneksikan Printer USB OTG", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                // The speed defaults to 50 when "speedPrintOtg" has never been saved.
                int speedPrint = appPreferences.getInteger("speedPrintOtg", 50);
                final EditText edtSpeedPrintOtg = (EditText) dialog.findViewById(R.id.edtSpeedPrintOtg);
                edtSpeedPrintOtg.setText(StringFunc.toStr(speedPrint));

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        appPreferences.saveBoolean("swEnableAutoBluetooth", swEnableAutoBluetooth.isChecked());
                        appPreferences.saveBoolean("swEnableCashdrawerKick", swEnableCashdrawerKick.isChecked());
                        appPreferences.saveBoolean("swEnableAutoCut", swEnableAutoCut.isChecked());

                        String speedPrints = edtSpeedPrintOtg.getText().toString().trim();
                        // The trimmed text goes through StringFunc.toInt, and whatever number that
                        // returns is stored as the new speed.
                        int integer = StringFunc.toInt(speedPrints);
                        appPreferences.saveInteger("speedPrintOtg", integer);
                        dialog.dismiss();
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
            }
        };
        // TUTUP is the neutral button and SIMPAN the positive one. Both button handlers are wired
        // in onBuildDone.
        builder.neutralAction("TUTUP").positiveAction("SIMPAN").contentView(R.layout.sika_frm_pengaturan_koneksi_printer_form);
        Dialog dialog = builder.build(mContext);
        dialog.show();
    }

}
