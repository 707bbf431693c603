// Stands in for the LAN (network) receipt printer (a device at host:port): instead of opening a socket to it, it
// appends what it is given to print/lan.txt in the app folder (see FilePrinter).
package printer;

import android.content.Context;

public class LanPrinter extends FilePrinter {

    public LanPrinter(Context context, String host, int port) {
        super(context, "lan.txt");
    }
}
