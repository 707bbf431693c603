// What the printer stand-ins share: instead of sending to a device, each appends what it is given, unchanged, to its
// file under print/ in the app folder, where a person or a test can read it.
package printer;

import android.content.Context;

import com.gentatekno.myutils.AppDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

abstract class FilePrinter {
    private final File out;

    FilePrinter(Context context, String name) {
        out = new File(new AppDir(context, "OWNER").rootDir(), "print/" + name);
    }

    public void print(String text) throws IOException {
        print(text.getBytes(StandardCharsets.UTF_8));
    }

    /** The bytes a real printer would receive: text, and ESC/POS commands such as a raster image or a cut. */
    public void print(byte[] data) throws IOException {
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out, true)) {
            stream.write(data);
        }
    }
}
