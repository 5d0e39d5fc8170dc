// Stand-in for the Flutter embedding's BinaryMessenger (the host, not served): channels register
// their handlers here by name, and an example or a test plays Dart's part through send/listen.
package io.flutter.plugin.common

class BinaryMessenger {
    val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    val streamHandlers = HashMap<String, EventChannel.StreamHandler>()
    /** Calls the platform made towards Dart, in order: channel name and method call. */
    val callsToDart = ArrayList<Pair<String, MethodCall>>()
    /** Dart's side of a channel, where an example or a test answers the platform's calls. */
    val dartHandlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Dart calls [method] on [channel]; [reply] gets the platform's answer. */
    fun send(channel: String, method: String, arguments: Any?, reply: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return reply.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), reply)
    }

    /** Dart listens on the event channel [channel]; [sink] gets its events. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink) {
        streamHandlers[channel]?.onListen(arguments, sink)
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
