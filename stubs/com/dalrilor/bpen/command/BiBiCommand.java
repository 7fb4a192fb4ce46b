// Stand-in for the pen SDK's BiBiCommand: the app's commands, carried out by the running
// BluetoothLEService (see its header for what reaches the pen).
package com.dalrilor.bpen.command;

import android.content.Context;

import com.dalrilor.bpen.service.BluetoothLEService;

public class BiBiCommand {

    public static void startScanWithQueue(Context context) {
        if (BluetoothLEService.running != null) {
            BluetoothLEService.running.startScan();
        }
    }

    public static void stopscan(Context context) {
        if (BluetoothLEService.running != null) {
            BluetoothLEService.running.stopScan();
        }
    }

    public static void connect(Context context, String mac, int attempt) {
        if (BluetoothLEService.running != null) {
            BluetoothLEService.running.connect(context, mac);
        }
    }

    public static void disconnect(Context context) {
        if (BluetoothLEService.running != null) {
            BluetoothLEService.running.disconnect();
        }
    }

    public static void notifyFlashLight(Context context) {
        if (BluetoothLEService.running != null) {
            BluetoothLEService.running.write("flash");
        }
    }

    /** The connected pen's address, or "" when none is connected. */
    public static String getConnectedDevice() {
        return BluetoothLEService.running == null ? "" : BluetoothLEService.running.getConnectedAddress();
    }

    public static void shouldFilterPointsNearStrokeEnd(boolean filter) {
        BluetoothLEService.filterPointsNearStrokeEnd = filter;
    }

    public static void switchSynchronizationMode(Context context, int mode) {
        BluetoothLEService.synchronizationMode = mode;
        if (BluetoothLEService.running != null) {
            BluetoothLEService.running.write("mode " + mode);
        }
    }
}
