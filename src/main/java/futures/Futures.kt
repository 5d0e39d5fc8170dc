package futures

/** The result slot of one pending call; the first result set is kept. */
class ListenerKey {
    @Volatile
    private var done = false

    @Volatile
    private var value: Any? = null

    val result: Any?
        get() = value

    @Synchronized
    fun setResult(result: Any?) {
        if (done) return
        value = result
        done = true
    }
}
