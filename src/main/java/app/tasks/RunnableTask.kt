package app.tasks

import app.bridge.AppUpdateManager
import errors.ErrorResult
import app.holders.CallbackHolder
import app.contexts.IntentContext

/** Runs one small action on [target], selected by [kind]. */
class RunnableTask(@JvmField val kind: Int, @JvmField val target: Any?) : Runnable {
    override fun run() {
        when (kind) {
            // An update notification was tapped while Dart listens: the status goes out with
            // "launch" set; consumeLaunch then reads and clears the flag.
            2 -> {
                val manager = target as AppUpdateManager
                manager.eventSink?.success(manager.updater.buildStatus(mapOf("launch" to true)))
            }
            // The sign-in screen could not be launched.
            5 -> (target as CallbackHolder).callback().onError(ErrorResult(LAUNCH_FAILED))
            6 -> (target as IntentContext).callback().onError(ErrorResult(LAUNCH_FAILED))
        }
    }

    private companion object {
        const val LAUNCH_FAILED = "The sign-in screen could not be launched"
    }
}
