// Stand-in for the camera pipeline's thread configuration module (outside code, not served).
package androidx.camera.camera2.pipe.config

import kotlin.jvm.internal.Ref

object ThreadConfigModule {
    /** Hands the value held by [source] on to [target]. */
    @JvmStatic fun e(source: Ref.ObjectRef<Any?>?, target: Ref.ObjectRef<Any?>?) {
        if (source != null && target != null) target.element = source.element
    }
}
