package app.lifecycle

/** Handles a back gesture. */
fun interface BackCallback {
    fun onBack()
}

/** The back callbacks currently registered, most recent last. */
class BackCallbackRegistry {
    @JvmField
    val callbacks: MutableList<BackCallback> = ArrayList()

    fun unregister(callback: BackCallback) {
        callbacks.remove(callback)
    }
}
