// Stand-ins for the crash reporter's replay cache and screenshot recorder config (outside code, not served).
package io.sentry.android.replay

import io.sentry.ReplayRecording

/** Keeps each persisted recording with the items it was persisted with. */
class ReplayCache {
    @JvmField val persisted = LinkedHashMap<ReplayRecording, List<Any?>>()
}

/** How screenshots for a replay are taken. */
class ScreenshotRecorderConfig
