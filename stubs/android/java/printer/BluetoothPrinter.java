// Stands in for the Bluetooth receipt printer (a device, reached by its paired address): instead of sending over
// Bluetooth it appends what it is given to print/bluetooth.txt in the app folder (see FilePrinter).
package printer;

import android.content.Context;

public class BluetoothPrinter extends FilePrinter {

    public BluetoothPrinter(Context context, String name, String address) {
        super(context, "bluetooth.txt");
    }
}
