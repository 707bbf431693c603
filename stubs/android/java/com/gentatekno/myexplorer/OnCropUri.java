// Replaces com.gentatekno.myexplorer.OnCropUri (maker's library, not served): result callback of ExplorerCrop.
package com.gentatekno.myexplorer;

import android.net.Uri;

public interface OnCropUri {
    void onComplete(Uri uri);
}
