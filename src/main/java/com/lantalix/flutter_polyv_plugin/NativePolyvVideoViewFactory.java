/*
 * Creates a native video platform view for each Flutter request and gives each view the shared
 * messenger.
 */
package com.lantalix.flutter_polyv_plugin;

import android.content.Context;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/**
 * Builds one NativePolyvVideoView for each "plugins.polyv/video" view Flutter creates.
 */
public class NativePolyvVideoViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;

    public NativePolyvVideoViewFactory(BinaryMessenger messenger) {
        // The standard codec decodes the creation arguments, so a map sent from Dart arrives as a
        // Java Map, which the cast in create relies on.
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
    }

    @Override
    public PlatformView create(Context context, int viewId, Object args) {
        // Every view gets the messenger given when the factory was made.
        return new NativePolyvVideoView(context, viewId, (Map<String, Object>) args, messenger);
    }
}
