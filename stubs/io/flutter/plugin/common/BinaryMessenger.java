// Stand-in for the Flutter engine's BinaryMessenger (the engine is not served by any registry
// here): the host side of the channels, which keeps one handler per channel name and sends that
// channel's method calls to it.
package io.flutter.plugin.common;

public interface BinaryMessenger {
    /**
     * Takes the MethodCallHandler itself, unlike Flutter, where this method takes a
     * BinaryMessageHandler for encoded messages.
     */
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
