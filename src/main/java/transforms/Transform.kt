package transforms

/** Turns one camera value into another. */
fun interface Transform {
    fun apply(value: Any?): Any?
}

/** Turns a camera result into the value a caller waits for. */
fun interface ResultTransform {
    fun apply(value: Any?): Any?
}
