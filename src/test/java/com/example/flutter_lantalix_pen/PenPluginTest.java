/*
 * Drives FlutterLantalixPenPlugin end to end through HostDevice. Dart calls go in through
 * FlutterHost and the pen is played through the Bluetooth shadows. Tests assert on the events sent
 * back to Dart, on replies, and on the screens and views that open. start gives each test a device
 * that is listening and has called init; command wraps sendCommand and idles; events filters the
 * event channel's messages by their type field. The plug-in keeps its point queues and event
 * channel in static fields, so listening clears the queues before each new device.
 */
package com.example.flutter_lantalix_pen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.annotation.GraphicsMode.Mode.NATIVE;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import com.alrato.bpendemojava.activity.DrawActivity;
import com.alrato.bpendemojava.activity.DrawNoteActivity;
import com.dalrilor.bpen.model.PointData;
import com.dalrilor.bpen.service.BluetoothLEService;

import example.HostDevice;

import io.flutter.embedding.engine.FlutterHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(NATIVE)
public class PenPluginTest {
    static final String PEN = "flutter_lantalix_pen";
    static final String EVENTS = "flutter_lantalix_pen_event_channel";
    /**
     * The address that every test pen advertises and connects under.
     */
    static final String MAC = "C0:11:22:33:44:55";

    HostDevice device;

    /** A device whose Dart side listens to the pen's events, with the shared point queues empty. */
    static HostDevice listening() {
        // The queues are static, so points left by an earlier test would otherwise show up in this
        // one.
        FlutterLantalixPenPlugin.recies_data.clear();
        FlutterLantalixPenPlugin.store_data.clear();
        HostDevice device = new HostDevice();
        // startListen comes before listen; eventsReachDartOnlyWhileListening shows that events are
        // dropped until startListen has been called.
        device.flutter.call(PEN, "startListen", null);
        device.flutter.listen(EVENTS);
        return device;
    }

    @Before
    public void start() {
        device = listening();
        device.flutter.call(PEN, "init", null);
        // Idling lets init's work finish before a test's first step.
        device.pass(0);
    }

    Object command(String type, Object... more) {
        HashMap<String, Object> args = new HashMap<>();
        args.put("type", type);
        // Extra arguments come as name and value pairs, so command("connect", "mac", MAC) sends
        // type connect with mac set.
        for (int i = 0; i < more.length; i += 2) {
            args.put((String) more[i], more[i + 1]);
        }
        Object reply = device.flutter.call(PEN, "sendCommand", args);
        // Idled after every command so the screens, dialogs and events it causes are in place for
        // the assertions.
        device.pass(0);
        return reply;
    }

