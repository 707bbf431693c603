/*
 * Robolectric tests that prepare the shadow Bluetooth adapter and open PrinterSelectPage with a
 * callback that writes the chosen printer to prefs. They then check the device list, the saved
 * choice, the reset button and the refusal when Bluetooth is off.
 */
package com.peldetor.id.owner.rongta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.widget.ListView;

import com.peldetor.id.owner.AppTest;
import com.peldetor.id.owner.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Set;

/** The Bluetooth printer picker NavActivity opens, over the phone's paired devices. */
public class PrinterSelectPageTest extends AppTest {

    /** What NavActivity does with the choice. */
    private final PrinterSelectPage.OnSelect navActivity = new PrinterSelectPage.OnSelect() {
        @Override
        public void onClick(PrinterItem printerItem) {
            prefs.saveString("printerName", printerItem.getName());
            prefs.saveString("printerAddress", printerItem.getAddress());
        }

        // Does nothing, so the cleared address asserted after the neutral click is not written by
        // this callback.
        @Override
        public void onReset() {
        }
    };

    @Test
    public void listsThePairedPrintersAndKeepsTheChosenOne() throws Exception {
        // Granted first, since reading paired devices needs BLUETOOTH_CONNECT on Android 12 and
        // later.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(printer).setName("RPP02N");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // Exactly one paired device, so the list must hold one row.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Set.of(printer));

        new PrinterSelectPage(activity).open(navActivity);
        ListView list = (ListView) dialog().findViewById(R.id.listView);
        assertEquals(1, list.getAdapter().getCount());
        // A null view at position 0 still runs the list's item click listener, which must reach
        // navActivity.onClick for the prefs below to change.
        list.performItemClick(null, 0, 0);
        assertEquals("RPP02N", prefs.getString("printerName", ""));
        assertEquals("00:11:22:33:44:55", prefs.getString("printerAddress", ""));
        waitFor(() -> !dialog().isShowing());
        assertFalse(dialog().isShowing());

        new PrinterSelectPage(activity).open(navActivity);
        dialog().findViewById(com.rey.material.app.Dialog.ACTION_NEUTRAL).performClick();
        // The default "x" tells a stored empty address apart from a missing key.
        assertEquals("", prefs.getString("printerAddress", "x"));
    }

    @Test
    public void refusesWhenBluetoothIsOff() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        new PrinterSelectPage(activity).open(navActivity);
        assertEquals("Bluetooth tidak aktif, silahkan aktifkan Bluetooth terlebih dahulu", ShadowToast.getTextOfLatestToast());
        // No dialog at all was shown in this test, not only the picker's.
        assertNull(ShadowDialog.getLatestDialog());
    }
}
