package providers

/** Gives the value a camera provider hands out for its input. */
fun interface ProviderFunction {
    fun provide(value: Any?): Any?
}
