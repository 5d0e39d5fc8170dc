// Stand-ins for the camera library's screen flash wrapper and stream spec calculator (outside code, not served).
package androidx.camera.core.internal

import androidx.camera.core.ImageCapture
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraInfoInternal

class ScreenFlashWrapper(@JvmField val listener: ImageCapture.ScreenFlashListener) {
    companion object {
        @JvmStatic fun a(wrapper: ScreenFlashWrapper) = wrapper.listener.onCompleted()
    }
}

object StreamSpecsCalculatorImpl {
    /** The stream spec recorded for [useCase], null when there is none. */
    @JvmStatic fun a(specs: Map<*, *>, camera: CameraInfoInternal, useCase: UseCase): Any? = specs[useCase]
}
