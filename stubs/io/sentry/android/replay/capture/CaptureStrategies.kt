// Stand-ins for the crash reporter's replay capture strategies (outside code, not served).
package io.sentry.android.replay.capture

import io.sentry.android.replay.ScreenshotRecorderConfig

/** Captures replay frames into a buffer. */
class BufferCaptureStrategy {
    companion object {
        /** Hands the frame at [timestampMs] to [onFrame] with this strategy. */
        @JvmStatic
        fun a(strategy: BufferCaptureStrategy, onFrame: (Any?, Any?) -> Any?, timestampMs: Long) {
            onFrame(strategy, timestampMs)
        }
    }
}

/** Captures replay frames for a whole session. */
class SessionCaptureStrategy {
    companion object {
        /** Hands the frame at [timestampMs] to [onFrame] with the recorder config it was taken with. */
        @JvmStatic
        fun a(strategy: SessionCaptureStrategy, onFrame: (Any?, Any?) -> Any?, timestampMs: Long, config: ScreenshotRecorderConfig) {
            onFrame(config, timestampMs)
        }
    }
}
