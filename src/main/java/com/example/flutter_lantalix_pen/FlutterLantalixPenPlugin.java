/*
 * Bridges a Dart app to a Bluetooth pen service. Dart calls arrive on the "flutter_lantalix_pen"
 * method channel and are dispatched in onMethodCall, while pen events come back through the
 * blueDelegate callbacks and are pushed to Dart as {type, value} maps on a separate event channel.
 * "init" has to run first, because the delegate is attached only in onServiceConnected, after the
 * service bind completes. "startListen" has to run before any event can reach Dart, since each
 * send first checks the static eventChannel sink that onListen sets. Incoming points go two ways:
 * converted to maps for Dart by dataType, and queued in the static recies_data list with a
 * broadcast so the drawing screen can draw them.
 */
package com.example.flutter_lantalix_pen;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.dalrilor.bpen.binder.BiBiBinder;
import com.dalrilor.bpen.command.BiBiCommand;
import com.dalrilor.bpen.delegate.BlueDelegate;
import com.dalrilor.bpen.model.Pen;
import com.dalrilor.bpen.model.PointData;
import com.dalrilor.bpen.service.BluetoothLEService;
import com.alrato.bpendemojava.activity.DrawActivity;
import com.alrato.bpendemojava.activity.DrawNoteActivity;
import com.alrato.bpendemojava.common.Constant;
import com.alrato.bpendemojava.common.DialogCommon;
import com.yl.lib.privacy_proxy.PrivacyPermissionProxy;

