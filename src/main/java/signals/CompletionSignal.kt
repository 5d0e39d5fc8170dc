package signals

/** Tells a waiting camera operation that it has finished. */
fun interface CompletionSignal {
    fun complete()
}
