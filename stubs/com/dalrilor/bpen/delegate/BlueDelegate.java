// Stand-in for the pen SDK's BlueDelegate: what BluetoothLEService tells the app about the pen.
package com.dalrilor.bpen.delegate;

import android.bluetooth.BluetoothGatt;

import com.dalrilor.bpen.model.Pen;
import com.dalrilor.bpen.model.PointData;

import java.util.List;

public interface BlueDelegate {
    void didDiscoverWithPen(Pen pen, int rssi);

    void didConnectFail(BluetoothGatt gatt, int status, int newState);

    void didConnect(Pen pen, int status, int newState);

    void didDisconnect(Pen pen, int status, int newState);

    void notifyContinueToUseFail();

    void notifyContinueToUseSuccess();

    void notifyChargeState(int state);

    void notifyBattery(int percent);

    void notifyModel(String model);

    void notifyFirmwareWithNewVersion(String version);

    void notifyBoundMobile(String mobile);

    void notifyCameraState();

    void notifyDataSynchronizationMode(int mode);

    void accelerometerDataSendFromPenOnXYZ(float x, float y, float z, int index);

    void unsynchronizedDataWithPercentage(float percent);

    void notifySyncComplete();

    void notifyWrittingBatchPointData(List<PointData> points);

    void notifyOfflineBatchPointData(List<PointData> points, int count);

    void notifyBatchPointData(List<PointData> points);

    void notifyRealTimePointData(List<PointData> points, int notifyId);
}
