/*
 * Flags a camera quirk that applies only on devices where Device.isSamsungDevice() is true, below
 * TIRAMISU, for front-facing cameras.
 */
package androidx.camera.camera2.compat.quirk

import android.annotation.SuppressLint
import android.hardware.camera2.CameraCharacteristics
import android.os.Build
import androidx.camera.camera2.pipe.CameraMetadata
import androidx.camera.core.impl.Quirk

@SuppressLint("CameraXQuirksClassDetector")
public class AfRegionFlipHorizontallyQuirk : Quirk {
    public companion object {
        /**
         * A missing LENS_FACING value never equals LENS_FACING_FRONT, so that camera counts as
         * unaffected.
         */
        public fun isEnabled(cameraMetadata: CameraMetadata): Boolean =
            Device.isSamsungDevice() &&
                Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU &&
                cameraMetadata.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT
    }
}