    List<Map<String, Object>> events(String type) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Object event : device.flutter.events(EVENTS)) {
            // Only events whose type field equals the one asked for are kept, in the order they
            // were sent.
            if (type.equals(((Map<?, ?>) event).get("type"))) {
                found.add((Map<String, Object>) event);
            }
        }
        return found;
    }

    Map<String, Object> lastPen() {
        List<Map<String, Object>> lists = events("penList");
        // The newest list's first pen; these tests use one pen, so it is that pen.
        return ((List<Map<String, Object>>) lists.get(lists.size() - 1).get("value")).get(0);
    }

    void connectPen() {
        // Order matters: a scan must be running for penFound to be delivered, and connect must
        // open a GATT before penConnected can find it.
        device.flutter.call(PEN, "startScan", null);
        device.penFound(MAC, "BBB-Pen", -48);
        command("connect", "mac", MAC);
        device.penConnected(MAC);
    }

    /** A point as Dart sends it: decimals as Double, whole numbers and flags as Integer. */
    static HashMap<String, Object> dartPoint(double x, double y, int strokeStart, int strokeEnd) {
        HashMap<String, Object> point = new HashMap<>();
        point.put("x", x);
        point.put("y", y);
        point.put("width", 2.0);
        // 1234.9 shows that the time stamp is cut to 1234.
        point.put("timeStamp", 1234.9);
        point.put("paperType", 0);
        // 12 is an Integer here, though points from the pen reach Dart with pageId as a Long.
        point.put("pageId", 12);
        point.put("strokeStart", strokeStart);
        point.put("strokeEnd", strokeEnd);
        point.put("isVirtual", 0);
        return point;
    }

    static List<Object> dartStroke() {
        // A start at (40,60), a move to (120,90) and an end repeating (120,90), so one line runs
        // through the pixel that middle checks.
        return new ArrayList<>(Arrays.asList(dartPoint(40, 60, 1, 0), dartPoint(120, 90, 0, 0), dartPoint(120, 90, 0, 1)));
    }

    /** What a view shows, drawn at the screen's size. */
    static Bitmap shown(View view) {
        DisplayMetrics dm = view.getResources().getDisplayMetrics();
        // Drawn at screen size, matching the bitmaps DrawView makes, so the coordinates line up.
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The pixel halfway along the stroke from (40,60) to (120,90). */
    static int middle(View view) {
        // (40+120)/2 = 80 and (60+90)/2 = 75, the stroke's midpoint, where the drawn line must
        // leave ink.
        return shown(view).getPixel(80, 75);
    }

    @Test
    public void getPlatformVersionAnswersTheRelease() {
        // An unknown method is reported as notImplemented.
        assertEquals("Android 15", device.flutter.call(PEN, "getPlatformVersion", null));
        assertEquals("notImplemented", device.flutter.call(PEN, "nothing", null));
    }

    @Test
    public void eventsReachDartOnlyWhileListening() {
        // Clearing the static channel models Dart not listening, so the pen found next produces no
        // event.
        FlutterLantalixPenPlugin.eventChannel = null;
        device.flutter.call(PEN, "startScan", null);
        device.penFound(MAC, "BBB-Pen", -48);
        assertTrue(device.flutter.events(EVENTS).isEmpty());
        // startListen answers true and restores the channel, so only the second pen is reported.
        assertEquals(true, device.flutter.call(PEN, "startListen", null));
        device.flutter.listen(EVENTS);
        device.penFound("C0:11:22:33:44:66", "BBB-Two", -60);
        assertEquals(1, events("penList").size());
    }

    @Test
    public void initBindsThePenServiceAndSetsTheOptions() {
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        // After init, Bluetooth is enabled, filtering near stroke ends is on and the sync mode is
        // 0.
        assertTrue(BluetoothLEService.filterPointsNearStrokeEnd);
        assertEquals(0, BluetoothLEService.synchronizationMode);
        device.flutter.call(PEN, "startScan", null);
        device.penFound(MAC, "BBB-Pen", -48);
        assertEquals(1, events("penList").size());
    }

    @Test
    public void everyPenCallIsAnswered() {
        device.flutter.call(PEN, "startScan", null);
        device.flutter.call(PEN, "stopScan", null);
        command("notifyFlashLight");
        List<String> replied = new ArrayList<>();
        // Every call, including startListen and init from start, gets exactly one reply, in call
        // order.
        for (FlutterHost.ToDart message : device.flutter.toDart) {
            if (message.kind.equals("reply")) {
                replied.add(message.method);
            }
        }
        assertEquals(Arrays.asList("startListen", "init", "startScan", "stopScan", "sendCommand"), replied);
    }

    @Test
    public void eachPenFoundIsReportedOnce() {
        device.flutter.call(PEN, "startScan", null);
        device.penFound(MAC, "BBB-Pen", -48);
        // A second sighting in the same scan is not reported, even with a new signal; the reported
        // signal stays -48 from the first sighting.
        device.penFound(MAC, "BBB-Pen", -47);
        assertEquals(1, events("penList").size());
        Map<String, Object> pen = lastPen();
        assertEquals("BBB-Pen", pen.get("name"));
        assertEquals(MAC, pen.get("mac"));
        assertEquals(false, pen.get("isConnect"));
        assertEquals(-48, pen.get("rssi"));
        // 100 is the power reported before any battery message has arrived.
        assertEquals(100, pen.get("powerPercent"));
        // a new scan reports the same pen again
        device.flutter.call(PEN, "startScan", null);
        device.penFound(MAC, "BBB-Pen", -47);
        assertEquals(2, events("penList").size());
        device.flutter.call(PEN, "stopScan", null);
        // Stopping the scan unregisters its callback, so later sightings would reach nothing.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectAndDisconnectAreReportedWithAFreshPenList() {
        connectPen();
        // didConnectSuccess carries the pen's address, and a fresh pen list marks the pen as
        // connected.
        Map<String, Object> connected = (Map<String, Object>) events("didConnectSuccess").get(0).get("value");
        assertEquals(MAC, connected.get("mac"));
        assertEquals(true, lastPen().get("isConnect"));
        // get_connected_device answers with an event, not in the reply, carrying the address.
        command("get_connected_device");
        assertEquals(MAC, events("connected_device").get(0).get("value"));

        // Disconnecting needs no address; it reports didDisconnect once and sends a pen list
        // marked not connected.
        command("disconnect");
        assertEquals(1, events("didDisconnect").size());
        assertEquals(false, lastPen().get("isConnect"));
    }

    @Test
    public void aFailedConnectionIsReported() {
        device.flutter.call(PEN, "startScan", null);
        device.penFound(MAC, "BBB-Pen", -48);
        command("connect", "mac", MAC);
        // A failed attempt with status 133 gives one didConnectFail event and a pen list marked
        // not connected.
        device.penFailed(MAC, 133);
        assertEquals(1, events("didConnectFail").size());
        assertEquals(false, lastPen().get("isConnect"));
    }

    @Test
    public void notifyFlashLightWritesToThePen() {
        connectPen();
        // Connecting already writes mode 0 to the pen, so that is the latest write before any
        // command.
        assertEquals("mode 0", device.penReceived());
        command("notifyFlashLight");
        assertEquals("flash", device.penReceived());
    }

    @Test
    public void penPointsReachDartAndTheDrawingScreen() {
        connectPen();
        // canBeUse opens DrawActivity, which becomes the front screen.
        command("canBeUse");
        DrawActivity draw = (DrawActivity) device.front();
        // As the assertions read the first point, it is paper type 0, page 12, x 40, y 60, then 2,
        // the flag s for a stroke start (with - and e for the others), and time 1000; three points
        // travel in one message.
        device.penSends("realtime 0,12,40,60,2,s,1000;0,12,120,90,2,-,1010;0,12,160,200,2,e,1020");
        List<Map<String, Object>> points = (List<Map<String, Object>>) events("notifyRealTimePointData").get(0).get("value");
        assertEquals(3, points.size());
        // x comes back as a Float and pageId as a Long, and Dart receives them with those types.
        assertEquals(40.0f, points.get(0).get("x"));
        assertEquals(true, points.get(0).get("strokeStart"));
        assertEquals(12L, points.get(0).get("pageId"));
        assertEquals("页码:12", ((TextView) draw.findViewById(R.id.txt_pageno)).getText().toString());
        // The line from the first to the second point crosses (80,75), so that pixel is drawn on
        // the screen's normal view.
        assertNotEquals(0, Color.alpha(middle(draw.findViewById(R.id.dv_normaldraw))));
        assertTrue(FlutterLantalixPenPlugin.recies_data.isEmpty());
        // After three points, the receive queue is empty and the store queue holds two entries.
        assertEquals(2, FlutterLantalixPenPlugin.store_data.size());

        // the first real point asks for its page's history, once
        Map<String, Object> query = (Map<String, Object>) events("queryPoint").get(0).get("value");
        assertEquals(0, query.get("paperType"));
        assertEquals(12L, query.get("pageId"));
        // A point on another page asks for no further history.
        device.penSends("realtime 0,13,1,1,2,s,2000");
        assertEquals(1, events("queryPoint").size());

        device.penSends("batch 0,12,1,1,2,s,3000");
        device.penSends("offline 0,12,1,1,2,s,3000;0,12,2,2,2,-,3010");
        device.penSends("writing 0,12,1,1,2,s,4000");
        // Each kind of message goes to its own event (batch, offline and writing), and the offline
        // event holds both of its points.
        assertEquals(1, events("notifyBatchPointData").size());
        assertEquals(2, ((List<?>) events("notifyOfflineBatchPointData").get(0).get("value")).size());
        assertEquals(1, events("notifyWrittingBatchPointData").size());
    }

    @Test
    public void aLoneOriginPointIsNeitherQueuedNorQueried() {
        connectPen();
        // A point at (0,0) is still passed to Dart.
        device.penSends("realtime 0,12,0,0,2,s,1000");
        assertEquals(1, events("notifyRealTimePointData").size());
        assertTrue(FlutterLantalixPenPlugin.recies_data.isEmpty());
        assertTrue(events("queryPoint").isEmpty());
    }

    @Test
    public void batteryAndSyncAreReported() {
        connectPen();
        command("openDrawNote");
        DrawNoteActivity note = (DrawNoteActivity) device.front();
        device.penSends("battery 87");
        // Sync progress arrives as a Float, so 50.5 is compared as 50.5f.
        device.penSends("sync 50.5");
        device.penSends("synced");
        assertEquals(87, events("notifyBattery").get(0).get("value"));
        assertEquals(50.5f, events("unSynchronizationDataPercentToPenDisk").get(0).get("value"));
        assertEquals(1, events("notifySyncComplete").size());
        // The note screen also shows the battery level.
        assertEquals("电量:87", ((TextView) note.findViewById(R.id.txt_pow)).getText().toString());
    }

    @Test
    public void drawMessagesAndCreationPointsAreDrawnInTheNativeView() {
        HashMap<String, Object> params = new HashMap<>();
        params.put("pointList", dartStroke());
        // Creating native_view with a point list draws those points; idling 20 ms lets the view's
        // start-up work run, after which it calls sendToFlutter.
        View view = device.flutter.createView("native_view", 1, params).getView();
        device.pass(20);
        assertEquals("sendToFlutter", device.flutter.toDart.get(device.flutter.toDart.size() - 1).method);
        // Alpha is forced to full before comparing, so only the colour is tested: pure blue.
        assertEquals(0xff0000ff, middle(view) | 0xff000000);

        command("clearCanvas");
        // clearCanvas empties the view's pages, leaving the midpoint fully transparent.
        assertEquals(0, Color.alpha(middle(view)));

        HashMap<String, Object> draw = new HashMap<>();
        draw.put("type", "draw");
        draw.put("data", dartStroke());
        // sendToNative with type draw draws the stroke again and replies with a fixed text.
        assertEquals("Message received on Android", device.flutter.call(PEN, "sendToNative", draw));
        assertNotEquals(0, Color.alpha(middle(view)));
    }

    @Test
    public void drawingScreensOpenAndCloseOnCommand() {
        command("canBeUse");
        assertTrue(device.front() instanceof DrawActivity);
        command("openDrawNote");
        assertTrue(device.front() instanceof DrawNoteActivity);
        command("closeDraw");
        // closeDraw finishes both drawing screens, leaving the Flutter screen in front, and tells
        // Dart with one dismissDraw event.
        assertEquals(device.flutterActivity, device.front());
        assertEquals(1, events("dismissDraw").size());
    }

    @Test
    public void redrawHistoryAndClearReachTheScreens() {
        command("canBeUse");
        View normal = device.front().findViewById(R.id.dv_normaldraw);
        // redraw goes to DrawActivity's normal view, and showHistoryPoint goes to
        // DrawNoteActivity's view.
        command("redraw", "data", dartStroke());
        assertNotEquals(0, Color.alpha(middle(normal)));

        command("openDrawNote");
        View note = device.front().findViewById(R.id.dv_draw);
        command("showHistoryPoint", "data", dartStroke());
        assertNotEquals(0, Color.alpha(middle(note)));
    }

    @Test
    public void answerResultOffersTheAnalysis() {
        command("canBeUse");
        HashMap<String, Object> answer = new HashMap<>();
        answer.put("type", "answerResult");
        answer.put("message", "答对了");
        device.flutter.call(PEN, "sendCommand", answer);
        device.pass(0);
        // The message text becomes the dialog's title.
        assertEquals("答对了", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.dialogtitle)).getText().toString());
        // Cancel closes only the dialog; the drawing screen stays.
        device.tap("dialogcancle");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(device.front() instanceof DrawActivity);

        device.flutter.call(PEN, "sendCommand", answer);
        device.pass(0);
        // Confirm closes the drawing screen and sends dismissDraw, plus toAnalysis carrying the
        // same map that was sent.
        device.tap("dialogsure");
        assertEquals(device.flutterActivity, device.front());
        assertEquals(1, events("dismissDraw").size());
        assertEquals(answer, events("toAnalysis").get(0).get("value"));
    }

    @Test
    public void checkPermissionRequestsWhatIsMissing() {
        FlutterLantalixPenPlugin plugin = new FlutterLantalixPenPlugin();
        // A second plug-in bound to the Flutter activity, so its permission check can ask through
        // that activity.
        plugin.onAttachedToActivity(new io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding(device.flutterActivity));
        assertTrue(plugin.checkPermission());
        shadowOf(device.app).denyPermissions(Manifest.permission.BLUETOOTH_SCAN);
        // One denied permission makes the check fail and request permissions.
        assertFalse(plugin.checkPermission());
        String[] asked = shadowOf(device.flutterActivity).getLastRequestedPermission().requestedPermissions;
        // The request names these four in this order, including ones still granted, and no
        // location permission.
        assertEquals(Arrays.asList(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(asked));
    }

    @Test
    public void dartPointsAreReadByTheirRules() {
        HashMap<String, Object> map = dartPoint(1.5, 2.5, 1, 2);
        // 1.7e12 does not fit in an int.
        map.put("timeStamp", 1.7e12);
        PointData point = FlutterLantalixPenPlugin.mapToPointData(map);
        assertEquals(1.5f, point.get_x(), 0);
        // A flag is true for 1, while the 2 given for strokeEnd reads as false.
        assertTrue(point.isStroke_start());
        assertFalse(point.isStroke_end());
        // The time stamp is narrowed to int, so 1.7e12 saturates at Integer.MAX_VALUE and 1234.9
        // drops its fraction to give 1234.
        assertEquals(Integer.MAX_VALUE, point.getTime_stamp());
        assertEquals(1234, FlutterLantalixPenPlugin.mapToPointData(dartPoint(0, 0, 0, 0)).getTime_stamp());
    }
}
