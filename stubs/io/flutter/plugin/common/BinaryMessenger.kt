// Stand-in for Flutter's messenger: calls and replies pass as plain objects, with no codec.
package io.flutter.plugin.common

interface BinaryMessenger {
    /**
     * Takes a method-call handler, not Flutter's byte-message handler.
     */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)

    /** What the Dart side does: sends [call] on [channel]; the handler answers through [reply]. */
    fun send(channel: String, call: MethodCall, reply: MethodChannel.Result)
}
