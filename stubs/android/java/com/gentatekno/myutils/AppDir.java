// Replaces com.gentatekno.myutils.AppDir (maker's library, not served): a named app folder under
// StorageUtils' storage root, made when missing.
package com.gentatekno.myutils;

import android.content.Context;
import java.io.File;

public class AppDir {
    private final File root;

    public AppDir(Context context, String name) {
        root = new File(StorageUtils.getExternalStorageDirectory(context), name);
        root.mkdirs();
    }

    public File rootDir() { return root; }
}
