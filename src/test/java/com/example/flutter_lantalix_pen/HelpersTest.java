/*
 * Checks the demo's helper classes one at a time under Robolectric, away from the plug-in. Each
 * test uses a fresh plain Activity as the context, drives dialogs through ShadowDialog and clicks,
 * and asserts on callbacks, views or returned values. The Pen model tests cover its address rules,
 * equality and parcelling, and the last test covers how raw pressure is scaled.
 */
package com.example.flutter_lantalix_pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Parcel;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alrato.bpendemojava.Adapter.BlueAdapter;
import com.alrato.bpendemojava.common.DialogCommon;
import com.alrato.bpendemojava.common.DialogEditBox;
import com.alrato.bpendemojava.common.FileUtil;
import com.alrato.bpendemojava.common.GpsUtil;
import com.alrato.bpendemojava.common.LoadingDialog;
import com.alrato.bpendemojava.holder.BlueDeviceholder;
import com.dalrilor.bpen.model.Pen;
import com.dalrilor.bpen.model.PointData;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    /**
     * A new resumed activity for each test, since JUnit makes a new instance for each test method.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * Robolectric returns a shadowed device for each address; passing null as the name models a
     * device that advertises none.
     */
    static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    @Test
    public void editBoxSubmitsTheTextOrCancelsWithZero() {
        List<Object[]> answers = new ArrayList<>();
        // Answers are collected as type and value pairs so the submit and cancel outcomes can be
        // checked in order.
        DialogEditBox.showDialog(activity, "名称", "请输入", "old", (type, value) -> answers.add(new Object[] {type, value}));
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_detail)).setText("new name");
        dialog.findViewById(R.id.dialogsure).performClick();
        // Submitting closes the dialog.
        assertFalse(dialog.isShowing());

        DialogEditBox.showDialog(activity, "名称", "请输入", "old", (type, value) -> answers.add(new Object[] {type, value}));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialogcancle).performClick();
        assertEquals(DialogEditBox.SUBMIT, answers.get(0)[0]);
        assertEquals("new name", answers.get(0)[1]);
        assertEquals(DialogEditBox.CANCLE, answers.get(1)[0]);
        // Cancel reports the number 0 as its value, not the old text.
        assertEquals(0, answers.get(1)[1]);
    }

    @Test
    public void aDialogWithoutAMessageShowsItsContentView() {
        DialogCommon.Builder builder = new DialogCommon.Builder(activity);
        TextView content = new TextView(activity);
        builder.setContentView(content);
        Dialog dialog = builder.create();
        View body = dialog.findViewById(R.id.dialog_content);
        // The content view is placed inside dialog_content, and that area is visible when no
        // message is set.
        assertEquals(body, content.getParent());
        assertEquals(View.VISIBLE, body.getVisibility());
    }

    @Test
    public void loadingDialogShowsUntilCancelled() {
        Dialog loading = LoadingDialog.showDialogForLoading(activity, "加载中", false);
        assertTrue(loading.isShowing());
        // The static cancel needs no reference and closes the dialog shown above.
        LoadingDialog.cancelDialogForLoading();
        assertFalse(loading.isShowing());
    }

    @Test
    public void gpsIsOpenWithEitherProviderAndOpenGpsLeadsToTheSettings() {
        LocationManager locations = (LocationManager) activity.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With both providers off the check fails; enabling only the network provider is enough
        // for it to pass.
        assertFalse(GpsUtil.isOPen(activity));
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(GpsUtil.isOPen(activity));

        GpsUtil.openGPS(activity);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets any posted work from the click run before the started intent is read.
        ShadowLooper.idleMainLooper();
        // The settings screen is started for a result, so it appears among activities started for
        // result.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void theAppCreatesItsStorageFolderAndFilesOnce() {
        // The folder already exists when a test starts, with the demo's application class in
        // place.
        assertTrue(RuntimeEnvironment.getApplication() instanceof com.alrato.bpendemojava.application);
        assertTrue(new File(FileUtil.FOLD_PATH).isDirectory());
        assertTrue(FileUtil.createFile(FileUtil.FOLD_PATH, "points.txt"));
        // A second create with the same name returns false, so the call reports whether it made a
        // new file.
        assertFalse(FileUtil.createFile(FileUtil.FOLD_PATH, "points.txt"));
    }

    @Test
    public void blueAdapterListsNamedDevicesAndCallsBackOnTap() {
        List<BluetoothDevice> devices = new ArrayList<>();
        List<String> tapped = new ArrayList<>();
        BlueAdapter adapter = new BlueAdapter(activity, (name, mac) -> tapped.add(name + " " + mac), devices);
        assertTrue(adapter.addDevice(device("C0:11:22:33:44:55", "BBB-Pen")));
        // A repeated address is refused, and so is a device without a name; only the two distinct
        // named pens are listed.
        assertFalse(adapter.addDevice(device("C0:11:22:33:44:55", "BBB-Pen")));
        assertFalse(adapter.addDevice(device("C0:11:22:33:44:66", null)));
        assertTrue(adapter.addDevice(device("C0:11:22:33:44:77", "BBB-Pen2")));
        assertEquals(2, adapter.getItemCount());

        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Measuring and laying out at 480 by 800 pixels makes the list bind rows without a real
        // window pass.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        assertEquals(2, list.getChildCount());
        // Rows follow the order in which devices were added, so row 1 is the second named pen.
        BlueDeviceholder holder = (BlueDeviceholder) list.getChildViewHolder(list.getChildAt(1));
        assertEquals("BBB-Pen2", holder.tx_name.getText().toString());
        assertEquals("C0:11:22:33:44:77", holder.tx_mac.getText().toString());
        list.getChildAt(0).performClick();
        // Clicking a row passes that row's name and address to the callback.
        assertEquals("BBB-Pen C0:11:22:33:44:55", tapped.get(0));
    }

    @Test
    public void aPenComesFromItsDeviceWithItsSignal() {
        Pen pen = new Pen(device("C0:11:22:33:44:55", "BBB-Pen"), -48);
        assertEquals("C0:11:22:33:44:55", pen.getAddress());
        assertEquals(-48, pen.getRssi());
        // A name such as BBB-Pen leaves the DFU flag clear.
        assertFalse(pen.isIndfu());
        // A device without a name yields a null address.
        assertNull(new Pen(device("C0:11:22:33:44:66", null), -50).getAddress());
        assertTrue(pen.equals(new Pen("C0:11:22:33:44:55", "other", 0, true)));
        // Equality and hash code follow the address alone: name, signal and mode differ, yet the
        // set holds one pen.
        assertEquals(1, new HashSet<>(Arrays.asList(pen, new Pen("C0:11:22:33:44:55", "other", 0, true))).size());
    }

    @Test
    public void aPenInDfuModeIsAddressedOneBelowItsAdvertisement() {
        Pen pen = new Pen(device("C0:11:22:33:44:0B", "B2DFU-Pen"), -40);
        // The address is the advertised one with its last byte lowered by one, so 0B gives 0A.
        assertEquals("C0:11:22:33:44:0A", pen.getAddress());
        assertTrue(pen.isIndfu());
        // The last byte wraps within itself: 00 gives FF, and the other bytes are unchanged.
        assertEquals("C0:11:22:33:44:FF", new Pen(device("C0:11:22:33:44:00", "B5DFU"), -40).getAddress());
    }

    @Test
    public void aPenSurvivesAParcel() {
        Parcel parcel = Parcel.obtain();
        new Pen("C0:11:22:33:44:55", "BBB-Pen", -48, true).writeToParcel(parcel, 0);
        // The parcel must be rewound before reading, or the read would start past the written
        // data.
        parcel.setDataPosition(0);
        // Name, signal and DFU flag all come back.
        Pen copy = Pen.CREATOR.createFromParcel(parcel);
        assertEquals("BBB-Pen", copy.getName());
        assertEquals(-48, copy.getRssi());
        assertTrue(copy.isIndfu());
    }

    @Test
    public void rawPressureIsNormalisedAndHeldInRange() {
        PointData point = new PointData();
        // Raw values are held to 0..1023 before dividing by 1023: 2000 reads as 1, -5 as 0, and
        // 341 as about 0.333.
        point.setRawPressure(1023);
        assertEquals(1f, point.getPressure(), 0);
        point.setRawPressure(2000);
        assertEquals(1f, point.getPressure(), 0);
        point.setRawPressure(-5);
        assertEquals(0f, point.getPressure(), 0);
        point.setRawPressure(341);
        assertEquals(341 / 1023f, point.getPressure(), 1e-6);
    }
}
