package defaults

object Fallbacks {
    @JvmField val EMPTY_MAP: Map<String, Any?> = emptyMap()
}
