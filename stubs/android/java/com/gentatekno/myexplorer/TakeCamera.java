// Stand-in for the camera device of com.gentatekno.myexplorer.TakeCamera (maker's library, not served): instead
// of taking and cropping a photo, it hands on an image file the user picks (see ImagePick), uncropped.
package com.gentatekno.myexplorer;

import android.content.Context;

public class TakeCamera {
    private final Context context;

    public TakeCamera(Context context) { this.context = context; }

    public void crop(String name, OnCameraUri onCameraUri) {
        ImagePick.start(context, name, onCameraUri::onComplete);
    }

    /** The width the camera crop would take is not used: the picked image is handed on as it is. */
    public void cropReceiptLogo(String name, int width, OnCameraUri onCameraUri) {
        ImagePick.start(context, name, onCameraUri::onComplete);
    }
}
