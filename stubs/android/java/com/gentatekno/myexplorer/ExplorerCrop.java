// Stand-in for the album-and-crop device of com.gentatekno.myexplorer.ExplorerCrop (maker's library, not
// served): hands on the image file the user picks (see ImagePick), uncropped.
package com.gentatekno.myexplorer;

import android.content.Context;

public class ExplorerCrop {
    private final Context context;

    public ExplorerCrop(Context context) { this.context = context; }

    public void open(String name, OnCropUri onCropUri) {
        ImagePick.start(context, name, onCropUri::onComplete);
    }

    /** The width the crop would take is not used: the picked image is handed on as it is. */
    public void openReceiptLogo(String name, int width, OnCropUri onCropUri) {
        ImagePick.start(context, name, onCropUri::onComplete);
    }
}
