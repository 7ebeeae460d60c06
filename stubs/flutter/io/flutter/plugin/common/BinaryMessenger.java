/* Stand-in for the Flutter embedding (no registry serves it): only what this app and its start run use. */
package io.flutter.plugin.common;

/**
 * Keeps each channel's handler under the channel's name; the Dart side looks it up there.
 */
public interface BinaryMessenger {
    void setMessageHandler(String channel, Object handler);

    Object getMessageHandler(String channel);
}
