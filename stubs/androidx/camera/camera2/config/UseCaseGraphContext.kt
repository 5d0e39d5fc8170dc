// Stand-in for the camera library's use-case graph context (outside code, not served).
package androidx.camera.camera2.config

class UseCaseGraphContext(@JvmField val useCases: MutableMap<Any?, Any?>) {
    companion object {
        /** Adds the given use cases to the graph and answers its size. */
        @JvmStatic fun a(added: Map<*, *>, context: UseCaseGraphContext): Any {
            context.useCases.putAll(added)
            return context.useCases.size
        }
    }
}
