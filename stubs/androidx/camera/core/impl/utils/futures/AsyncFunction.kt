// Stand-in for the camera library's AsyncFunction (outside code, not served).
package androidx.camera.core.impl.utils.futures

import com.google.common.util.concurrent.ListenableFuture

fun interface AsyncFunction<I, O> {
    fun apply(input: I): ListenableFuture<O>
}
