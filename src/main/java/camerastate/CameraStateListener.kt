package camerastate

import androidx.camera.core.CameraState

/** Told of each new camera state. */
fun interface CameraStateListener {
    fun onStateChanged(state: CameraState?)
}
