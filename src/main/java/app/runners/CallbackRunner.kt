package app.runners

import app.listeners.ExecutorCallback

/** Tells [callback] about a request; kind 7: it completed with no result. */
class CallbackRunner(@JvmField val callback: ExecutorCallback, @JvmField val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            7 -> callback.onResult(null)
            else -> throw IllegalArgumentException("Unknown callback runner $kind")
        }
    }
}
