// Stand-ins for the camera pipeline's metadata, request and frame types (outside code, not served).
package androidx.camera.camera2.pipe

import android.hardware.camera2.CameraCharacteristics

/** A camera's characteristics, read by key. */
interface CameraMetadata {
    operator fun <T> get(key: CameraCharacteristics.Key<T>): T?

    companion object {
        val CameraMetadata.availableCapabilities: IntArray?
            get() = get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
    }
}

/** Something a capture holds that must be released the way its type requires. */
interface FrameCapture

class FrameInfo(@JvmField val frameNumber: Long)

class FrameMetadata(@JvmField val frameNumber: Long)

class RequestFailure(@JvmField val reason: Int)

class RequestMetadata(@JvmField val request: Request)

class Request(@JvmField val listeners: List<Listener>) {
    /** Told of each step of a request; every step does nothing unless overridden. */
    interface Listener {
        fun onRequestSequenceCreated(metadata: RequestMetadata) {}
        fun onRequestSequenceSubmitted(metadata: RequestMetadata) {}
        fun onRequestSequenceCompleted(metadata: RequestMetadata) {}
        fun onStarted(metadata: RequestMetadata, timestamp: Long) {}
        fun onPartialCaptureResult(metadata: RequestMetadata, frameNumber: Long, frame: FrameMetadata) {}
        fun onTotalCaptureResult(metadata: RequestMetadata, frameNumber: Long, frame: FrameInfo) {}
        fun onComplete(metadata: RequestMetadata, frameNumber: Long, frame: FrameInfo) {}
        fun onFailed(metadata: RequestMetadata, frameNumber: Long, failure: RequestFailure) {}
        fun onAborted(request: Request) {}
    }
}
