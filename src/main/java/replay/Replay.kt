package replay

import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import app.bridge.DispatchTask
import app.replay.SessionRecorder
import replayview.FlagHolder

/** Marks a layout change on [flagHolder]. */
class GlobalLayoutListener(@JvmField val flagHolder: FlagHolder) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        flagHolder.layoutChanged = true
    }
}

/** After a layout change, clears the flag and runs Compose detection on [decorView]; [kind] 1 is the only one used. */
class LayoutCallback(
    @JvmField val recorder: SessionRecorder,
    @JvmField val decorView: View,
    @JvmField val flagHolder: FlagHolder,
    @JvmField val kind: Int,
) {
    /** True when a layout change was handled. */
    fun invoke(): Boolean {
        if (!flagHolder.layoutChanged) return false
        flagHolder.layoutChanged = false
        DispatchTask(12, recorder, decorView).invoke()
        return true
    }
}

/** Records a frame of [window]'s [decorView] while the recorder is enabled and capturing. */
class WindowCallback(
    @JvmField val recorder: SessionRecorder,
    @JvmField val flagHolder: FlagHolder,
    @JvmField val decorView: View,
    @JvmField val window: Window,
) {
    fun invoke(sessionId: String, timestamp: Long) {
        if (!recorder.isEnabled || !recorder.capturing) return
        synchronized(recorder.events) {
            recorder.events.add(
                mapOf(
                    "type" to "frame", "sessionId" to sessionId, "timestamp" to timestamp,
                    "width" to decorView.width, "height" to decorView.height,
                    "layoutChanged" to flagHolder.layoutChanged,
                ),
            )
        }
    }
}
