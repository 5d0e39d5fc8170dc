package capabilities

object CapabilityUtils {
    /** Whether [capabilities] lists [value]; null lists nothing. */
    fun contains(capabilities: IntArray?, value: Int): Boolean = capabilities?.contains(value) == true
}
