package app.recorder

import android.graphics.Bitmap
import android.os.Handler
import app.plugin.ScreenshotMeta
import app.replay.SessionRecorder
import app.tasks2.DispatchTask
import io.flutter.plugin.common.MethodChannel
import java.util.Collections
import java.util.WeakHashMap

/** The session replay plugin's state; replies and frames are posted on [handler]. */
class RecorderState(@JvmField val handler: Handler) {
    /** The recorder that replay mode changes (recorder.RecorderTask) turn on and off. */
    @JvmField var recorder: SessionRecorder? = null
    @JvmField var captureNativeScreens = false

    init {
        instances.add(this)
    }

    /** Repacks [bitmap] as RGBA (which recycles it) and sends it with [meta] to Dart as "onScreenshot". */
    fun sendScreenshot(bitmap: Bitmap, meta: ScreenshotMeta) {
        val width = bitmap.width
        val height = bitmap.height
        val callback = FrameCallback { rgba ->
            if (rgba != null) {
                channel?.invokeMethod(
                    "onScreenshot",
                    mapOf(
                        "bytes" to rgba, "width" to width, "height" to height,
                        "timestamp" to meta.timestamp, "screenName" to meta.screenName,
                    ),
                )
            }
        }
        DispatchTask(this, bitmap, callback, type = 26).run()
    }

    companion object {
        /** Live plugin states. */
        @JvmField val instances: MutableSet<RecorderState> = Collections.synchronizedSet(Collections.newSetFromMap(WeakHashMap()))
        /** The channel to Dart while an engine is attached. */
        @JvmField @Volatile var channel: MethodChannel? = null
    }
}