import io.flutter.Log;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/** FlutterLantalixPenPlugin */
public class FlutterLantalixPenPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

  final String TAG_NAME = "From_Native";
  private Context mContext;
  private Activity mActivity;
  /**
   * Registered in onAttachedToEngine and unregistered in onDetachedFromEngine, so it lives exactly
   * as long as the engine attachment.
   */
  private BroadcastReceiver activityReceiver;
  /**
   * Holds the same messenger as the next field; this one builds the event channel in startListen,
   * the other is handed to NativeViewFactory.
   */
  private BinaryMessenger binaryMessenger;
  private BinaryMessenger messenger;
  private int count = 0;
  /**
   * Static sink for the event stream, non-null only while Dart is listening; every sender in this
   * class checks it before posting an event.
   */
  public static EventChannel.EventSink eventChannel;
  /**
   * Created in onListen and cleared in onCancel; onDetachedFromEngine uses it only as a marker
   * that a listener is active and the stream must be ended.
   */
  private Handler eventHandler;
  /**
   * Queue of points waiting to be drawn by native screens; filled by drawPoint and the
   * showHistoryPoint command, emptied here only by clearCanvas.
   */
  public static List<PointData> recies_data = new ArrayList<PointData>();
  public static List<PointData> store_data = new ArrayList<PointData>();

  /**
   * Created with no Looper argument, so it posts to the thread that initialised this class;
   * callbacks post sink calls through it so they run on that thread and not on the Bluetooth
   * callback's thread.
   */
  static public Handler updateUIhandler = new Handler();

  /**
   * Set after the first real-time batch triggers queryPoint, and nothing in this class resets it,
   * so the history query goes out once, for the first page written.
   */
  public static boolean queryHistoryPointDone = false;
  public static final String eventChannelName = "flutter_lantalix_pen_event_channel";


  public static MethodChannel channel;
  private BluetoothLEService service = null;
  /**
   * Tracks whether onServiceConnected has run; onDetachedFromEngine unbinds only when it is true.
   */
  private boolean isBound = false;

  /**
   * Pens found by the current scan; cleared by init and startScan, grown by addDevice, and read by
   * reloadPenList to build the penList event.
   */
  List<Pen> penArray = new ArrayList<Pen>();

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    messenger = flutterPluginBinding.getBinaryMessenger();
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_lantalix_pen");
    channel.setMethodCallHandler(this);
    binaryMessenger = flutterPluginBinding.getBinaryMessenger();
    mContext = flutterPluginBinding.getApplicationContext();
    // The name must match the packaged native library without its "lib" prefix and ".so" suffix;
    // loading fails with UnsatisfiedLinkError otherwise.
    System.loadLibrary("bbbdraw1.3");
    // 注册BroadcastReceiver来接收关闭Activity的广播
    registerActivityReceiver();
    // Dart must create its platform view with the viewType "native_view" to get a view from this
    // factory.
    flutterPluginBinding.getPlatformViewRegistry()
            .registerViewFactory("native_view", new NativeViewFactory(messenger));
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // Dispatches on the method name, and each branch replies exactly once; unknown names get
    // notImplemented, while unknown sendCommand types still get a null success.
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("sendToNative")) {
      // The arguments must be a map with a "type" entry, or type.equals throws; any type other
      // than "draw" is only acknowledged.
      HashMap arguments = (HashMap) call.arguments;
      String type = (String) arguments.get("type");
      if (type.equals("draw")) {
        List data = (List) arguments.get("data");
        List<PointData> pointDataList = new ArrayList<>();
        for (HashMap pointData : (List<HashMap>) data) {
          pointDataList.add(mapToPointData(pointData));
        }
        // These points go to NativeViewFactory's own queue, not to this class's recies_data.
        NativeViewFactory.recies_data.addAll(pointDataList);
        // Below API 26 the points stay queued, but this call does not draw them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          NativeViewFactory.drawData();
        }
      }
      result.success("Message received on Android");
    }else if (call.method.equals("init")){
      penArray.clear();
      //启动蓝牙服务
      Intent bindIntent = new Intent(mContext, BluetoothLEService.class);
      // Binding is asynchronous: the delegate is attached later in onServiceConnected, so pen
      // events that fire before that are not seen.
      mContext.bindService(
              bindIntent,
              conn,
              Context.BIND_AUTO_CREATE);

      BluetoothAdapter.getDefaultAdapter().enable();
      BiBiCommand.shouldFilterPointsNearStrokeEnd(true);
      BiBiCommand.switchSynchronizationMode(mContext,0);
      result.success(null);
    }else if (call.method.equals("startScan")){
      // Clearing first lets addDevice accept pens found again by a new scan, because it rejects
      // any pen already in the list.
      penArray.clear();
      BiBiCommand.startScanWithQueue(mContext);
      result.success(null);
     }
    else if (call.method.equals("stopScan")){
      BiBiCommand.stopscan(mContext);
      result.success(null);
    }
    else if (call.method.equals("startListen")){
      startListen(result);
    }else if (call.method.equals("sendCommand")){
      HashMap map = (HashMap) call.arguments;

      String type = (String) map.get("type");
      // "connect" needs a "mac" entry; the outcome arrives later through didConnect or
      // didConnectFail, not in this reply.
      if (type.equals("connect")) {
        String mac = (String) map.get("mac");
        BiBiCommand.connect(mContext,mac,1);
      } else if (type.equals("disconnect")){
        BiBiCommand.disconnect(mContext);
      }else if (type.equals("notifyFlashLight")){
        BiBiCommand.notifyFlashLight(mContext);
      }else if (type.equals("canBeUse")){
        canBeUse();
      }else if (type.equals("readRawDataFromFile")){

      }else if (type.equals("answerResult")){
        showAnswerResultDialog(map);
      }else if (type.equals("redraw")){
        redraw(map);
      }else if (type.equals("clearCanvas")){
        // Clears this class's queue and the drawing of the native_view, if one was created.
        recies_data.clear();
        if (NativeViewFactory.dv_draw != null) {
          NativeViewFactory.dv_draw.cleanCanvas();
        }
      }
      else if (type.equals("get_connected_device")){
          // Sent only to an active listener, because eventChannel is set only between onListen
          // and onCancel.
          HashMap map1 = new HashMap();
          map1.put("type","connected_device");
          map1.put("value",BiBiCommand.getConnectedDevice());
          if (eventChannel != null) {
            eventChannel.success(map1);
          }
      }
      else if (type.equals("showHistoryPoint")){
        // Expects the same point-map format as mapToPointData. The points feed both the draw queue
        // and Constant.historyPointList before the draw_history_data broadcast is sent, and
        // sending through mActivity needs an attached activity.
        List data = (List) map.get("data");
        List<PointData> pointDataList = new ArrayList<>();
        for (HashMap pointData : (List<HashMap>) data) {
          pointDataList.add(mapToPointData(pointData));
        }
        recies_data.addAll(pointDataList);
        Constant.historyPointList.addAll(pointDataList);
        Intent intent = new Intent("draw_history_data");
        mActivity.sendBroadcast(intent);
      }
      else if (type.equals("openDrawNote")){
        // REORDER_TO_FRONT brings an existing DrawNoteActivity forward instead of stacking a new
        // one; started from the activity, it needs no NEW_TASK flag.
        Intent intent = new Intent(mActivity, DrawNoteActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        mActivity.startActivity(intent);

      } else if (type.equals("closeDraw")){
        // This plugin's own receiver also gets this action and answers with a dismissDraw event
        // when a listener is active.
        Intent intent2 = new Intent("ACTION_CLOSE_DRAW_ACTIVITY");
        mActivity.sendBroadcast(intent2);
      }
      result.success(null);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // Ends the stream before dropping the sink, so an active Dart listener sees completion rather
    // than silence.
    channel.setMethodCallHandler(null);
    if (eventHandler != null){
      eventChannel.endOfStream();
      eventHandler = null;
      eventChannel = null;
    }
    if (activityReceiver!= null){
      mContext.unregisterReceiver(activityReceiver);
    }
    if (isBound) {
      mContext.unbindService(conn);
    }
  }
  @Override
  public void onAttachedToActivity(ActivityPluginBinding activityPluginBinding){
    // Only this callback sets mActivity, and the detach callbacks leave it unchanged; commands
    // that use it need an activity attached first.
    mActivity = activityPluginBinding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding activityPluginBinding) {

  }

  @Override
  public void onDetachedFromActivity(){
  }

  /**
   * Turns the close broadcast into a dismissDraw event for Dart; the send is posted through
   * updateUIhandler like the other events.
   */
  private void registerActivityReceiver() {
    activityReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals("ACTION_CLOSE_DRAW_ACTIVITY")) {
          if (eventChannel!= null){
            HashMap dic = new HashMap();
            dic.put("type","dismissDraw");
            updateUIhandler.post(new Runnable() {
              @Override
              public void run() {
                eventChannel.success(dic);
              }
            });
          }

        }
      }
    };
    IntentFilter filter = new IntentFilter("ACTION_CLOSE_DRAW_ACTIVITY");
    // From API 31 on, the receiver is registered as not exported, so only broadcasts from this app
    // reach it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      mContext.registerReceiver(activityReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    } else {
      mContext.registerReceiver(activityReceiver, filter);
    }
  }
  /**
   * 检查权限
   *
   * @return 是否通过权限检查
   */
  public Boolean checkPermission() {
    // Reports whether every permission for this API band was already granted when called; the
    // request is asynchronous, so the returned value does not reflect the user's answer. Example:
    // on API 30 with location granted but storage denied, isPass becomes false, all four
    // permissions are requested with code 102, and false is returned.
    boolean isPass = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      if (PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)) {
        isPass = false;
      }
      if (PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)) {
        isPass = false;
      }
      if (PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        isPass = false;
      }
      if (PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        isPass = false;
      }

      if (!isPass)
        PrivacyPermissionProxy.Proxy.requestPermissions(mActivity,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT,
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                }, 102);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      //android 11以上
      if (PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(
              Manifest.permission.ACCESS_COARSE_LOCATION)) {
        isPass = false;
      }
      if (PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(
              Manifest.permission.ACCESS_FINE_LOCATION)) {
        isPass = false;
      }
      if (PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        isPass = false;
      }
      if (PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        isPass = false;
      }

      if (!isPass)
        PrivacyPermissionProxy.Proxy.requestPermissions(mActivity,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                }, 102);
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      if (PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        isPass = false;
      }
      if (PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
        isPass = false;
      }
      if (PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(
              Manifest.permission.ACCESS_COARSE_LOCATION)) {
        isPass = false;
      }
      if (PackageManager.PERMISSION_GRANTED != mActivity.checkSelfPermission(
              Manifest.permission.ACCESS_FINE_LOCATION)) {
        isPass = false;
      }

      if (!isPass)
        PrivacyPermissionProxy.Proxy.requestPermissions(mActivity,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                }, 102);
    }
    return isPass;
  }


  public void canBeUse() {
    // Started from the application context, so NEW_TASK is required; REORDER_TO_FRONT reuses a
    // running DrawActivity.
    Intent intent = new Intent(mActivity, DrawActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    mContext.startActivity(intent);
  }

  /**
   * Converts each point to a map whose keys match the ones mapToPointData reads, though the three
   * flags go out here as booleans while mapToPointData reads them as integers.
   */
  public void dataType(String notifyType, List<PointData> data) {
    List dataList = new ArrayList();
    // 遍历每条数据，提取所需字段并添加到列表中
    for (PointData entry : data) {
      HashMap map = new HashMap();
      // 提取所需字段值
      map.put("paperType", entry.getPaper_type());
      map.put("pageId", entry.getPage_id());
      map.put("x", entry.get_x());
      map.put("y", entry.get_y());
      map.put("width", entry.getlinewidth());
      map.put("strokeStart", entry.isStroke_start());
      map.put("strokeEnd", entry.isStroke_end());
      map.put("isVirtual", entry.isIsvirtual());
      map.put("timeStamp", entry.getTime_stamp());
      dataList.add(map);
    }
    // The sink is checked on the calling thread, but the send runs later on updateUIhandler's
    // thread; an empty batch still produces an event with an empty value list.
    if (eventChannel != null){
      HashMap dic = new HashMap();
      dic.put("type",notifyType);
      dic.put("value",dataList);
      updateUIhandler.post(new Runnable() {
        @Override
        public void run() {
          eventChannel.success(dic);
        }
      });

    }
  }

  /**
   * Goes through drawPoint, so an empty list or a lone (0,0) point is dropped.
   */
  private void redraw(HashMap map) {
    List data = (List) map.get("data");
    List<PointData> pointDataList = new ArrayList<>();
    for (HashMap pointData : (List<HashMap>) data) {
      pointDataList.add(mapToPointData(pointData));
    }
    drawPoint(pointDataList);
  }

  private void showAnswerResultDialog(HashMap map) {
    // Builds the dialog on DrawActivity's static context, so the drawing screen must have set it.
    // The positive button closes that screen by broadcast and sends toAnalysis with the whole
    // command map, "message" included; the negative button only dismisses.
    DialogCommon.Builder builder = new DialogCommon.Builder(DrawActivity.mContext);
    builder.setTitle((String)map.get("message"));
    builder.setPositiveButton("查看解析", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        Intent intent = new Intent("ACTION_CLOSE_DRAW_ACTIVITY");
        mActivity.sendBroadcast(intent);
        if (eventChannel != null){
          HashMap dic = new HashMap();
          dic.put("type","toAnalysis");
          dic.put("value",map);
          updateUIhandler.post(new Runnable() {
            @Override
            public void run() {
              eventChannel.success(dic);
            }
          });
        }
      }
    });
    builder.setNegativeButton("否", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.create().show();
  }

  /**
   * Attaching blueDelegate here is what starts pen callbacks. On disconnect only isBound is
   * cleared, and no rebind is attempted.
   */
  private ServiceConnection conn = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
      isBound = true;
      BiBiBinder biBiBinder = (BiBiBinder) binder;
      service = biBiBinder.getService();
      service.setblueDelegate(blueDelegate);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      isBound = false;
    }
  };

  /**
   * Replies true at once, before Dart subscribes; the sink exists only after Dart listens. Calling
   * it again installs a new handler under the same channel name.
   */
  private void startListen(MethodChannel.Result result) {
    new EventChannel(binaryMessenger,eventChannelName).setStreamHandler(
            new EventChannel.StreamHandler() {

              @Override
              public void onListen(Object arguments, EventChannel.EventSink events) {
                Log.w(TAG_NAME, "Adding listener");
                eventChannel = events;
                count = 0;
                eventHandler = new Handler();
              }

              @Override
              public void onCancel(Object arguments) {
                Log.w(TAG_NAME, "Cancelling listener");
                eventHandler = null;
                count = 0;
                eventChannel = null;
              }
            }
    );
    result.success(true);
  }


  /**
   * Skips a batch that is empty or consists of exactly one point at (0,0). Example: a single point
   * (0,0) is dropped, but two points starting at (0,0) are both queued.
   */
  private void drawPoint(List<PointData> datas) {
    if (datas.isEmpty()) {
      return;
    } else if (datas.size() == 1 && datas.get(0).get_x() == 0 && datas.get(0).get_y() == 0) {
      return;
    }else {
      for (int i = 0; i < datas.size(); i++) {
        recies_data.add(datas.get(i));
      }
      // An open drawing screen drains the queue on this broadcast.
      mContext.sendBroadcast(new Intent(Constant.ACTION_RECIEVE_DBUFF));
    }
  }

  /**
   * Rebuilds and sends the whole list on each call. A pen is marked connected when its address
   * equals the connected device string; when that string is empty, every pen gets false.
   * powerPercent is always 100 here, whatever notifyBattery reports.
   */
  public void reloadPenList() {
    List pens = new ArrayList<>();
    for (Pen m:penArray) {
      boolean isConnect = false;
      if (!(BiBiCommand.getConnectedDevice().isEmpty())){
        isConnect = (Objects.equals(BiBiCommand.getConnectedDevice(), m.getAddress()));
      }
      HashMap map = new HashMap();
      map.put("name",m.getName());
      map.put("mac",m.getAddress());
      map.put("isConnect",isConnect);
      map.put("rssi",m.getRssi());
      map.put("powerPercent",100);
      pens.add(map);
    }
    HashMap map1 = new HashMap();
    map1.put("type","penList");
    map1.put("value",pens);
    if (eventChannel != null){
      eventChannel.success(map1);
    }
  }


  /**
   * Most callbacks post updateUIrunnable before posting their own event to the same handler; the
   * handler runs posts in order, so Dart gets the refreshed penList, for example with isConnect
   * set, before didConnectSuccess.
   */
  BlueDelegate blueDelegate = new BlueDelegate() {
    @Override
    public void didDiscoverWithPen(Pen pen, int rssi) {
      // Only a new pen that has a name triggers a refresh; repeat sightings and unnamed pens are
      // ignored.
      if (addDevice(pen)) {
        ladapter.notifyDataSetChanged();
        updateUIhandler.post(updateUIrunnable);
      }
    }

    @Override
    public void didConnectFail(BluetoothGatt bluetoothGatt, int i, int i1) {
      updateUIhandler.post(updateUIrunnable);
      if (eventChannel != null){
        HashMap dic = new HashMap();
        dic.put("type","didConnectFail");
        // Failure carries an empty string as its value, not the pen's address.
        dic.put("value","");
        updateUIhandler.post(new Runnable() {
          @Override
          public void run() {
            eventChannel.success(dic);
          }
        });
      }
    }

    @Override
    public void didConnect(Pen pen, int i, int i1) {
      updateUIhandler.post(updateUIrunnable);
      if (eventChannel != null){
        HashMap dic = new HashMap();
        dic.put("type","didConnectSuccess");
        HashMap map1 = new HashMap();
        map1.put("mac",pen.getAddress());
        map1.put("name",pen.getName());
        dic.put("value",map1);
        updateUIhandler.post(new Runnable() {
          @Override
          public void run() {
            eventChannel.success(dic);
          }
        });
      }
    }

    @Override
    public void didDisconnect(Pen pen, int i, int i1) {
      updateUIhandler.post(updateUIrunnable);
      if (eventChannel != null){
        HashMap dic = new HashMap();
        dic.put("type","didDisconnect");
        HashMap map1 = new HashMap();
        map1.put("mac",pen.getAddress());
        map1.put("name",pen.getName());
        dic.put("value",map1);
        updateUIhandler.post(new Runnable() {
          @Override
          public void run() {
            eventChannel.success(dic);
          }
        });
      }
    }

    @Override
    public void notifyContinueToUseFail() {

    }

    @Override
    public void notifyContinueToUseSuccess() {

    }

    @Override
    public void notifyChargeState(int i) {

    }

    @Override
    public void notifyBattery(int percent) {
      updateUIhandler.post(updateUIrunnable);
      // Besides the Dart event, native screens get the level through this broadcast as the int
      // extra "pow".
      Intent powIntent = new Intent(Constant.ACTION_RECIEVE_POW);
      powIntent.putExtra("pow", percent);
      mContext.sendBroadcast(powIntent);
      if (eventChannel != null){
        HashMap dic = new HashMap();
        dic.put("type","notifyBattery");
        dic.put("value",percent);
        updateUIhandler.post(new Runnable() {
          @Override
          public void run() {
            eventChannel.success(dic);
          }
        });
      }
    }

    @Override
    public void notifyModel(String s) {

    }

    @Override
    public void notifyFirmwareWithNewVersion(String s) {

    }

    @Override
    public void notifyBoundMobile(String s) {

    }

    @Override
    public void notifyCameraState() {

    }

    @Override
    public void notifyDataSynchronizationMode(int i) {

    }

    @Override
    public void accelerometerDataSendFromPenOnXYZ(float v, float v1, float v2, int i) {

    }

    @Override
    public void unsynchronizedDataWithPercentage(float percent) {
      updateUIhandler.post(updateUIrunnable);
      if (eventChannel != null){
        HashMap dic = new HashMap();
        // The value is the float percentage passed in by the service, unchanged.
        dic.put("type","unSynchronizationDataPercentToPenDisk");
        dic.put("value",percent);
        updateUIhandler.post(new Runnable() {
          @Override
          public void run() {
            eventChannel.success(dic);
          }
        });
      }
    }

    @Override
    public void notifySyncComplete() {
      updateUIhandler.post(updateUIrunnable);
      if (eventChannel != null){
        HashMap dic = new HashMap();
        // This event has no "value" key.
        dic.put("type","notifySyncComplete");
        updateUIhandler.post(new Runnable() {
          @Override
          public void run() {
            eventChannel.success(dic);
          }
        });
      }
    }

    @Override
    public void notifyWrittingBatchPointData(List<PointData> list) {
      // Each batch is first sent to Dart and then queued for native drawing.
      dataType("notifyWrittingBatchPointData",list);
      drawPoint(list);
    }

    @Override
    public void notifyOfflineBatchPointData(List<PointData> orgListArray, int i) {
      dataType("notifyOfflineBatchPointData",orgListArray);
      drawPoint(orgListArray);
    }

    @Override
    public void notifyBatchPointData(List<PointData> list) {
      dataType("notifyBatchPointData",list);
      drawPoint(list);
    }

    // After sending and queuing, the first batch that passes drawPoint's own skip rule asks Dart
    // for stored history, using the first point's paper type and page id.
    @Override
    public void notifyRealTimePointData(List<PointData> datas, int notifyId) {
      dataType("notifyRealTimePointData",datas);
      drawPoint(datas);
      if (datas.isEmpty()) {
        return;
      } else if (datas.size() == 1 && datas.get(0).get_x() == 0 && datas.get(0).get_y() == 0) {
        return;
      }else {
        if (!queryHistoryPointDone){
          queryPoint(datas.get(0).getPaper_type(),datas.get(0).getPage_id());
          queryHistoryPointDone = true;
        }
      }
    }
  };

  /**
   * Asks Dart for the points already stored for a page; Dart answers with showHistoryPoint.
   */
  public static void queryPoint(int papertype, long pageid){
    // Static so code outside the plugin instance can call it; like the other senders, it does
    // nothing without an active listener.
    if (eventChannel != null){
      HashMap dic = new HashMap();
      dic.put("type","queryPoint");
      HashMap map1 = new HashMap();
      map1.put("paperType",papertype);
      map1.put("pageId",pageid);
      dic.put("value",map1);
      updateUIhandler.post(new Runnable() {
        @Override
        public void run() {
          eventChannel.success(dic);
        }
      });
    }
  }



  /**
   * Returns true only when the pen was added. Duplicates are detected with Pen's equals, and a pen
   * with a null name is never added.
   */
  public boolean addDevice(Pen device) {
    boolean deviceFound = false;
    if (penArray.contains(device))
      return false;
    if (device.getName() != null) {
      penArray.add(device);
      deviceFound = true;
    }
    return deviceFound;
  }

  /**
   * getCount mirrors penArray, and item and view lookups return null; the plugin itself only calls
   * notifyDataSetChanged on it.
   */
  BaseAdapter ladapter = new BaseAdapter() {

    @Override
    public int getCount() {
      return penArray.size();
    }

    @Override
    public Object getItem(int idx) {
      return null;
    }

    @Override
    public long getItemId(int idx) {
      return idx;
    }

    @Override
    public View getView(int idx, View view, ViewGroup viewgroup) {
      return null;
    }

  };

  /**
   * A single shared instance, posted by the delegate callbacks so reloadPenList runs on
   * updateUIhandler's thread.
   */
  Runnable updateUIrunnable = new Runnable() {
    @Override
    public void run() {
      reloadPenList();
    }
  };

  /**
   * Expects x, y, width and timeStamp as Double, which is how the standard codec delivers Dart
   * doubles, and paperType, pageId and the flags as Integer; a Dart int for timeStamp arrives as
   * Integer and the cast throws. A missing key throws on unboxing.
   */
  public static PointData mapToPointData(HashMap map) {
    Double x_double = (Double) map.get("x");
    Double y_double = (Double) map.get("y");
    Double w_double = (Double) map.get("width");

    float x,y,w;
    int timeStamp;
    x = x_double.floatValue();
    y = y_double.floatValue();
    w = w_double.floatValue();
    Double time = (Double) map.get("timeStamp");
    // Truncates toward zero, so 1234.9 becomes 1234.
    timeStamp = time.intValue();
    PointData pointData = new PointData();
    pointData.setX(x);
    pointData.setY(y);
    pointData.setPaper_type((Integer)map.get("paperType"));

    // Dart ints beyond 32 bits arrive as Long, so pageId must fit in an int even though queryPoint
    // sends it out as a long.
    Integer pageid = (Integer) map.get("pageId");
    pointData.setPage_id(pageid);

    pointData.setLinewidth(w);
    // 布尔值以int传入，判断1为true的方式进行赋值

    Integer isStrokeStart = (Integer) map.get("strokeStart");
    // Only exactly 1 gives true; 0, 2 or any other value gives false.
    boolean isStrokeStartBool = (isStrokeStart == 1);
    pointData.setStroke_start(isStrokeStartBool);

    Integer isStrokeEnd = (Integer) map.get("strokeEnd");
    boolean isStrokeEndBool = (isStrokeEnd == 1);
    pointData.setStroke_end(isStrokeEndBool);

    Integer isVirtual = (Integer) map.get("isVirtual");
    boolean isVirtualBool = (isVirtual == 1);
    pointData.setIsvirtual(isVirtualBool);

    pointData.setTime_stamp(timeStamp);
    return pointData;
  }
}
