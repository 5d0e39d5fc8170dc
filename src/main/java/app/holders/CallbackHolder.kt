package app.holders

import android.content.Context
import android.os.ResultReceiver
import app.listeners.ExecutorCallback
import java.util.concurrent.Executor

/** A begin-sign-in request in flight: where to launch, where results come back, and who is told. */
open class CallbackHolder(
    @JvmField val context: Context,
    @JvmField val resultReceiver: ResultReceiver,
    private val executor: Executor,
    private val callback: ExecutorCallback,
) {
    fun executor(): Executor = executor

    fun callback(): ExecutorCallback = callback
}
