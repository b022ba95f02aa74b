// Stand-in for Flutter's Dart executor: its messenger keeps each channel's handler by name and
// delivers a call sent on that name to it, the reply going back to the sender. No codec: plain objects.
package io.flutter.embedding.engine.dart

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class DartExecutor : BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    val binaryMessenger: BinaryMessenger get() = this

    override fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    override fun send(channel: String, call: MethodCall, reply: MethodChannel.Result) {
        // A call on a channel with no handler gets notImplemented here, while Flutter answers it
        // with an empty reply.
        handlers[channel]?.onMethodCall(call, reply) ?: reply.notImplemented()
    }
}
