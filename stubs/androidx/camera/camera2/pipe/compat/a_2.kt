// Stand-in for the camera pipeline's obfuscated chain builder `a_2` (outside code, not served):
// each call wraps what it is given in one more level.
package androidx.camera.camera2.pipe.compat

class a_2(@JvmField val key: Any, @JvmField val inner: Any?) {
    companion object {
        /** One level keyed by a type. */
        @JvmStatic fun u(type: Class<*>, inner: Any?): a_2 = a_2(type, inner)

        /** One level keyed by its depth. */
        @JvmStatic fun f(depth: Int, inner: Any?): a_2 = a_2(depth, inner)
    }
}
