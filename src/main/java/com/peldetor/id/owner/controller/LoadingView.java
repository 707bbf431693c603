/*
 * Shows a title-less dialog with a transparent background and the loading_view layout as a busy
 * indicator; show and hide map to the dialog's show and dismiss. An optional OnLoading callback,
 * registered through show(OnLoading), is told when the dialog is dismissed or cancelled.
 */
package com.peldetor.id.owner.controller;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.peldetor.id.owner.R;

public class LoadingView {
    Context mContext;
    Dialog dialog;
    /**
     * Stays set after show(OnLoading), so later plain show() calls still report to the same
     * callback.
     */
    OnLoading mOnLoading = null;

    public LoadingView(Context context){
        mContext = context;
        dialog = new Dialog(this.mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.loading_view);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if(mOnLoading != null){

                    mOnLoading.onDismiss();
                }
            }
        });
        // A cancel, such as a back press, also dismisses the dialog, so onCancel is followed by
        // onDismiss.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if(mOnLoading != null){
                    mOnLoading.onCancel();
                }

            }
        });

    }
    public void show(){
        dialog.show();
    }
    public void show(OnLoading onLoading){
        mOnLoading = onLoading;
        dialog.show();
    }
    public void hide(){
        dialog.dismiss();
    }

    // interface
    public interface OnLoading{
        void onDismiss();
        void onCancel();
    }

}
