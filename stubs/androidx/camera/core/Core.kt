// Stand-ins for the camera library's core value types (outside code, not served).
package androidx.camera.core

class CameraState(@JvmField val type: String)

class ImageCapture {
    /** Told when the screen flash has done its work. */
    fun interface ScreenFlashListener {
        fun onCompleted()
    }
}

class ImageProcessor {
    class Request(@JvmField val image: Any?)
}

class SessionConfig(@JvmField val useCases: List<Any?>)

class SurfaceOutput(@JvmField val surface: android.view.Surface?)

class SurfaceRequest(@JvmField val size: android.util.Size)

class UseCase(@JvmField val name: String)
