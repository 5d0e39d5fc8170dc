/*
 * One ActionRunnable type holds three untyped slots and a kind code, and invoke casts the slots
 * according to that kind. Kinds 0 and 1 run an update operation or startUpdate on whatever thread
 * invokes them, wrap any throwable, and post the outcome to the manager's main-looper handler.
 * Kinds 2–4 only hand a callback and payload on to an executor. Kind 5 decides whether an
 * analytics client may claim a reload, kind 6 scans a view, kind 7 pushes identity over the
 * recorder channel, and every other kind sends a screenshot.
 */
package app.bridge

import android.graphics.Bitmap
import android.util.Log
import android.view.View
import app.analytics.AnalyticsClient
import app.analytics.AnalyticsFacade
import app.analytics.SystemEvents
import app.tasks2.DispatchTask as ResultTask
import callbacks.CallbackRunnable as ListenerDispatch
import app.errors.ErrorReporter
import app.functions.ActionRunnable
import app.listeners.ExecutorCallback
import app.listeners.Result
import app.recorder.RecorderState
import app.plugin.ResultCallback
import app.plugin.ScreenshotMeta
import app.replay.ScanResult
import app.replay.SessionRecorder
import app.support.ExceptionMapper
import app.tasks.TaskDispatcher
import app.wrappers.ResultWrapper
import io.flutter.plugin.common.MethodChannel
import java.io.Serializable
import java.util.concurrent.Executor
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Ref.BooleanRef
import org.json.JSONObject

// Runs one of several deferred actions, selected by kind.
class DeferredCall : ActionRunnable {
    /**
     * The types expected in target, source and extra differ per kind; a slot holding the wrong
     * type fails with ClassCastException at the cast inside invoke.
     */
    @JvmField val kind: Int
    @JvmField val target: Any?
    @JvmField val source: Any?
    @JvmField val extra: Any?

    constructor(manager: AppUpdateManager, json: JSONObject, result: MethodChannel.Result) {
        // This constructor always selects kind 1, startUpdate(json), with the answer delivered
        // through the manager's handler.
        kind = 1
        target = manager
        source = json
        extra = result
    }

    /**
     * Parameter order is source, target, extra, kind, not field order; runUpdateCall passes
     * (operation, manager, result, 0).
     */
    constructor(source: Any?, target: Any?, extra: Any?, kind: Int) {
        this.kind = kind
        this.source = source
        this.target = target
        this.extra = extra
    }

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? {
        // Only kind 5 reads matched; kinds 6 and 7 return their own value and the rest return
        // Unit.
        var matched = true
        when (kind) {
            0 -> {
                val operation = source as ActionRunnable
                val sourceManager = target as AppUpdateManager
                val methodResult = extra as MethodChannel.Result
                // Any Throwable is caught here. The failure is wrapped and posted like a normal
                // value, so the main-thread task reports it through the same result.
                val value = try {
                    operation.invoke()
                } catch (error: Throwable) {
                    Log.w("ExampleUpdate", "App update call failed", error)
                    ExceptionMapper.wrap(error)
                }
                // Posting to the main-looper handler means the MethodChannel.Result is answered on
                // the main thread, not on the executor thread.
                sourceManager.handler.post(TaskDispatcher(2, value, methodResult))
            }

            1 -> {
                val sourceManager = target as AppUpdateManager
                val json = source as JSONObject
                val methodResult = extra as MethodChannel.Result
                // As in kind 0, any Throwable from startUpdate is caught and wrapped.
                val value = try {
                    sourceManager.updater.startUpdate(json)
                } catch (error: Throwable) {
                    ExceptionMapper.wrap(error)
                }
                // The cast requires startUpdate's value, or its wrapped failure, to be
                // Serializable or null; a value of another type throws here before anything is
                // posted.
                sourceManager.handler.post(ResultTask(value as Serializable?, sourceManager, methodResult, 2))
            }

            // Kinds 2–4 do no work themselves; they just move callback and payload onto the
            // supplied executor.
            2 -> {
                val executor = source as Executor
                val callback = target as ExecutorCallback
                executor.execute(TaskDispatcher(8, callback, extra))
            }

            3 -> {
                val executor = source as Executor
                val callback = target as ExecutorCallback
                val value = extra as Result
                executor.execute(TaskDispatcher(9, callback, value))
            }

            4 -> {
                val executor = source as Executor
                val callback = target as ExecutorCallback
                val wrapper = extra as ResultWrapper
                executor.execute(ListenerDispatch(callback, wrapper, 1))
            }

            5 -> {
                val event = source as String
                val client = target as AnalyticsClient
                val reloadFlag = extra as BooleanRef
                SystemEvents.names
                // Only names starting with "$" can claim a reload; other names, and the two
                // excluded ones, return false and leave reloadFlag unset.
                if (event.startsWith("\$")) {
                    AnalyticsFacade.companion
                    if (event != "\$feature_flag_called" && event != "\$snapshot") {
                        // At most one reload per 30 seconds, and none while one is pending.
                        val shouldReload = synchronized(client.lock) {
                            if (!client.reloadPending) {
                                val lastReload = client.lastReloadTime
                                // A date provider from the config takes priority; the system clock
                                // is used when config or provider is null.
                                val now = client.config?.dateProvider?.currentTimeMillis()
                                    ?: System.currentTimeMillis()
                                if (lastReload == null || now - lastReload >= 30000L) {
                                    client.reloadPending = true
                                    return@synchronized true
                                }
                            }
                            false
                        }
                        // The flag tells the caller whether this call claimed the reload; in this
                        // branch the return value equals it.
                        reloadFlag.element = shouldReload
                        if (!shouldReload) {
                            matched = false
                        }
                    } else {
                        matched = false
                    }
                } else {
                    matched = false
                }
                return matched
            }

            6 -> {
                val screenChangedCheck = source as androidx.camera.video.a_2
                val recorder = target as SessionRecorder
                val view = extra as View
                // The scan starts with false and is returned after visit, so the caller reads
                // whatever visit recorded in it.
                val scan = ScanResult(false, screenChangedCheck)
                recorder.visit(view, scan)
                return scan
            }

            7 -> {
                val callback = source as Function1<Any?, Any?>
                val distinctId = target as String
                val appId = extra as String
                RecorderState.instances
                val channel = RecorderState.channel
                // With no channel the callback is failed at once; an exception thrown by
                // invokeMethod is also passed to the callback, with its message added.
                if (channel == null) {
                    ErrorReporter.fail("no Flutter engine attached", callback)
                } else {
                    try {
                        channel.invokeMethod(
                            "pushIdentityProvider",
                            mapOf("distinctId" to distinctId, "appId" to appId),
                            ResultCallback(callback),
                        )
                    } catch (error: Throwable) {
                        ErrorReporter.fail("pushIdentityProvider dispatch failed: " + error.message, callback)
                    }
                }
                return Unit
            }

            else -> {
                // The else branch takes every kind above 7 and any negative kind.
                val recorder = source as RecorderState
                val bitmap = target as Bitmap
                val meta = extra as ScreenshotMeta
                RecorderState.instances
                recorder.sendScreenshot(bitmap, meta)
            }
        }
        return Unit
    }
}
