/*
 * Ties the Flutter event stream to AppUpdateManager: listening stores the sink, installs an
 * update-state listener and may start progress checks, and cancelling clears both.
 */
package app.bridge

import app.events.UpdateStateChannel
import app.support.UpdateCallbacks
import io.flutter.plugin.common.EventChannel

class EventStreamHandler(
    @JvmField val manager: AppUpdateManager,
) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        manager.eventSink = events
        UpdateCallbacks.listener = UpdateStateChannel(1, manager)
        // Must follow setting eventSink, since isDownloading returns false while the sink is null.
        manager.scheduleUpdateCheck()
    }

    override fun onCancel(arguments: Any?) {
        manager.eventSink = null
        UpdateCallbacks.listener = null
    }
}
