package app.callbacks

/** Runs once some work has ended, whatever its outcome. */
fun interface Completion {
    fun invoke()
}
