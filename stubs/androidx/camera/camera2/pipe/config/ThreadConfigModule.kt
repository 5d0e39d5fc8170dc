// Stand-in for the camera pipeline's thread configuration module (outside code, not served).
package androidx.camera.camera2.pipe.config

import kotlin.jvm.internal.s_2

object ThreadConfigModule {
    /** Hands the value held by [source] on to [target]. */
    @JvmStatic fun e(source: s_2?, target: s_2?) {
        if (source != null && target != null) target.c = source.c
    }
}
