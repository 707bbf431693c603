// Stands in for the LAN (network) receipt printer (a device at host:port): instead of opening a socket to it, it
// appends the text to print/lan.txt in the app folder, where a person or a test can read it.
package printer;

import android.content.Context;

import com.gentatekno.myutils.AppDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class LanPrinter {
    private final File out;

    public LanPrinter(Context context, String host, int port) {
        out = new File(new AppDir(context, "OWNER").rootDir(), "print/lan.txt");
    }

    public void print(String text) throws IOException {
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out, true)) {
            stream.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
