/*
 * Shows a full-size loading dialog in the CustomProgressDialog style and keeps the latest one in a
 * static field so it can be cancelled later from anywhere.
 */
package com.alrato.bpendemojava.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.example.flutter_lantalix_pen.R;

public class LoadingDialog {

    /**
     * Each show call overwrites this, so cancelDialogForLoading reaches only the most recently
     * shown dialog.
     */
    private static Dialog mLoadingDialog;

    public static Dialog showDialogForLoading(Activity activity, String msg,boolean iscancle) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null);
        mLoadingDialog = new Dialog(activity, R.style.CustomProgressDialog);

        mLoadingDialog.setCancelable(iscancle);
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setContentView(view,new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        mLoadingDialog.show();

        return mLoadingDialog;
    }



    /**
     * Same as the other overload, with back-key cancel allowed; a touch outside never cancels.
     */
    public static Dialog showDialogForLoading(Activity activity) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_loading, null);
        mLoadingDialog = new Dialog(activity, R.style.CustomProgressDialog);

        mLoadingDialog.setCancelable(true);

        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setContentView(view,new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        mLoadingDialog.show();



        return mLoadingDialog;
    }

    /**
     * Does nothing if no dialog was ever shown; the reference is kept after cancelling.
     */
    public static void cancelDialogForLoading() {
        if (mLoadingDialog != null) {
            mLoadingDialog.cancel();
        }
    }
}
