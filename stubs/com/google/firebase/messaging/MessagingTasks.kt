// Stand-ins for the messaging library's obfuscated classes I_2, L_2 and g_2 (outside code, not served).
package com.google.firebase.messaging

import android.content.Intent
import app.async.TaskCompleter

/** Ends the work an intent started. */
object I_2 {
    const val EXTRA_PENDING_WORK = "pending_work"

    /** The intent's work is complete: its pending-work mark is dropped. */
    @JvmStatic
    fun b(intent: Intent) {
        intent.removeExtra(EXTRA_PENDING_WORK)
    }
}

/** Work whose completion is signalled through [b]. */
class L_2 {
    @JvmField val b = TaskCompleter()
}

/** A messaging service: handles each intent delivered to it. */
abstract class g_2 {
    abstract fun handleIntent(intent: Intent)
}
