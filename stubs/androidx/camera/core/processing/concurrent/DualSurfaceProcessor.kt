// Stand-in for the camera library's dual-camera surface processor (outside code, not served).
package androidx.camera.core.processing.concurrent

import androidx.camera.core.SurfaceOutput
import androidx.camera.core.SurfaceRequest

class DualSurfaceProcessor {
    @JvmField val requests = ArrayList<SurfaceRequest>()
    @JvmField val outputs = ArrayList<SurfaceOutput>()

    companion object {
        /** Runs [task]; [onFailure] runs instead when it throws. */
        @JvmStatic fun a(processor: DualSurfaceProcessor, task: Runnable, onFailure: Runnable) {
            try {
                task.run()
            } catch (e: RuntimeException) {
                onFailure.run()
            }
        }

        @JvmStatic fun f(processor: DualSurfaceProcessor?, output: SurfaceOutput?) {
            if (processor != null && output != null) processor.outputs.add(output)
        }

        @JvmStatic fun g(processor: DualSurfaceProcessor?, request: SurfaceRequest?) {
            if (processor != null && request != null) processor.requests.add(request)
        }
    }
}
