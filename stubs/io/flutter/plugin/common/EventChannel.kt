// Stand-in for the Flutter embedding's EventChannel (the host, not served).
package io.flutter.plugin.common

/**
 * Unlike Flutter, no codec can be passed, and the handler is kept in the messenger's map under the
 * channel's name.
 */
class EventChannel(val messenger: BinaryMessenger, val name: String) {
    interface EventSink {
        fun success(event: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun endOfStream()
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, events: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        if (handler == null) messenger.streamHandlers.remove(name) else messenger.streamHandlers[name] = handler
    }
}
