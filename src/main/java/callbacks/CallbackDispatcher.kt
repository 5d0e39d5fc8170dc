/*
 * Routes each invoke(value) call to one of fifteen behaviours, chosen by the caseIndex fixed at
 * construction. firstArg and secondArg carry the captured context, and value is the callback
 * input. The branches hand results to an executor, launch HiddenActivity with a pending intent,
 * pass completion throwables or use cases to camera helpers, attach replay listeners to a decor
 * view, apply replay settings from a map, and build or stream JSON request bodies. Each branch
 * reads only its own constructor arguments and the invoked value, so no state is shared between
 * cases.
 */
package callbacks

import android.app.PendingIntent
import android.content.Intent
import android.os.CancellationSignal
import android.view.View
import android.view.Window
import androidx.camera.camera2.adapter.d
import androidx.camera.camera2.adapter.f
import androidx.camera.camera2.compat.EvCompImpl
import androidx.camera.camera2.compat.`EvCompImpl$applyAsync$3`
import androidx.camera.camera2.impl.State3AControl
import androidx.camera.camera2.impl.UseCaseManager
import androidx.camera.core.UseCase
import androidx.camera.core.impl.CameraInfoInternal
import androidx.camera.core.internal.StreamSpecsCalculatorImpl
import androidx.credentials.playservices.controllers.identityauth.HiddenActivity
import app.holders.CallbackHolder
import cancellation.CancellationChecks
import com.google.android.gms.auth.api.identity.BeginSignInResult
import com.google.firebase.messaging.z
import com.posthog.internal.PostHogFlagsRequest
import app.analytics.android.SdkConfig
import futures.FutureCompleter
import handlers.ViewHolder
import app.support.AttributeMapper
import java.io.BufferedWriter
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.io.Writer
import java.util.concurrent.Executor
import jobs.JobHandle
import jobs.PendingJob
import jobs.ResultSource
import app.listeners.ExecutorCallback
import app.logging.ErrorLogger
import logs.LogRecord
import network.RequestBody
import app.recorder.RecorderState
import recorder.RecorderTask
import replay.GlobalLayoutListener
import replay.LayoutCallback
import app.replay.SessionRecorder
import replay.WindowCallback
import replayview.DrawListener
import replayview.FlagHolder
import app.listeners.ListenerSet
import app.wrappers.ResultWrapper
import scheduling.DelayedRunnable
import app.contexts.IntentContext
import support.EventJsonAdapter
import support.FlagsJsonAdapter
import app.tasks.RunnableTask

/**
 * One Function1 whose behaviour is picked by caseIndex; each case casts firstArg, secondArg and
 * the invoked value to fixed types, so a mismatched pair throws ClassCastException on invoke.
 */
