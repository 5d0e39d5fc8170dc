// Stand-in for the camera library's dual-camera surface processor (outside code, not served).
package androidx.camera.core.processing.concurrent

import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest
import androidx.camera.core.processing.runOrFail

class DualSurfaceProcessor {
    @JvmField val requests = ArrayList<SurfaceRequest>()
    @JvmField val outputs = ArrayList<SurfaceOutput>()

    companion object {
        @JvmStatic fun a(processor: DualSurfaceProcessor, task: Runnable, onFailure: Runnable) = runOrFail(task, onFailure)

        @JvmStatic fun f(processor: DualSurfaceProcessor?, output: SurfaceOutput?) {
            if (processor != null && output != null) processor.outputs.add(output)
        }

        @JvmStatic fun g(processor: DualSurfaceProcessor?, request: SurfaceRequest?) {
            if (processor != null && request != null) processor.requests.add(request)
        }
    }
}
