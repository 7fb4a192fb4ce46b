/*
 * Checks whether location is enabled and, if it is not, offers to open the system location
 * settings.
 */
package com.alrato.bpendemojava.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;

public class GpsUtil {

    /**
     * True when either the GPS or the network provider is enabled; one of them is enough.
     */
    public static final boolean isOPen(final Context context) {
        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);
        boolean gps = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean network = locationManager
                .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        return (gps || network);
    }

    /**
     * The positive button starts the location settings screen for a result, so the activity's
     * onActivityResult receives request code 887 when the user returns; the negative button only
     * closes the dialog.
     */
    public static final void openGPS(final Activity mActivity) {
        new AlertDialog.Builder(mActivity)
                .setIcon(android.R.drawable.ic_dialog_info)
                .setMessage("开启定位")
                .setNegativeButton("取消", null)
                .setPositiveButton("打开", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(
                                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        mActivity.startActivityForResult(intent, 887);
                        dialog.dismiss();
                    }

                }).show();
    }

}
