package app.events

import app.bridge.AppUpdateManager
import app.bridge.SaveSession

/** The UpdateCallbacks listener (kind 1): sends each status to the update event sink on the main thread. */
class UpdateStateChannel(
    @JvmField val kind: Int,
    @JvmField val manager: AppUpdateManager,
) : (Map<String, Any?>) -> Unit {
    override fun invoke(status: Map<String, Any?>) {
        manager.handler.post(SaveSession(manager, status, 0))
    }
}
