package app.functions

/** A callback run for its effect only. */
fun interface Action {
    fun invoke()
}
