package listeners

/** Runs with a successful value. */
fun interface SuccessAction {
    fun invoke(value: Any?)
}
