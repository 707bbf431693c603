// Stands in for the Bluetooth receipt printer (a device, reached by its paired address): instead of sending the
// text over Bluetooth it appends it to print/bluetooth.txt in the app folder, where a person or a test can read it.
package printer;

import android.content.Context;

import com.gentatekno.myutils.AppDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class BluetoothPrinter {
    private final File out;

    public BluetoothPrinter(Context context, String name, String address) {
        out = new File(new AppDir(context, "OWNER").rootDir(), "print/bluetooth.txt");
    }

    public void print(String text) throws IOException {
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out, true)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
