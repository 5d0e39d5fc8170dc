package app.replay

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import app.analytics.android.SdkConfig
import app.listeners.ListenerSet
import com.posthog.internal.replay.RRMouseInteraction
import java.util.WeakHashMap

/** Compose views found by [SessionRecorder.detect]: their ids in [values] (an IntArray), [size] of them. */
class DetectionState(capacity: Int = 16) {
    @JvmField var values: Any? = IntArray(capacity)
    @JvmField var size = 0
    @JvmField var found = false
}

/** Session replay's recorder: its switches, the decor views it watches and the events it recorded. */
class SessionRecorder(@JvmField val config: SdkConfig) {
    @JvmField var isEnabled = false
    @JvmField var capturing = false
    @JvmField var paused = true
    @JvmField val detectionState = DetectionState()
    @JvmField val decorViewListeners = WeakHashMap<View, ListenerSet>()
    @JvmField val sessionIdProvider: () -> String? = { config.sessionId }
    /** Recorded touches and frames, oldest first. */
    @JvmField val events: MutableList<Map<String, Any?>> = ArrayList()

    fun isEnabled(): Boolean = isEnabled

    fun setCapturing(value: Boolean) {
        capturing = value
    }

    fun pause(value: Boolean) {
        paused = value
    }

    /** Records the ids of Compose views under [view] in [state]; true when any was found. */
    fun detect(view: View, state: DetectionState): Boolean {
        if (view.javaClass.name.endsWith("ComposeView")) {
            val values = state.values as IntArray
            if (state.size < values.size) values[state.size++] = view.id
            state.found = true
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) detect(view.getChildAt(i), state)
        return state.found
    }

    /** Walks [view]'s tree, asking the scan's check whether the screen changed, until it says so. */
    fun visit(view: View, scan: ScanResult) {
        if (scan.changed) return
        if (scan.check.invoke()) {
            scan.changed = true
            return
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) visit(view.getChildAt(i), scan)
    }

    fun onTouch(timestamp: Long, event: MotionEvent, interaction: RRMouseInteraction) {
        synchronized(events) {
            events.add(mapOf("type" to "touch", "interaction" to interaction.name, "x" to event.x, "y" to event.y, "timestamp" to timestamp))
        }
    }
}
