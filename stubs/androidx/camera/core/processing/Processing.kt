// Stand-ins for the camera library's surface and image processors (outside code, not served).
package androidx.camera.core.processing

import androidx.camera.core.ImageProcessor
import app.futures.ResultCompleter

/** Runs [task] on the caller's thread; [onFailure] runs instead when it throws. */
internal fun runOrFail(task: Runnable, onFailure: Runnable) {
    try {
        task.run()
    } catch (e: RuntimeException) {
        onFailure.run()
    }
}

class DefaultSurfaceProcessor {
    companion object {
        @JvmStatic fun m(processor: DefaultSurfaceProcessor, task: Runnable, onFailure: Runnable) = runOrFail(task, onFailure)
    }
}

class InternalImageProcessor(@JvmField val process: (ImageProcessor.Request) -> Any?) {
    companion object {
        /** Processes [request] and completes [completer] with the result or the failure. */
        @JvmStatic fun b(processor: InternalImageProcessor, request: ImageProcessor.Request, completer: ResultCompleter) {
            try {
                completer.complete(processor.process(request))
            } catch (e: Exception) {
                completer.completeExceptionally(e)
            }
        }
    }
}

class SurfaceEdge(@JvmField val id: Int)

class SurfaceProcessorNode {
    /** Output edges by their input edge. */
    @JvmField val outputs = LinkedHashMap<Any?, Any?>()

    companion object {
        @JvmStatic fun a(node: SurfaceProcessorNode, input: SurfaceEdge, output: Map.Entry<*, *>) {
            node.outputs[input] = output.value
        }
    }
}
