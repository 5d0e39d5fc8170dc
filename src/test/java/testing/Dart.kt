package testing

import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** Dart's side in tests: records one reply and the events of a stream. */
class Reply : MethodChannel.Result, EventChannel.EventSink {
    @Volatile var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false
    val events = ArrayList<Any?>()

    override fun success(result: Any?) { value = result; answered = true; events.add(result) }
    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { this.errorCode = errorCode; answered = true }
    override fun notImplemented() { notImplemented = true; answered = true }
    override fun endOfStream() {}
}

/** Runs the main looper until [done] holds, for replies posted from the app's worker threads. */
fun idleUntil(timeoutMillis: Long = 10_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (!done()) Thread.sleep(10)
    }
}

/** Dart calls [method] on [channel] and waits for the answer. */
fun BinaryMessenger.call(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    send(channel, method, arguments, reply)
    idleUntil { reply.answered }
    return reply
}
