package app.channel

import android.content.Context
import android.os.Handler
import io.flutter.plugin.common.MethodChannel

/** Writes a document for Dart: the write runs off the main thread and [result] is answered on [handler]. */
class DocumentWriter(
    @JvmField val context: Context,
    @JvmField val handler: Handler,
    @JvmField val result: MethodChannel.Result,
)

/** Kind 0 answers the writer's pending result with [value]. */
class ChannelTask(private val writer: DocumentWriter, private val value: Any?, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> writer.result.success(value)
            else -> throw IllegalArgumentException("Unknown kind $kind")
        }
    }
}
