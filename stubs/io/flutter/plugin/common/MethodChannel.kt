// Stand-in for the Flutter embedding's MethodChannel (the host, not served): handlers are kept by
// the messenger under the channel's name; calls towards Dart are recorded there.
package io.flutter.plugin.common

class MethodChannel(val messenger: BinaryMessenger, val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.methodHandlers.remove(name) else messenger.methodHandlers[name] = handler
    }

    @JvmOverloads
    fun invokeMethod(method: String, arguments: Any?, callback: Result? = null) {
        val call = MethodCall(method, arguments)
        messenger.callsToDart.add(name to call)
        if (callback != null) messenger.dartHandlers[name]?.onMethodCall(call, callback)
    }
}
