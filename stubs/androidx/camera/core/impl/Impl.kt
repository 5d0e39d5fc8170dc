// Stand-ins for the camera library's internal capture, reader and surface types (outside code, not served).
package androidx.camera.core.impl

import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult

/** Told of each step of a capture; every step does nothing unless overridden. */
abstract class CameraCaptureCallback {
    open fun onCaptureStarted(timestamp: Long) {}
    open fun onCaptureProgressed(request: CaptureRequest?, result: CaptureResult?) {}
    open fun onCaptureCompleted(request: CaptureRequest?, result: CaptureResult?) {}
    open fun onCaptureFailed(reason: Int) {}
    open fun onCaptureCancelled() {}
}

class CameraInfoInternal(@JvmField val cameraId: String)

interface ImageReaderProxy {
    fun acquireLatestImage(): Any?

    fun interface OnImageAvailableListener {
        fun onImageAvailable(imageReader: ImageReaderProxy)
    }
}

interface Quirk

class SurfaceConfig(@JvmField val type: String)

class SurfaceCombination {
    @JvmField val surfaceConfigs = ArrayList<SurfaceConfig>()

    fun addSurfaceConfig(config: SurfaceConfig) = surfaceConfigs.add(config)
}
