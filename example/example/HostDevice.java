/*
 * Builds a simulated phone for the Flutter plug-ins and drives it step by step. The constructor
 * grants permissions, registers the pen service for binding, opens a plain Activity as the Flutter
 * screen and attaches the plug-ins to FlutterHost. screens keeps every open activity in order,
 * with the front one last. pass idles the main looper, then reconciles that list with started and
 * finishing activities until it stops changing. The pen methods feed scan results, connection
 * changes and notifications into the shadows, keeping the connection's gatt and notify
 * characteristic so later sends and reads reach the same connection.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import com.dalrilor.bpen.service.BluetoothLEService;
import com.example.flutter_lantalix_pen.FlutterLantalixPenPlugin;
import com.lantalix.flutter_lantalix_tcic.FlutterLantalixTcicPlugin;
import com.lantalix.flutter_polyv_plugin.FlutterPolyvPlugin;

import io.flutter.embedding.engine.FlutterHost;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The part of a phone that Robolectric leaves to its user: it binds the pen service, attaches the
 * three plug-ins and a Flutter activity to the stand-in engine, opens the screens that were
 * started and closes those that finished, plays the pen through Robolectric's Bluetooth shadows
 * (the pen's messages are in BluetoothLEService's format) and registers media files with
 * Robolectric's media player.
 */
public class HostDevice {
    public final Application app = RuntimeEnvironment.getApplication();
    public final FlutterHost flutter = new FlutterHost(app);
    public final Activity flutterActivity;
    /**
     * Ordered oldest to newest; the last entry is the screen that front, tap and png act on.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * gatt and notify are both set by penConnected and read by penSends and penReceived; they stay
     * null until a pen has connected.
     */
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic notify;

    public HostDevice() {
        // Granted before anything attaches, so permission checks made while the plug-ins start up
        // pass.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BluetoothLEService service = Robolectric.setupService(BluetoothLEService.class);
        // Any bindService for this component is answered with the binder of the service built
        // above, so the plug-in talks to that BluetoothLEService instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLEService.class), service.onBind(new Intent()));
        // The Flutter screen is the first entry of screens, so front returns it until another
        // screen opens.
        ActivityController<Activity> flutterScreen = Robolectric.buildActivity(Activity.class).setup();
        screens.add(flutterScreen);
        flutterActivity = flutterScreen.get();
        flutter.attach(new FlutterLantalixPenPlugin(), new FlutterLantalixTcicPlugin(), new FlutterPolyvPlugin());
        flutter.attachActivity(flutterActivity);
    }

