// Stand-ins for the camera library's adapters (outside code, not served): each static hands its
// arguments to the listener, completer or callback it is given.
@file:JvmName("AdapterKt")
package androidx.camera.camera2.adapter

import androidx.camera.core.CameraState
import androidx.camera.core.impl.CameraCaptureCallback
import androidx.camera.core.impl.ImageReaderProxy
import androidx.concurrent.futures.CallbackToFutureAdapter
import camerastate.CameraStateListener
import com.google.common.util.concurrent.ListenableFuture
import futures.FutureCompleter
import jobs.JobHandle
import jobs.ResultSource

/** Completes [source] when the job has ended: with its failure, or with Unit. */
fun d(job: JobHandle, source: ResultSource, failure: Throwable?): Any {
    if (failure == null) source.result.complete(Unit) else source.result.completeExceptionally(failure)
    return Unit
}

/** Completes [completer] when the job has ended: with its failure, or with Unit. */
fun f(completer: FutureCompleter, job: JobHandle, failure: Throwable?): Any {
    if (failure == null) completer.complete(Unit) else completer.completeExceptionally(failure)
    return Unit
}

/** A camera control request: the value to set. */
class a_2(@JvmField val value: Any?)

object CameraControlAdapter {
    /** The request's value once applied to [input]. */
    @JvmStatic fun b(request: a_2, input: Any?): ListenableFuture<Any?> =
        CallbackToFutureAdapter.Completer<Any?>().apply { set(request.value ?: input) }
}

object CameraStateAdapter {
    @JvmStatic fun a(listener: CameraStateListener?, state: CameraState?) { listener?.onStateChanged(state) }
}

class CameraUseCaseAdapter {
    /** Forwards capture callbacks to every callback it holds. */
    class CaptureCallbackContainer(@JvmField val callbacks: List<CameraCaptureCallback>) : CameraCaptureCallback() {
        override fun onCaptureStarted(timestamp: Long) = callbacks.forEach { it.onCaptureStarted(timestamp) }
        override fun onCaptureProgressed(request: android.hardware.camera2.CaptureRequest?, result: android.hardware.camera2.CaptureResult?) =
            callbacks.forEach { it.onCaptureProgressed(request, result) }
        override fun onCaptureCompleted(request: android.hardware.camera2.CaptureRequest?, result: android.hardware.camera2.CaptureResult?) =
            callbacks.forEach { it.onCaptureCompleted(request, result) }
    }
}

class PipeCameraPresenceSource(@JvmField val cameraIds: List<String>) {
    companion object {
        /** Answers the completer with the cameras present now. */
        @JvmStatic fun b(source: PipeCameraPresenceSource, completer: CallbackToFutureAdapter.Completer<Any?>): Any? {
            completer.set(source.cameraIds)
            return "PipeCameraPresenceSource"
        }
    }
}

class SupportedSurfaceCombination(@JvmField val supported: List<List<Any?>>) {
    companion object {
        /** Whether some supported combination holds all of [configs]. */
        @JvmStatic fun b(combination: SupportedSurfaceCombination, configs: List<Any?>): Any =
            combination.supported.any { it.containsAll(configs) }
    }
}

class ZslControlImpl {
    /** Images handed over by the reader, oldest first. */
    @JvmField val images = ArrayList<Any?>()

    companion object {
        @JvmStatic fun b(control: ZslControlImpl, reader: ImageReaderProxy) {
            control.images.add(reader.acquireLatestImage())
        }
    }
}
