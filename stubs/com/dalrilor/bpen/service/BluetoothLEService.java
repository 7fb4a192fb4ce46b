/*
 * Stand-in for the pen SDK's BluetoothLEService, on Android's own Bluetooth LE API. It scans,
 * connects over GATT, writes commands and turns the pen's notifications into BlueDelegate calls.
 *
 * The pen (a GATT server) offers PEN_SERVICE with two characteristics: COMMAND, which the service
 * writes, and NOTIFY, whose notifications carry what the pen sends. Both are UTF-8 text, one
 * message a write or notification, words split by one space:
 *
 *   Written to COMMAND          flash                      flash the pen's light
 *                               mode <n>                   synchronisation mode (after connecting)
 *   Notified on NOTIFY          battery <percent>          -> notifyBattery(int)
 *                               sync <percent>             -> unsynchronizedDataWithPercentage(float)
 *                               synced                     -> notifySyncComplete()
 *                               realtime <points>          -> notifyRealTimePointData(points, n-th)
 *                               batch <points>             -> notifyBatchPointData(points)
 *                               offline <points>           -> notifyOfflineBatchPointData(points, count)
 *                               writing <points>           -> notifyWrittingBatchPointData(points)
 *
 * <points> is one or more points split by ';', each paperType,pageId,x,y,width,flags,time: whole
 * numbers but x, y and width, which may be decimals; flags holds s (stroke start), e (stroke end)
 * and v (virtual), or - for none. Example: "realtime 0,12,10.5,20,1.5,s,1000;0,12,11,21,1.5,-,1010".
 * While filtering near stroke ends is on, a point just before a stroke's end point and within
 * NEAR_END of it on both axes is left out.
 */
package com.dalrilor.bpen.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.dalrilor.bpen.binder.BiBiBinder;
import com.dalrilor.bpen.delegate.BlueDelegate;
import com.dalrilor.bpen.model.Pen;
import com.dalrilor.bpen.model.PointData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BluetoothLEService extends Service {
    public static final UUID PEN_SERVICE = UUID.fromString("0000b000-0000-1000-8000-00805f9b34fb");
    public static final UUID COMMAND = UUID.fromString("0000b001-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("0000b002-0000-1000-8000-00805f9b34fb");
    public static final float NEAR_END = 1f;

    /** The running service, which BiBiCommand drives; null before onCreate and after onDestroy. */
    public static BluetoothLEService running;

    public static boolean filterPointsNearStrokeEnd = false;
    public static int synchronizationMode = 0;

    private final BiBiBinder binder = new BiBiBinder(this);
    private BlueDelegate blueDelegate;
    private BluetoothGatt gatt;
    private Pen pen;
    private String connectedAddress = "";
    private int realTimeNotifications = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public void onDestroy() {
        stopScan();
        running = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setblueDelegate(BlueDelegate blueDelegate) {
        this.blueDelegate = blueDelegate;
    }

    public String getConnectedAddress() {
        return connectedAddress;
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            if (blueDelegate != null) {
                blueDelegate.didDiscoverWithPen(new Pen(result.getDevice(), result.getRssi()), result.getRssi());
            }
        }
    };

    public void startScan() {
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(scanCallback);
    }

    public void stopScan() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
    }

    public void connect(Context context, String mac) {
        if (gatt != null) {
            gatt.close();
        }
        pen = new Pen(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac), 0);
        gatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac).connectGatt(context, false, gattCallback);
    }

    public void disconnect() {
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    /** Writes one command to the connected pen; false when no pen's command characteristic is known. */
    public boolean write(String command) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(PEN_SERVICE);
        if (connectedAddress.isEmpty() || service == null || service.getCharacteristic(COMMAND) == null) {
            return false;
        }
        return gatt.writeCharacteristic(service.getCharacteristic(COMMAND),
                command.getBytes(StandardCharsets.UTF_8), BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                == BluetoothGatt.GATT_SUCCESS;
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt changed, int status, int newState) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connectedAddress = "";
                changed.close();
                blueDelegate.didConnectFail(changed, status, newState);
            } else if (newState == BluetoothProfile.STATE_CONNECTED) {
                connectedAddress = pen.getAddress();
                blueDelegate.didConnect(pen, status, newState);
                changed.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                connectedAddress = "";
                changed.close();
                blueDelegate.didDisconnect(pen, status, newState);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt discovered, int status) {
            BluetoothGattService service = discovered.getService(PEN_SERVICE);
            if (service != null && service.getCharacteristic(NOTIFY) != null) {
                discovered.setCharacteristicNotification(service.getCharacteristic(NOTIFY), true);
                write("mode " + synchronizationMode);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt changed, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (NOTIFY.equals(characteristic.getUuid())) {
                receive(new String(value, StandardCharsets.UTF_8));
            }
        }
    };

    /** Turns one notification from the pen into its BlueDelegate call; unknown messages are ignored. */
    void receive(String message) {
        String[] words = message.trim().split(" ", 2);
        switch (words[0]) {
            case "battery":
                blueDelegate.notifyBattery(Integer.parseInt(words[1]));
                break;
            case "sync":
                blueDelegate.unsynchronizedDataWithPercentage(Float.parseFloat(words[1]));
                break;
            case "synced":
                blueDelegate.notifySyncComplete();
                break;
            case "realtime":
                blueDelegate.notifyRealTimePointData(points(words[1]), ++realTimeNotifications);
                break;
            case "batch":
                blueDelegate.notifyBatchPointData(points(words[1]));
                break;
            case "offline":
                List<PointData> offline = points(words[1]);
                blueDelegate.notifyOfflineBatchPointData(offline, offline.size());
                break;
            case "writing":
                blueDelegate.notifyWrittingBatchPointData(points(words[1]));
                break;
            default:
                break;
        }
    }

    private static List<PointData> points(String text) {
        List<PointData> points = new ArrayList<>();
        for (String item : text.split(";")) {
            String[] f = item.split(",");
            PointData point = new PointData();
            point.setPaper_type(Integer.parseInt(f[0]));
            point.setPage_id(Long.parseLong(f[1]));
            point.setX(Float.parseFloat(f[2]));
            point.setY(Float.parseFloat(f[3]));
            point.setLinewidth(Float.parseFloat(f[4]));
            point.setStroke_start(f[5].contains("s"));
            point.setStroke_end(f[5].contains("e"));
            point.setIsvirtual(f[5].contains("v"));
            point.setTime_stamp(Long.parseLong(f[6]));
            point.setReady(true);
            if (filterPointsNearStrokeEnd && point.isStroke_end() && !points.isEmpty()) {
                PointData last = points.get(points.size() - 1);
                if (Math.abs(last.get_x() - point.get_x()) <= NEAR_END && Math.abs(last.get_y() - point.get_y()) <= NEAR_END) {
                    points.remove(points.size() - 1);
                }
            }
            points.add(point);
        }
        return points;
    }
}
