// Stand-in for the Flutter engine's MessageCodec: messages pass as Java objects here, so it only
// names the codec a platform view's creation arguments use.
package io.flutter.plugin.common;

/**
 * Declares no encode or decode methods, unlike the engine's interface.
 */
public interface MessageCodec<T> {
}
