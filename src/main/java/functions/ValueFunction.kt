package functions

/** A callback that maps one value to another. */
fun interface ValueFunction {
    fun applyValue(value: Any?): Any?
}
