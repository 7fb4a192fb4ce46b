// Stand-in for the Flutter engine's BinaryMessenger. Messages pass as Java objects, already in the
// form the standard codec hands over; FlutterHost is the one implementation.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * The engine's BinaryMessenger has send and setMessageHandler on byte buffers instead of
     * these.
     */
    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler);

    void setStreamHandler(String channel, EventChannel.StreamHandler handler);

    /** Android invoking a method on Dart. */
    void invokeMethod(String channel, String method, Object arguments);
}
