// Stand-in for the Flutter engine and the Dart side: attaches plug-ins and an activity, calls a
// channel's method, listens on an event channel, creates a platform view by its type, and keeps
// in order all that reaches Dart (replies, events, methods invoked on Dart).
package io.flutter.embedding.engine;

import android.app.Activity;
import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class FlutterHost implements BinaryMessenger, PlatformViewRegistry {

    /** One thing that reached Dart: a "reply", an "event" or an "invoke"d method. */
    public static final class ToDart {
        public final String kind;
        public final String channel;
        public final String method;
        public final Object value;

        ToDart(String kind, String channel, String method, Object value) {
            this.kind = kind;
            this.channel = channel;
            this.method = method;
            this.value = value;
        }

        @Override
        public String toString() {
            return kind + " " + channel + (method == null ? "" : " " + method) + " " + value;
        }
    }

    private final Context applicationContext;
    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new HashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new HashMap<>();
    private final Map<String, PlatformViewFactory> viewFactories = new HashMap<>();
    private final List<FlutterPlugin> plugins = new ArrayList<>();
    private Activity activity;
    public final List<ToDart> toDart = new ArrayList<>();
    /** Told of each entry of toDart as it arrives; the example prints them. */
    public Consumer<ToDart> onDart = message -> { };

    public FlutterHost(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public void attach(FlutterPlugin... added) {
        for (FlutterPlugin plugin : added) {
            // Plugins are added and attached again even if the same one is already present, unlike
            // the engine, which warns and skips a plug-in whose class it already has.
            plugins.add(plugin);
            plugin.onAttachedToEngine(new FlutterPlugin.FlutterPluginBinding(applicationContext, this, this));
        }
    }

    public void attachActivity(Activity activity) {
        // A second activity replaces the first without calling onDetachedFromActivity, unlike the
        // engine, which detaches plug-ins from the old activity first.
        this.activity = activity;
        for (FlutterPlugin plugin : plugins) {
            if (plugin instanceof ActivityAware) {
                ((ActivityAware) plugin).onAttachedToActivity(new ActivityPluginBinding(activity));
            }
        }
    }

    /**
     * Calls a method on a channel as Dart would and returns the reply given by then (null if the
     * plug-in answers later; that answer still reaches toDart). An error reply is returned as
     * "error <code>: <message>", a missing method as "notImplemented".
     */
    public Object call(String channel, String method, Object arguments) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            throw new IllegalArgumentException("no handler on channel " + channel);
        }
        Object[] reply = new Object[1];
        // The handler runs on the caller's thread, and arguments and replies pass as objects with
        // no codec in between.
        handler.onMethodCall(new MethodCall(method, arguments), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                // A second reply overwrites the returned value and adds another entry to toDart,
                // where the engine throws IllegalStateException once a reply was submitted.
                reply[0] = result;
                arrive(new ToDart("reply", channel, method, result));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                success("error " + errorCode + ": " + errorMessage);
            }

            @Override
            public void notImplemented() {
                success("notImplemented");
            }
        });
        return reply[0];
    }

    /** Starts listening on an event channel; each event, error or end reaches toDart. */
    public void listen(String channel) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalArgumentException("no stream handler on channel " + channel);
        }
        // The listen arguments are always null here, whereas the engine passes on what Dart sent.
        handler.onListen(null, new EventChannel.EventSink() {
            @Override
            public void success(Object event) {
                arrive(new ToDart("event", channel, null, event));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                arrive(new ToDart("event", channel, "error", errorCode + ": " + errorMessage));
            }

            @Override
            public void endOfStream() {
                arrive(new ToDart("event", channel, "endOfStream", null));
            }
        });
    }

    /** Creates a platform view of a registered type, in the attached activity if there is one. */
    public PlatformView createView(String viewType, int viewId, Object creationParams) {
        PlatformViewFactory factory = viewFactories.get(viewType);
        if (factory == null) {
            throw new IllegalArgumentException("no platform view type " + viewType);
        }
        return factory.create(activity != null ? activity : applicationContext, viewId, creationParams);
    }

    /** The events that reached Dart on a channel, in order. */
    public List<Object> events(String channel) {
        List<Object> events = new ArrayList<>();
        for (ToDart message : toDart) {
            if (message.kind.equals("event") && message.channel.equals(channel)) {
                events.add(message.value);
            }
        }
        return events;
    }

    private void arrive(ToDart message) {
        toDart.add(message);
        onDart.accept(message);
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    @Override
    public void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        streamHandlers.put(channel, handler);
    }

    @Override
    public void invokeMethod(String channel, String method, Object arguments) {
        arrive(new ToDart("invoke", channel, method, arguments));
    }

    @Override
    public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
        // This replaces any factory already under the id and always returns true, unlike the
        // engine's registry, which returns false for a taken id.
        viewFactories.put(viewTypeId, factory);
        return true;
    }
}
