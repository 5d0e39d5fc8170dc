package events

/** Receives a successful value. */
fun interface ResultSink {
    fun invoke(value: Any?)
}
