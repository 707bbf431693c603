// Replaces com.gentatekno.myutils.StorageUtils (maker's library, not served): the storage root the app keeps
// its files under (the app's external files folder, or its internal files folder when there is none).
package com.gentatekno.myutils;

import android.content.Context;
import java.io.File;

public class StorageUtils {
    public static File getExternalStorageDirectory(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir : context.getFilesDir();
    }
}
