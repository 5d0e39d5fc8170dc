/*
 * Connects Flutter channels to an updater, running update calls on a single background thread and
 * returning results through a main-looper handler. The event sink, updateCheckQueued and
 * downloadStarted together decide when updateChecker is posted: a listener must exist, a start
 * must have been handled, and the store must report "downloading". handleIntent marks an
 * update-action launch as deferred. dispose detaches the channels, clears listener state and shuts
 * the executor, after which tryExecute returns false.
 */
package app.bridge

import android.content.Intent
import android.os.Handler
import android.os.Looper
import app.functions.ActionRunnable
import app.support.UpdateCallbacks
import app.tasks.RunnableTask
import fit.aeria.app.MainActivity
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class AppUpdateManager(
    @JvmField val activity: MainActivity,
) {
    @JvmField var methodChannel: MethodChannel? = null
    @JvmField var eventChannel: EventChannel? = null
    @JvmField var eventSink: EventChannel.EventSink? = null
    @JvmField var updateCheckQueued = false
    @JvmField var downloadStarted = false
    @JvmField var updateDeferred = false
    @JvmField val updater: UpdateManager = UpdateManager.factory.from(activity.applicationContext)
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor()
    @JvmField val handler = Handler(Looper.getMainLooper())
    @JvmField val updateChecker = UpdateCheckTask(this)

    /**
     * DeferredCall kind 0 runs operation on the executor and answers result from the main thread;
     * only a rejected submission is answered here, with UPDATE_FAILED.
     */
    fun runUpdateCall(result: MethodChannel.Result, operation: ActionRunnable) {
        if (!tryExecute(DeferredCall(operation, this, result, 0))) {
            result.error("UPDATE_FAILED", "The updater is unavailable", null)
        }
    }

    fun handleIntent(intent: Intent?, appLaunched: Boolean) {
        if (intent == null || intent.action != "fit.aeria.app.action.APP_UPDATE") return

        // Launches from the recents list are ignored.
        val launchedFromHistory = intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
        // Rewriting the action makes a second handleIntent on this same Intent return at the first
        // check.
        intent.action = Intent.ACTION_MAIN
        if (launchedFromHistory || appLaunched) return

        updateDeferred = true
        if (eventSink != null) {
            handler.post(RunnableTask(2, this))
        }
    }

    fun dispose() {
        methodChannel?.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        methodChannel = null
        eventChannel = null
        eventSink = null
        UpdateCallbacks.listener = null
        handler.removeCallbacks(updateChecker)
        downloadStarted = false
        // After shutdown, executor.execute throws RejectedExecutionException, so tryExecute
        // returns false and runUpdateCall reports UPDATE_FAILED.
        executor.shutdown()
    }

    fun tryExecute(task: ActionRunnable): Boolean {
        return try {
            executor.execute(ActionTask(0, task))
            true
        } catch (_: RejectedExecutionException) {
            false
        }
    }

    fun isDownloading(): Boolean {
        return eventSink != null &&
            updateCheckQueued &&
            updater.store.getStatus() == "downloading"
    }

    fun scheduleUpdateCheck() {
        // downloadStarted limits this to one post of updateChecker until dispose resets it.
        if (downloadStarted || !isDownloading()) return

        downloadStarted = true
        handler.post(updateChecker)
    }

    /** Called on the main thread once startDownload was answered: progress polling may begin. */
    fun onStartHandled() {
        updateCheckQueued = true
        scheduleUpdateCheck()
    }
}
