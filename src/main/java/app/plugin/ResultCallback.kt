package app.plugin

import io.flutter.plugin.common.MethodChannel
import kotlin.jvm.functions.Function1

/** A channel reply that answers [callback] with a kotlin.Result: the value, or a failure. */
class ResultCallback(private val callback: Function1<Any?, Any?>) : MethodChannel.Result {
    override fun success(result: Any?) {
        callback.invoke(Result.success(result))
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        callback.invoke(Result.failure<Any?>(IllegalStateException("$errorCode: $errorMessage")))
    }

    override fun notImplemented() {
        callback.invoke(Result.failure<Any?>(UnsupportedOperationException("not implemented")))
    }
}
