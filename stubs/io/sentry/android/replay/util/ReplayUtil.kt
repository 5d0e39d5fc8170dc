// Stand-ins for the crash reporter's replay executor helpers and persistable list (outside code, not served).
package io.sentry.android.replay.util

import io.sentry.ReplayRecording
import io.sentry.SentryOptions
import io.sentry.android.replay.ReplayCache
import java.util.LinkedList

object ExecutorsKt {
    /** Runs [task]; a failure goes to the options' logger with [taskName] instead of propagating. */
    @JvmStatic
    fun a(task: Runnable, options: SentryOptions, taskName: String) {
        try {
            task.run()
        } catch (e: Throwable) {
            options.logger("Failed to execute task $taskName", e)
        }
    }
}

/** A list that persists its items to a replay cache. */
class PersistableLinkedList : LinkedList<Any?>() {
    companion object {
        /** Persists a snapshot of [list]'s items for [recording] into [cache]. */
        @JvmStatic
        fun b(list: PersistableLinkedList, recording: ReplayRecording, cache: ReplayCache) {
            cache.persisted[recording] = ArrayList(list)
        }
    }
}
