// Stand-ins for the camera library's device facts and the legacy frame-rate quirk (outside code, not served).
package androidx.camera.camera2.compat.quirk

import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import androidx.camera.camera2.pipe.CameraMetadata

object Device {
    fun isSamsungDevice(): Boolean = "samsung".equals(Build.MANUFACTURER, ignoreCase = true)
}

class AeFpsRangeLegacyQuirk {
    companion object {
        /** The first frame-rate range the camera offers whose upper bound is at most 30, else null. */
        @JvmStatic fun a(metadata: CameraMetadata, quirk: AeFpsRangeLegacyQuirk): Any? =
            metadata.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)?.firstOrNull { it.upper <= 30 }
    }
}