    /** Lets time pass on the main thread, then opens the started screens and closes finished ones. */
    public void pass(long millis) {
        // Runs tasks due within millis first; with 0 it only runs what is already due.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        boolean changed = true;
        // Repeats because opening a screen may start or finish others, and closing one may start
        // another; a click that finishes one screen and starts none takes one round to close it
        // and a second round that finds nothing and stops.
        while (changed) {
            changed = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                open(started);
                changed = true;
            }
            // Iterates over a copy so screens can be removed inside the loop.
            for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
                if (screen.get().isFinishing()) {
                    // Drives the rest of the lifecycle so the closed screen's pause, stop and
                    // destroy code runs.
                    screen.pause().stop().destroy();
                    screens.remove(screen);
                    changed = true;
                }
            }
            // Lets posted work from the lifecycle calls just made run before the next check.
            ShadowLooper.idleMainLooper();
        }
    }

    private void open(Intent intent) {
        for (ActivityController<? extends Activity> screen : screens) {
            // Only an intent with FLAG_ACTIVITY_REORDER_TO_FRONT reuses an open screen of the same
            // class; any other intent opens a new instance even if one is already open.
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0
                    && screen.get().getClass().getName().equals(intent.getComponent().getClassName())) {
                screens.remove(screen);
                screens.add(screen);
                // Returning right after changing the list leaves the loop before its iterator
                // could see the change and throw ConcurrentModificationException.
                return;
            }
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            // setup takes the new activity through create, start, resume and visible, and the
            // intent given here is the one it reads from getIntent.
            screens.add(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            // A started class that cannot be loaded stops the run at once.
            throw new IllegalStateException(e);
        }
    }

    /** The screen in front. */
    public Activity front() {
        // Throws IndexOutOfBoundsException once every screen has closed, including the Flutter
        // screen.
        return screens.get(screens.size() - 1).get();
    }

    /** Clicks the view with this id name in the showing dialog, or else in the front screen. */
    public void tap(String idName) {
        // getIdentifier gives 0 when the name is not an id resource of the app package.
        int id = app.getResources().getIdentifier(idName, "id", app.getPackageName());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A latest dialog that has been dismissed is skipped, so a closed dialog never hides the
        // front screen's views.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        if (view == null) {
            view = front().findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName);
        }
        view.performClick();
        // Lets anything the click started or finished take effect before the next step.
        pass(0);
    }

    /** Writes the front screen to a PNG file. */
    public void png(String path) throws IOException {
        View root = front().getWindow().getDecorView();
        // The decor view must already be laid out; Bitmap.createBitmap throws if its width or
        // height is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** A pen advertising while the pen service scans. */
    public void penFound(String mac, String name, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // The scan record is null, so only the device's name and address identify the pen; the
        // timestamp is the current elapsed time.
        ScanResult result = new ScanResult(device, null, rssi, SystemClock.elapsedRealtimeNanos());
        // Delivered to every callback registered by a running scan; with no scan running nothing
        // is delivered, which is why scans are started before a pen is found.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        pass(0);
    }

    /** The pen accepts the connection the service asked for and offers its GATT service. */
    public void penConnected(String mac) {
        // Takes the newest GATT opened for this address, so the service must have asked to connect
        // first or the list lookup throws.
        gatt = lastGatt(mac);
        BluetoothGattService service = new BluetoothGattService(BluetoothLEService.PEN_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BluetoothLEService.COMMAND,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(BluetoothLEService.NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        service.addCharacteristic(notify);
        // The service becomes discoverable, and notifications on notify are allowed so the pen
        // service can turn them on.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(notify);
        // Reports the connected state for this address to the gatt's callback.
        shadowOf(gatt).notifyConnection(mac);
        pass(0);
    }

    /** The connection attempt fails with a GATT status such as 133. */
    public void penFailed(String mac, int status) {
        // Works on the device rather than a GATT, so it needs nothing from penConnected; the given
        // status goes through unchanged with the disconnected state.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).simulateGattConnectionChange(status, BluetoothGatt.STATE_DISCONNECTED);
        pass(0);
    }

    public void penDisconnected(String mac) {
        // Looks up the newest GATT for this address instead of using the stored gatt field.
        shadowOf(lastGatt(mac)).notifyDisconnection(mac);
        pass(0);
    }

    /** The connected pen notifies one message. */
    public void penSends(String message) {
        // Uses the three-argument callback that carries the value directly, with the text's UTF-8
        // bytes as that value; gatt and notify must come from an earlier penConnected.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify, message.getBytes(StandardCharsets.UTF_8));
        pass(0);
    }

    /** The last command written to the pen, or null. */
    public String penReceived() {
        // Null before any pen has connected or been written to; only the latest write can be read
        // back.
        byte[] written = gatt == null ? null : shadowOf(gatt).getLatestWrittenBytes();
        return written == null ? null : new String(written, StandardCharsets.UTF_8);
    }

    private static BluetoothGatt lastGatt(String mac) {
        List<BluetoothGatt> gatts = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)).getBluetoothGatts();
        return gatts.get(gatts.size() - 1);
    }

    /** Makes a media file known to Robolectric's media player, with its length in ms. */
    public static void media(String path, int duration) {
        // Registered by path, so a player given that path as its data source reports this
        // duration; the 0 is the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(duration, 0));
    }
}
