// Replaces com.gentatekno.myexplorer.OnCameraUri (maker's library, not served): result callback of TakeCamera.
package com.gentatekno.myexplorer;

import android.net.Uri;

public interface OnCameraUri {
    void onComplete(Uri uri);
}