class CallbackDispatcher(@JvmField val caseIndex: Int, @JvmField val firstArg: Any?, @JvmField val secondArg: Any?) : Function1<Any?, Any?> {
    /**
     * The unchecked casts cover the generic List and Map arguments in cases 6, 8, 12 and 13, whose
     * element types cannot be checked at runtime.
     */
    @Suppress("UNCHECKED_CAST")
    override operator fun invoke(value: Any?): Any? {
        // Every branch returns. Cases 3 to 8 return whatever their delegate returns, and all other
        // cases return Unit. Any index outside 0 to 13, such as 14 or -1, falls into the final
        // branch and serializes a flags request.
        when (caseIndex) {
            0 -> {
                // The callback runs later on this executor. invoke returns Unit at once and does
                // not wait for CallbackRunnable to finish.
                val executor = firstArg as Executor
                val executorCallback = secondArg as ExecutorCallback
                val resultWrapper = value as ResultWrapper
                executor.execute(CallbackRunnable(executorCallback, resultWrapper, 0))
                return Unit
            }
            1 -> {
                val cancellationSignal = firstArg as CancellationSignal?
                val callbackHolder = secondArg as CallbackHolder
                val context = callbackHolder.context
                val beginSignInResult = value as BeginSignInResult
                // Cancellation is checked before the launch and again inside the catch. A flow
                // cancelled in between therefore gets neither the activity nor the case-5 failure
                // task.
                if (!CancellationChecks.isCancelled(cancellationSignal)) {
                    val hiddenActivity = Intent(context, HiddenActivity::class.java)
                    // The result receiver and the "BEGIN_SIGN_IN" tag are attached to the intent
                    // before the pending intent. Both must be on the intent before startActivity
                    // hands it off.
                    HiddenActivityLauncher.attachResultReceiver(callbackHolder.resultReceiver, hiddenActivity, "BEGIN_SIGN_IN")
                    hiddenActivity.putExtra("EXTRA_FLOW_PENDING_INTENT", beginSignInResult.pendingIntent)
                    try {
                        context.startActivity(hiddenActivity)
                    } catch (e: Exception) {
                        if (!CancellationChecks.isCancelled(cancellationSignal)) {
                            // On a failed launch, the failure is reported by posting RunnableTask
                            // case 5 on the holder's own executor, not by rethrowing.
                            callbackHolder.executor().execute(RunnableTask(5, callbackHolder))
                        }
                    }
                }
                return Unit
            }
            2 -> {
                // This branch mirrors case 1. It receives a PendingIntent directly instead of a
                // BeginSignInResult, tags the receiver with "SIGN_IN_INTENT", and reports a failed
                // launch as RunnableTask case 6.
                val cancellationSignal = firstArg as CancellationSignal?
                val intentContext = secondArg as IntentContext
                val context = intentContext.context
                val pendingIntent = value as PendingIntent
                if (!CancellationChecks.isCancelled(cancellationSignal)) {
                    val hiddenActivity = Intent(context, HiddenActivity::class.java)
                    HiddenActivityLauncher.attachResultReceiver(intentContext.resultReceiver, hiddenActivity, "SIGN_IN_INTENT")
                    hiddenActivity.putExtra("EXTRA_FLOW_PENDING_INTENT", pendingIntent)
                    try {
                        context.startActivity(hiddenActivity)
                    } catch (exception: Exception) {
                        if (!CancellationChecks.isCancelled(cancellationSignal)) {
                            intentContext.executor().execute(RunnableTask(6, intentContext))
                        }
                    }
                }
                return Unit
            }
            3 -> {
                // Cases 3 to 7 forward the two captured objects and the possibly null throwable
                // unchanged, and return the delegate's result as is.
                return d(firstArg as JobHandle, secondArg as ResultSource, value as Throwable?)
            }
            4 -> {
                return f(firstArg as FutureCompleter, secondArg as JobHandle, value as Throwable?)
            }
            5 -> {
                return EvCompImpl.a(firstArg as EvCompImpl, secondArg as `EvCompImpl$applyAsync$3`, value as Throwable?)
            }
            6 -> {
                return State3AControl.a(firstArg as List<*>, secondArg as State3AControl, value as Throwable?)
            }
            7 -> {
                return UseCaseManager.b(firstArg as UseCaseManager, secondArg as PendingJob, value as Throwable?)
            }
            8 -> {
                // Here the invoked value is a UseCase rather than a throwable, and the captured
                // Map and camera info come first in the call.
                return StreamSpecsCalculatorImpl.a(firstArg as Map<*, *>, secondArg as CameraInfoInternal, value as UseCase)
            }
            9 -> {
                // The invoked value is ignored. This case only cancels the pending DelayedRunnable
                // on the holder's handler, which is a no-op if it is not queued.
                val viewHolder = firstArg as ViewHolder
                val delayedRunnable = secondArg as DelayedRunnable
                viewHolder.handler.removeCallbacks(delayedRunnable)
                return Unit
            }
            10 -> {
                val recorder = firstArg as SessionRecorder
                val config = recorder.config
                val window = secondArg as Window
                val decorView = value as View
                try {
                    // One FlagHolder is shared by the layout callback, the window callback, the
                    // draw listener, the global layout listener and the stored ListenerSet. All of
                    // them observe the same flags for this decor view.
                    val flagHolder = FlagHolder()
                    val sessionIdProvider = recorder.sessionIdProvider
                    val dateProvider = config.dateProvider
                    val layoutCallback = LayoutCallback(recorder, decorView, flagHolder, 1)
                    val windowCallback = WindowCallback(recorder, flagHolder, decorView, window)
                    val drawListener = DrawListener(decorView, sessionIdProvider, dateProvider, layoutCallback, windowCallback)
                    // The draw listener is only registered while the view is attached
                    if (decorView.isAttachedToWindow) {
                        decorView.viewTreeObserver?.addOnDrawListener(drawListener)
                    }
                    val layoutListener = GlobalLayoutListener(flagHolder)
                    // The global layout listener is added whether or not the view is attached,
                    // unlike the draw listener above.
                    decorView.viewTreeObserver?.addOnGlobalLayoutListener(layoutListener)
                    val listenerSet = ListenerSet(drawListener, layoutListener, flagHolder)
                    // The listeners are stored under the decor view so they can be looked up by
                    // that view later.
                    recorder.decorViewListeners.put(decorView, listenerSet)
                } catch (e: Throwable) {
                    // Any Throwable from the setup is logged through the recorder's configured
                    // logger and swallowed. Listeners added before the failure stay registered.
                    ErrorLogger.logError("Session Replay onDecorViewReady failed: ", e, '.', config.logger)
                }
                return Unit
            }
            11 -> {
                val recorderState = firstArg as RecorderState
                val sdkConfig = secondArg as SdkConfig
                val map = value as Map<*, *>
                val sampleRate = map.get("sampleRate")
                if (sampleRate != null) {
                    // sampleRate uses a hard cast, so a non-null value that is not a Double, such
                    // as an Integer, throws here. The text and image flags below use as? and skip
                    // values of the wrong type.
                    sdkConfig.replayConfig.sampleRate = sampleRate as Double
                }
                val handler = recorderState.handler
                val replayConfig = sdkConfig.replayConfig
                // Which RecorderTask is posted depends only on the sessionReplay flag and
                // captureNativeScreens. Disabled replay gives 3, native capture gives 1, and
                // otherwise 2 is posted. The sampleRate above is applied in all three cases.
                if (sdkConfig.sessionReplay) {
                    // A missing or non-Boolean captureNativeScreens counts as false and selects
                    // task 2.
                    val captureNativeScreens = (map.get("captureNativeScreens") as? Boolean ?: false)
                    val maskAllTexts = map.get("maskAllTexts") as? Boolean
                    if (maskAllTexts != null) {
                        replayConfig.maskAllTexts = maskAllTexts
                    }
                    val maskAllImages = map.get("maskAllImages") as? Boolean
                    if (maskAllImages != null) {
                        replayConfig.maskAllImages = maskAllImages
                    }
                    if (captureNativeScreens) {
                        handler.post(RecorderTask(recorderState, 1))
                    } else {
                        handler.post(RecorderTask(recorderState, 2))
                    }
                } else {
                    handler.post(RecorderTask(recorderState, 3))
                }
                return Unit
            }
            12 -> {
                val client = firstArg as z
                val resourceAttributesLazy = secondArg as Lazy<*>
                val records = value as List<LogRecord>
                val resourceAttributes = resourceAttributesLazy.value as Map<String, Any?>
                val sdkConfig = client.c as SdkConfig
                val sdkName = sdkConfig.sdkName
                val sdkVersion = sdkConfig.sdkVersion
                // The resource attributes are copied first, so the two telemetry.sdk keys
                // overwrite any entries of the same name from the lazy map.
                val resource = LinkedHashMap<String, Any?>()
                resource.putAll(resourceAttributes)
                resource.put("telemetry.sdk.name", sdkName)
                resource.put("telemetry.sdk.version", sdkVersion)
                // The list is presized to the record count. An empty record list still produces a
                // payload with an empty logRecords array, which is posted.
                val logRecords = ArrayList<Any?>(records.size)
                for (record in records) {
                    val severity = record.severity
                    val featureFlags = record.featureFlags
                    val attributes = LinkedHashMap<String, Any?>()
                    val distinctId = record.distinctId
                    if (distinctId != null) {
                        attributes.put("posthogDistinctId", distinctId)
                    }
                    val sessionId = record.sessionId
                    if (sessionId != null) {
                        attributes.put("sessionId", sessionId)
                    }
                    val screenName = record.screenName
                    if (screenName != null) {
                        attributes.put("screen.name", screenName)
                    }
                    val appState = record.appState
                    if (appState != null) {
                        attributes.put("app.state", appState)
                    }
                    if (!featureFlags.isEmpty()) {
                        attributes.put("feature_flags", featureFlags)
                    }
                    // The record's own attributes are added after the fixed keys and win on a
                    // clash. For example, with distinctId "u1", no session, and attributes
                    // {sessionId: "s9"}, the result is {posthogDistinctId: "u1", sessionId: "s9"}.
                    attributes.putAll(record.attributes)
                    val logRecord = LinkedHashMap<String, Any?>()
                    logRecord.put("timeUnixNano", record.timeUnixNano)
                    logRecord.put("observedTimeUnixNano", record.observedTimeUnixNano)
                    logRecord.put("severityNumber", severity.number)
                    logRecord.put("severityText", severity.text)
                    // The body is always wrapped as a stringValue object, whatever the record
                    // holds.
                    logRecord.put("body", mapOf("stringValue" to record.body))
                    // The attributes key is left out entirely when no fixed key is set, no flag is
                    // present and the record has no attributes of its own.
                    if (!attributes.isEmpty()) {
                        logRecord.put("attributes", AttributeMapper.toAttributes(attributes))
                    }
                    val traceId = record.traceId
                    if (traceId != null) {
                        logRecord.put("traceId", traceId)
                    }
                    val spanId = record.spanId
                    if (spanId != null) {
                        logRecord.put("spanId", spanId)
                    }
                    val flags = record.flags
                    if (flags != null) {
                        // flags is narrowed with toInt before serialization. traceId and spanId
                        // are copied as they are, and each of the three is left out when null.
                        logRecord.put("flags", flags.toInt())
                    }
                    logRecords.add(logRecord)
                }
                // Wraps the records in a resourceLogs/scopeLogs payload and posts it to the logs endpoint
                val payload = mapOf(
                    "resourceLogs" to listOf(
                        mapOf(
                            "resource" to mapOf("attributes" to AttributeMapper.toAttributes(resource)),
                            "scopeLogs" to listOf(
                                mapOf(
                                    "scope" to mapOf("name" to sdkName, "version" to sdkVersion),
                                    "logRecords" to logRecords
                                )
                            )
                        )
                    )
                )
                // The API key is appended as a token query parameter. It is concatenated without
                // any URL encoding.
                val url = client.l() + "/i/v1/logs?token=" + sdkConfig.apiKey
                // The payload and URL are also handed to RequestBody case 4 together with the
                // client, and the built request is passed to client.g with false.
                client.g(client.t(url, "POST", RequestBody(4, client, payload, url)), false)
                return Unit
            }
            13 -> {
                val client = firstArg as z
                val list = secondArg as List<*>
                val stream = value as OutputStream
                val jsonWriter = (client.c as SdkConfig).serializer()
                // The stream is wrapped in a UTF-8 writer with an 8192-character buffer. The
                // writer is flushed but not closed, so the caller still owns the OutputStream.
                val writer: Writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8192)
                jsonWriter.json.toJson(list, EventJsonAdapter().type, writer)
                // Without this flush, serialized bytes left in the buffer would never reach the
                // stream, because the writer is not closed.
                writer.flush()
                return Unit
            }
            else -> {
                val client = firstArg as z
                val request = secondArg as PostHogFlagsRequest
                val stream = value as OutputStream
                val jsonWriter = (client.c as SdkConfig).serializer()
                val writer: Writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), 8192)
                // This branch matches case 13 except that it serializes a single flags request
                // using the FlagsJsonAdapter type.
                jsonWriter.json.toJson(request, FlagsJsonAdapter().type, writer)
                writer.flush()
                return Unit
            }
        }
    }

}
