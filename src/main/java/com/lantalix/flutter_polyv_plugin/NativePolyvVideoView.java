/*
 * Hosts a Polyv video player as a Flutter platform view, with one method channel per view named
 * "polyv_video_plugin_" plus the view id. Dart drives playback through onMethodCall, which maps
 * each method name to a player call and answers on the same channel. Player events flow the other
 * way as invokeMethod calls such as "initialized", "videoSize", "bufferingUpdate", "completed" and
 * "videoPlayError". The info listener and the buffering listener share the isBuffering flag, and
 * dispose clears the channel handler and several listeners before releasing the player.
 */
package com.lantalix.flutter_polyv_plugin;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;

import com.easefun.polyvsdk.video.PolyvVideoView;
import com.easefun.polyvsdk.video.listener.IPolyvOnCompletionListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnPreparedListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnVideoPlayErrorListener2;
import com.easefun.polyvsdk.video.listener.IPolyvOnVideoSizeChangedListener2;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class NativePolyvVideoView implements PlatformView, MethodChannel.MethodCallHandler {

    private final PolyvVideoView videoView;
    private final MethodChannel methodChannel;
    private final Context context;
    /**
     * Only the info listener sets this (true on buffering start, false on its end). Buffering
     * updates and the "isBuffering" call read it.
     */
    private boolean isBuffering = false;

    public NativePolyvVideoView(Context context, int id, Map<String, Object> creationParams, BinaryMessenger messenger) {
        this.context = context;

        // Suffixing the view id gives each instance its own channel, so calls meant for one player
        // never reach another.
        methodChannel = new MethodChannel(messenger, "polyv_video_plugin_" + id);
        methodChannel.setMethodCallHandler(this);

        videoView = new PolyvVideoView(context);
        videoView.setSeekType(1);
        // With autoplay off, loading a source only prepares it, and playback begins when Dart
        // sends "play".
        videoView.setAutoPlay(false);

        // Fires when the source is prepared; Dart receives {"initialized": true}.
        videoView.setOnPreparedListener((IPolyvOnPreparedListener2) () -> {
            HashMap<String, Boolean> val = new HashMap<String, Boolean>() {{
                put("initialized", true);
            }};
            methodChannel.invokeMethod("initialized", val);
        });

        videoView.setOnCompletionListener((IPolyvOnCompletionListener2) () -> {
            // A completion that the player flags as exceptional sends nothing, so Dart sees
            // "completed" only for a normal end.
            if (videoView.isExceptionCompleted()) {
                return;
            }
            methodChannel.invokeMethod("completed", null);
        });

        // Only the new width and height are sent; the previous size is dropped.
        videoView.setOnVideoSizeChangedListener((IPolyvOnVideoSizeChangedListener2) (width, height, prevWidth, prevHeight) -> {
            HashMap<String, Integer> val = new HashMap<String, Integer>() {{
                put("width", width);
                put("height", height);
            }};
            methodChannel.invokeMethod("videoSize", val);
        });

        // Example: a stream that is 40 percent buffered during a stall sends {"bufferPercentage":
        // 40, "isBuffering": true}, where the flag is whatever the info listener last set.
        videoView.setOnBufferingUpdateListener(bufferPercentage -> {
            HashMap<String, Object> val = new HashMap<String, Object>() {{
                put("bufferPercentage", bufferPercentage);
                put("isBuffering", isBuffering);
            }};
            methodChannel.invokeMethod("bufferingUpdate", val);
        });

        // Codes 20003 and 20001 get fixed reason text, and any other code gets an empty reason;
        // the code always goes to Dart as a string, e.g. {"code": "20003", ...}.
        videoView.setOnVideoPlayErrorListener((IPolyvOnVideoPlayErrorListener2) what -> {
            Log.d("onVideoPlayError", String.valueOf(what));
            final String finalReason;
            if (what == 20003) {
                finalReason = "无法连接网络";
            } else if (what == 20001) {
                finalReason = "网络连接断开";
            } else {
                finalReason = "";
            }
            HashMap<String, String> val = new HashMap<String, String>() {{
                put("code", String.valueOf(what));
                put("reason", finalReason);
            }};
            methodChannel.invokeMethod("videoPlayError", val);

            return true;
        });

        // Only buffering start and end change the flag; other info codes leave it as it was.
        videoView.setOnInfoListener((what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                isBuffering = true;
            }
            if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                isBuffering = false;
            }
            return false;
        });
    }

    @Override
    public View getView() {
        return videoView;
    }

    @Override
    public void onFlutterViewAttached(View flutterView) {
        PlatformView.super.onFlutterViewAttached(flutterView);
    }

    @Override
    public void onFlutterViewDetached() {
        PlatformView.super.onFlutterViewDetached();
    }

    @Override
    public void dispose() {
        // The handler is cleared first so that no Dart call can reach the player during or after
        // release.
        methodChannel.setMethodCallHandler(null);
        videoView.setOnGetCurrentPositionListener(null);
        videoView.setOnPreparedListener((IPolyvOnPreparedListener2) null);
        videoView.setOnCompletionListener((IPolyvOnCompletionListener2) null);
        videoView.setOnVideoSizeChangedListener((IPolyvOnVideoSizeChangedListener2) null);
        videoView.setOnVideoPlayErrorListener((IPolyvOnVideoPlayErrorListener2) null);
        videoView.release();
    }

    @Override
    public void onInputConnectionLocked() {
        PlatformView.super.onInputConnectionLocked();
    }

    @Override
    public void onInputConnectionUnlocked() {
        PlatformView.super.onInputConnectionUnlocked();
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "setVideoPath": {
                String path = call.argument("path");
                // A missing "path" throws NullPointerException here, before the player is touched;
                // "setVid" and "screenshot" check their strings the same way.
                Objects.requireNonNull(path);
                videoView.setVideoPath(path);
                result.success(null);
                break;
            }
            case "setVideoURI": {
                // Unlike path and vid, url is not null-checked before it is parsed.
                String url = call.argument("url");
                Uri uri = Uri.parse(url);
                videoView.setVideoURI(uri);
                result.success(null);
                break;
            }
            case "setVid": {
                String vid = call.argument("vid");
                Objects.requireNonNull(vid);
                videoView.setVid(vid);
                result.success(null);
                break;
            }
            case "seekTo": {
                // Unboxing the Integer throws if "progress" is absent. The same unboxing applies
                // to speed, volume, brightness, format and quality.
                int progress = call.<Integer>argument("progress");
                videoView.seekTo(progress);
                result.success(null);
                break;
            }
            case "currentPosition":
                result.success(videoView.getCurrentPosition());
                break;
            case "bufferPercentage":
                result.success(videoView.getBufferPercentage());
                break;
            case "duration":
                result.success(videoView.getDuration());
                break;
            case "isPlaying":
                result.success(videoView.isPlaying());
                break;
            case "play":
                videoView.start();
                result.success(null);
                break;
            case "pause":
                videoView.pause();
                result.success(null);
                break;
            case "setPlaybackSpeed": {
                // Dart doubles arrive as Double and are narrowed to float here; "playbackSpeed"
                // widens the result back so that Dart receives a double.
                double speed = call.<Double>argument("speed");
                videoView.setSpeed((float) speed);
                result.success(null);
                break;
            }
            case "playbackSpeed": {
                result.success((double) videoView.getSpeed());
                break;
            }
            case "setVolume": {
                int volume = call.<Integer>argument("volume");
                videoView.setVolume(volume);
                result.success(null);
                break;
            }
            case "volume": {
                result.success(videoView.getVolume());
                break;
            }
            case "setBrightness": {
                int brightness = call.<Integer>argument("brightness");
                // From API 23 on, changing brightness needs the write-settings permission. Without
                // it, the settings screen for this package opens and the brightness is not
                // applied, although the call still answers null. Below API 23 the brightness is
                // applied directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.System.canWrite(context)) {
                        // If do not have then open the Manage Write Settings
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + context.getPackageName()));
                        // The NEW_TASK flag lets startActivity run from a context that may not be
                        // an activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        videoView.setBrightness(brightness);
                    }
                } else {
                    videoView.setBrightness(brightness);
                }
                result.success(null);
                break;
            }
            case "brightness":
                result.success(videoView.getBrightness());
                break;
            case "enableLoop": {
                Boolean shouldLoop = call.argument("loop");
                // An absent or null "loop" counts as false.
                videoView.setLooping(Boolean.TRUE.equals(shouldLoop));
                result.success(null);
                break;
            }
            case "isBuffering":
                // Answers the flag kept by the info listener rather than querying the player.
                result.success(isBuffering);
                break;
            case "screenshot": {
                String filePath = call.argument("filePath");
                Objects.requireNonNull(filePath);
                // A format of 1 selects JPEG and any other value PNG. Quality is a fraction scaled
                // to the 0–100 range, e.g. 0.85 becomes 85 after the cast truncates.
                int format = call.<Integer>argument("format");
                double quality = call.<Double>argument("quality");

                Bitmap bmp = videoView.screenshot();
                // saveBitmap finishes writing before recycle runs, so the bitmap is freed only
                // after the file and the result map are done.
                HashMap<String, Object> res = saveBitmap(bmp, filePath, format == 1 ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, (int) (quality * 100));
                result.success(res);
                bmp.recycle();
                break;
            }
            default:
                result.notImplemented();
        }
    }

    /**
     * Writes the bitmap to filePath, truncating any existing file, and reports {"success",
     * "reason"} instead of throwing. The reason is empty on success and holds the exception
     * message on an IOException. Try-with-resources closes the stream even when compress or flush
     * fails.
     */
    private HashMap<String, Object> saveBitmap(Bitmap bitmap, String filePath, Bitmap.CompressFormat format, int quality) {
        try {
            File file = new File(filePath);
            try (FileOutputStream fos = new FileOutputStream(file)) {
                bitmap.compress(format, quality, fos);
                fos.flush();
            }

            HashMap<String, Object> res = new HashMap<>();
            res.put("success", true);
            res.put("reason", "");
            return res;
        } catch (IOException e) {
            // requireNonNull throws if the IOException carries no message, so that case escapes
            // instead of producing a result map.
            Log.d("save Bitmap", Objects.requireNonNull(e.getMessage()));
            HashMap<String, Object> res = new HashMap<>();
            res.put("success", false);
            res.put("reason", Objects.requireNonNull(e.getMessage()));
            return res;
        }
    }
}
