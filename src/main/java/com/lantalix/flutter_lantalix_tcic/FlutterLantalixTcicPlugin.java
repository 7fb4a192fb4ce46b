/*
 * Bridges the Flutter channel to the TCIC SDK. onAttachedToEngine registers this handler and keeps
 * the application context, and onAttachedToActivity stores the activity. onMethodCall dispatches
 * three methods and answers any other with notImplemented. loginLiveRoom builds its intent from
 * mActivity, so it needs onAttachedToActivity to have run first. initX5 answers asynchronously,
 * when the SDK callback fires.
 */
package com.lantalix.flutter_lantalix_tcic;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.tencent.tcic.TBSSdkManageCallback;
import com.tencent.tcic.TCICClassConfig;
import com.tencent.tcic.TCICManager;
import com.tencent.tcic.pages.TCICClassActivity;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

/**
 * Plugin on channel "flutter_lantalix_tcic" that initialises the X5 core and opens the class
 * activity.
 */
public class FlutterLantalixTcicPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  /**
   * The application context from the engine binding, used to start the class activity.
   */
  private Context mContext;
  private Activity mActivity;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "flutter_lantalix_tcic");
    channel.setMethodCallHandler(this);
    mContext = flutterPluginBinding.getApplicationContext();
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (call.method.equals("getPlatformVersion")) {
      result.success("Android " + android.os.Build.VERSION.RELEASE);
    } else if (call.method.equals("loginLiveRoom")) {
      System.out.println("loginLiveRoom android");
      // The arguments are cast unchecked; because of erasure, the values may hold non-String
      // objects sent from Dart.
      HashMap<String, String> classInfo = (HashMap<String, String>) call.arguments;
      loginLiveRoomWithArgs(classInfo, result);
    } else if (call.method.equals("initX5")) {
      Log.i("initX5", "initX5");
      HashMap<String, String> args = (HashMap<String, String>) call.arguments;
      String licenseKey = args.get("licenseKey");
      // The Dart call completes only when onViewInitFinished reports back, with true or false
      // mirroring the SDK's success flag; onCoreInitFinished does not answer.
      TCICManager.getInstance().initX5Core(licenseKey, new TBSSdkManageCallback() {
        @Override
        public void onViewInitFinished(boolean success) {
          if (success) {
            result.success(true);
          } else {
            result.success(false);
          }
        }

        @Override
        public void onCoreInitFinished() {

        }
      });
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
  }

  public void loginLiveRoomWithArgs(Map<String, String> args, MethodChannel.Result result) {
    // These values are read as Object and parsed through toString, so 12 and "12" both give 12. A
    // missing key throws NullPointerException, and a non-numeric value throws
    // NumberFormatException.
    Object schoolId = args.get("schoolId");
    Object classId = args.get("classId");
    Object preferPortrait = args.get("preferPortrait");

    Intent intent = new Intent(mActivity, TCICClassActivity.class);
    // NEW_TASK allows the start from the application context used below, and SINGLE_TOP reuses an
    // instance already on top.
    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

    Bundle bundle = new Bundle();
    // The config is passed under the key "tcic_init_config" for the class activity to read.
    bundle.putParcelable(
            "tcic_init_config",
            new TCICClassConfig.Builder()
            .schoolId(Integer.parseInt(schoolId.toString()))
            .classId(Long.parseLong(classId.toString()))
            .userId(args.get("userId"))
            .token(args.get("token"))
            .preferPortrait(preferPortrait.equals(1))
                    .build());

    intent.putExtras(bundle);
    ContextCompat.startActivity(mContext, intent, null);
    // Reports success as soon as the launch is requested, not when the class is joined.
    result.success("");
  }

  @Override
  public void onAttachedToActivity(ActivityPluginBinding binding) {
    mActivity = binding.getActivity();
  }

  @Override
  public void onDetachedFromActivityForConfigChanges() {

  }

  @Override
  public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {

  }

  @Override
  public void onDetachedFromActivity() {
  }
}
