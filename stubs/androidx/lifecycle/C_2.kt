// Stand-in for the lifecycle library's obfuscated observer `C_2` (outside code, not served).
package androidx.lifecycle

fun interface C_2 {
    fun onChanged(value: Any?)
}
