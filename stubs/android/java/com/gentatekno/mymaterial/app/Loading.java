// Replaces com.gentatekno.mymaterial.app.Loading of the maker's library (served by no registry):
// a title-less dialog holding a spinning rey5137 material ProgressView while a request runs.
package com.gentatekno.mymaterial.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;

import com.rey.material.R;
import com.rey.material.widget.ProgressView;

public class Loading {

    android.app.Dialog dialog;
    OnLoading mOnLoading = null;

    public Loading(Context context) {
        dialog = new android.app.Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setCanceledOnTouchOutside(false);
        ProgressView progressView = new ProgressView(context);
        progressView.applyStyle(R.style.Material_Widget_ProgressView_Circular);
        int size = (int) (48 * context.getResources().getDisplayMetrics().density);
        dialog.setContentView(progressView, new ViewGroup.LayoutParams(size, size));
        // Back pressed by the user: the caller stops what it was waiting for.
        dialog.setOnCancelListener(d -> {
            if (mOnLoading != null) {
                mOnLoading.onDismiss();
            }
        });
    }

    public void show() {
        dialog.show();
    }

    /** The listener replaces any earlier one. */
    public void show(OnLoading onLoading) {
        mOnLoading = onLoading;
        dialog.show();
    }

    public void hide() {
        dialog.dismiss();
    }

    public interface OnLoading {
        void onDismiss();
    }
}
