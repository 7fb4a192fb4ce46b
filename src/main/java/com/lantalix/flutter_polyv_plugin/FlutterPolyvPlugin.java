/*
 * Sets up the Polyv SDK from Dart over the "plugins.polyv/util" channel and registers the factory
 * behind the "plugins.polyv/video" platform view. onAttachedToEngine must run before any call
 * arrives, because it wires this handler to the channel and stores the application context that
 * both configuration calls pass to initSetting.
 */
package com.lantalix.flutter_polyv_plugin;

import android.content.Context;

import com.easefun.polyvsdk.PolyvSDKClient;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterPolyvPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {

  private MethodChannel channel;
  private Context context;

  @Override
  public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "plugins.polyv/util");
    channel.setMethodCallHandler(this);

    // Kept for onMethodCall, which needs a context for initSetting; the application context
    // outlives any single activity.
    context = flutterPluginBinding.getApplicationContext();

    BinaryMessenger messenger = flutterPluginBinding.getBinaryMessenger();
    NativePolyvVideoViewFactory factory = new NativePolyvVideoViewFactory(messenger);
    flutterPluginBinding.getPlatformViewRegistry()
            .registerViewFactory("plugins.polyv/video", factory);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {

    // Both branches apply settings first and then call initSetting; playerConfig answers null,
    // while accountConfig answers the boolean returned by settingsWithUserid.
    if (call.method.equals("playerConfig")) {
      String config = call.argument("config");
      String aesKey = call.argument("aesKey");
      String iv = call.argument("iv");
      PolyvSDKClient client = PolyvSDKClient.getInstance();
      client.settingsWithConfigString(config, aesKey, iv);
      client.initSetting(context);
      result.success(null);
    } else if (call.method.equals("accountConfig")) {
      PolyvSDKClient client = PolyvSDKClient.getInstance();
      boolean success = client.settingsWithUserid(call.<String>argument("userID"),
              call.<String>argument("secretKey"),
              call.<String>argument("readToken"),
              call.<String>argument("writeToken"));
      client.initSetting(context);
      result.success(success);
    } else {
      result.notImplemented();
    }
  }

  @Override
  public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
    // Clearing the handler stops further Dart calls from reaching this plugin after detach.
    channel.setMethodCallHandler(null);
  }
}
