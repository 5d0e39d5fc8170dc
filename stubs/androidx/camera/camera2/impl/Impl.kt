// Stand-ins for the camera library's capture callbacks and controls (outside code, not served):
// each static hands its arguments to the callback, listener or control it is given.
package androidx.camera.camera2.impl

import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.view.Surface
import androidx.camera.camera2.pipe.FrameInfo
import androidx.camera.camera2.pipe.FrameMetadata
import androidx.camera.camera2.pipe.Request
import androidx.camera.camera2.pipe.RequestFailure
import androidx.camera.camera2.pipe.RequestMetadata
import androidx.camera.core.impl.CameraCaptureCallback
import jobs.PendingJob
import signals.CompletionSignal

object CameraCallbackMap {
    @JvmStatic fun k(callback: CameraCaptureCallback, session: CameraCaptureSession?, timestamp: Long) = callback.onCaptureStarted(timestamp)
    @JvmStatic fun c(callback: CameraCaptureCallback, session: CameraCaptureSession?, request: CaptureRequest?, result: CaptureResult?) =
        callback.onCaptureProgressed(request, result)
    @JvmStatic fun m(callback: CameraCaptureCallback, session: CameraCaptureSession?, request: CaptureRequest?, result: CaptureResult?) =
        callback.onCaptureCompleted(request, result)
    @JvmStatic fun b(callback: CameraCaptureCallback, reason: Int) = callback.onCaptureFailed(reason)
    @JvmStatic fun n(callback: CameraCaptureCallback?, session: CameraCaptureSession?) { callback?.onCaptureCancelled() }
}

object ComboRequestListener {
    @JvmStatic fun a(listener: Request.Listener, metadata: RequestMetadata, timestamp: Long) = listener.onStarted(metadata, timestamp)
    @JvmStatic fun d(listener: Request.Listener?, request: Request?) { if (request != null) listener?.onAborted(request) }
    @JvmStatic fun h(listener: Request.Listener, metadata: RequestMetadata) = listener.onRequestSequenceCreated(metadata)
    @JvmStatic fun k(listener: Request.Listener, metadata: RequestMetadata) = listener.onRequestSequenceSubmitted(metadata)
    @JvmStatic fun f(listener: Request.Listener, metadata: RequestMetadata) = listener.onRequestSequenceCompleted(metadata)
    @JvmStatic fun c(listener: Request.Listener, metadata: RequestMetadata, frameNumber: Long, frame: FrameInfo) =
        listener.onTotalCaptureResult(metadata, frameNumber, frame)
    @JvmStatic fun j(listener: Request.Listener, metadata: RequestMetadata, frameNumber: Long, frame: FrameInfo) =
        listener.onComplete(metadata, frameNumber, frame)
    @JvmStatic fun i(listener: Request.Listener, metadata: RequestMetadata, frameNumber: Long, failure: RequestFailure) =
        listener.onFailed(metadata, frameNumber, failure)
    @JvmStatic fun g(listener: Request.Listener, metadata: RequestMetadata, frameNumber: Long, frame: FrameMetadata) =
        listener.onPartialCaptureResult(metadata, frameNumber, frame)
}

object FlashControl {
    @JvmStatic fun b(signal: CompletionSignal) = signal.complete()
}

object MeteringRepeating {
    /** Releases the repeating surface and its texture. */
    @JvmStatic fun b(surface: Surface?, texture: SurfaceTexture?) {
        surface?.release()
        texture?.release()
    }
}

class State3AControl {
    /** The use cases of the last 3A update and its failure, if any. */
    @JvmField var lastUpdate: List<*>? = null
    @JvmField var lastFailure: Throwable? = null

    companion object {
        @JvmStatic fun a(useCases: List<*>, control: State3AControl, failure: Throwable?): Any {
            control.lastUpdate = useCases
            control.lastFailure = failure
            return Unit
        }
    }
}

class UseCaseCameraImpl(@JvmField val useCases: List<Any?>, @JvmField val closed: Boolean) {
    companion object {
        @JvmStatic fun a(camera: UseCaseCameraImpl): Any = camera.useCases
        @JvmStatic fun b(camera: UseCaseCameraImpl): Any = camera.closed
        @JvmStatic fun c(camera: UseCaseCameraImpl): Any = camera.useCases.size
    }
}

class UseCaseCameraRequestControlImpl(@JvmField val parameters: Map<Any?, Any?>) {
    companion object {
        @JvmStatic fun a(control: UseCaseCameraRequestControlImpl): Any = control.parameters
        @JvmStatic fun b(control: UseCaseCameraRequestControlImpl): Any = control.parameters.isEmpty()
        @JvmStatic fun c(control: UseCaseCameraRequestControlImpl): Any = control.parameters.size
    }
}

class UseCaseManager {
    @JvmField val pending = ArrayList<PendingJob>()

    companion object {
        /** The job has finished, with or without [failure]: it is no longer pending. */
        @JvmStatic fun b(manager: UseCaseManager, job: PendingJob, failure: Throwable?): Any {
            manager.pending.remove(job)
            return Unit
        }
    }
}

class UseCaseThreads(@JvmField val executor: java.util.concurrent.Executor) {
    companion object {
        @JvmStatic fun a(threads: UseCaseThreads?, block: Runnable?) {
            if (threads != null && block != null) threads.executor.execute(block)
        }
    }
}

class ZoomControl(@JvmField val ratio: Float, @JvmField val maxRatio: Float) {
    companion object {
        @JvmStatic fun a(control: ZoomControl): Any = control.ratio
        @JvmStatic fun b(control: ZoomControl): Any = control.maxRatio
    }
}
