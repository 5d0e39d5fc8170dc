package recorder

import app.recorder.RecorderState

/** Applies a replay mode to the plugin state: 1 native screens too, 2 Flutter screens only, 3 replay off. */
class RecorderTask(@JvmField val state: RecorderState, @JvmField val mode: Int) : Runnable {
    override fun run() {
        val recorder = state.recorder
        if (mode == 1 || mode == 2) {
            state.captureNativeScreens = mode == 1
            recorder?.isEnabled = true
        } else {
            state.captureNativeScreens = false
            recorder?.isEnabled = false
            recorder?.setCapturing(false)
        }
    }
}
