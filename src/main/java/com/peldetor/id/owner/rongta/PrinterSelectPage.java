/*
 * Shows a picker of the phone's bonded Bluetooth devices. open first checks that Bluetooth is on
 * and the device list can be read, and only then builds a list dialog whose rows show each
 * device's name and address. Tapping a row hands that PrinterItem to the caller and closes the
 * dialog. RESET clears the stored printer name and address before telling the caller. Nothing is
 * saved when a row is picked, so storing the chosen printer is left to the OnSelect
 * implementation.
 */
package com.peldetor.id.owner.rongta;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.peldetor.id.owner.R;
import com.gentatekno.mymaterial.app.Dialog;
import com.gentatekno.mymaterial.app.SimpleDialog;
import com.gentatekno.myutils.AppPreferences;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing the Bluetooth devices paired with the phone, to pick the receipt printer. RESET forgets the
 * printer kept in the preferences (printerName, printerAddress).
 */
public class PrinterSelectPage {

    /**
     * Callbacks for the two outcomes; closing the dialog with TUTUP calls neither of them.
     */
    public interface OnSelect {
        void onClick(PrinterItem printerItem);
        void onReset();
    }

    Context mContext;
    AppPreferences appPreferences;

    public PrinterSelectPage(Context context) {
        mContext = context;
        appPreferences = new AppPreferences(mContext);
    }

    public void open(final OnSelect onSelect) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // A device without Bluetooth gives a null adapter. Both that case and a switched-off
        // adapter end here with a toast and no dialog.
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            Toast.makeText(mContext, "Bluetooth tidak aktif, silahkan aktifkan Bluetooth terlebih dahulu", Toast.LENGTH_LONG).show();
            return;
        }
        final List<PrinterItem> printerItems = new ArrayList<>();
        // Reading the bonded devices or their names can throw SecurityException when the Bluetooth
        // permission has not been granted. The list is therefore built in full before any dialog
        // is shown.
        try {
            for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                String name = device.getName();
                // A device with no name is listed under its MAC address, so the top line of a row
                // is never blank.
                printerItems.add(new PrinterItem(TextUtils.isEmpty(name) ? device.getAddress() : name, device.getAddress()));
            }
        } catch (SecurityException e) {
            Toast.makeText(mContext, "Izin Bluetooth belum diberikan", Toast.LENGTH_LONG).show();
            return;
        }

        Dialog.Builder builder = new SimpleDialog.Builder(R.style.Material_App_Dialog_Light) {
            @Override
            protected void onBuildDone(final Dialog dialog) {
                dialog.layoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                TextView txtEmpty = (TextView) dialog.findViewById(R.id.txtEmpty);
                // With no bonded devices the empty message shows over a list with no rows.
                txtEmpty.setVisibility(printerItems.isEmpty() ? View.VISIBLE : View.GONE);

                ListView listView = (ListView) dialog.findViewById(R.id.listView);
                // simple_list_item_2 has two text lines. The base getView fills text1 with the
                // item's toString, so the override replaces it with the name and puts the address
                // in text2.
                listView.setAdapter(new ArrayAdapter<PrinterItem>(mContext, android.R.layout.simple_list_item_2, android.R.id.text1, printerItems) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View row = super.getView(position, convertView, parent);
                        ((TextView) row.findViewById(android.R.id.text1)).setText(getItem(position).getName());
                        ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).getAddress());
                        return row;
                    }
                });
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // The position indexes printerItems directly, which holds because the
                        // adapter shows that same list.
                        onSelect.onClick(printerItems.get(position));
                        dialog.dismiss();
                    }
                });

                dialog.positiveActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                dialog.neutralActionClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Empty strings mark that no printer is set. They are written before
                        // onReset, so the caller already reads the cleared values.
                        appPreferences.saveString("printerName", "");
                        appPreferences.saveString("printerAddress", "");
                        onSelect.onReset();
                        dialog.dismiss();
                    }
                });
            }
        };
        // The content layout must hold txtEmpty and listView, which onBuildDone looks up and uses
        // without a null check.
        builder.title("Printer Bluetooth")
                .positiveAction("TUTUP")
                .neutralAction("RESET")
                .contentView(R.layout.rongta_printer_select_page);
        builder.build(mContext).show();
    }
}
