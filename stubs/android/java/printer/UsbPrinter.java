// Stands in for the USB OTG receipt printer (a device on the phone's USB port, fed at the given speed): instead of
// writing to the USB connection it appends what it is given to print/usb.txt in the app folder (see FilePrinter).
package printer;

import android.content.Context;

public class UsbPrinter extends FilePrinter {

    public UsbPrinter(Context context, int speed) {
        super(context, "usb.txt");
    }
}
