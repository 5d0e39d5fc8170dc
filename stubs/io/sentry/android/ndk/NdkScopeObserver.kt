// Stand-in for the crash reporter's native scope observer (outside code, not served).
package io.sentry.android.ndk

/** Hands scope values to the native layer; here they are kept in [values] by key. */
class NdkScopeObserver {
    @JvmField val values = LinkedHashMap<String, ByteArray>()

    companion object {
        /** Sets the serialized [value] under [key]. */
        @JvmStatic
        fun h(observer: NdkScopeObserver, value: ByteArray, key: String) {
            observer.values[key] = value
        }
    }
}
