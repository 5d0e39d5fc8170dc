/*
 * Holds three untyped arguments and an integer selector, and on run() casts the arguments to the
 * types that selector expects and performs the matching deferred action. Some branches do their
 * own work: scheduling a transport event, writing bytes to a content URI, answering or polling a
 * Flutter update channel, saving a health permission token, loading an emoji font, gating session
 * capture, detaching view observers, converting a bitmap frame, and re-registering a push
 * subscription. Other branches pass the three values to a static method of another class. Because
 * the selector is a val, one instance always runs the same branch, and branches that report back
 * do so by posting tasks to a handler.
 */
package app.tasks2

import app.async.TaskCompleter
import app.bridge.AppUpdateManager
import app.bridge.DispatchTask as BridgeDispatchTask
import app.bridge.MainThreadTask
import app.bridge.UpdateCheckTask as ProgressPoller
import app.bridge.UpdateError
import app.callbacks.Completion
import app.channel.ChannelTask
import app.channel.DocumentWriter
import app.common.PluginArguments
import app.common.ScheduleCallback
import app.core.PushRegistrar
import app.core.PushSubscription
import app.core.RecordingConfig
import app.core.SubscriptionTypeToken
import app.dispatch.PayloadTask
import app.emoji.FontLoaderConfig
import app.fonts.FontLoadCallback
import app.fonts.FontLoader
import app.functions.Action
import app.futures.ResultCompleter
import app.health.PermissionTokenCallbackProxy
import app.health.PermissionTokenStore
import app.listeners.ListenerSet
import app.logging.ErrorLogger
import app.recorder.FrameCallback
import app.recorder.FrameFailureTask
import app.recorder.RecorderState
import app.reminders.ReminderTask
import app.result.ResultBox
import app.replay.SessionRecorder
import app.store.sqlite.SqliteEventStore
import app.support.FontConfigs
import app.support.LoadCallback
import app.transport.TransportEvent
import app.transport.TransportTarget
import app.uploader.EventUploader
import androidx.fragment.app.D0_2
import androidx.fragment.app.e_2
import androidx.fragment.app.m_2
import androidx.fragment.app.r0
import androidx.camera.core.ImageProcessor
import androidx.camera.core.impl.utils.MappingRedirectableLiveData
import androidx.camera.core.processing.DefaultSurfaceProcessor
import androidx.camera.core.processing.InternalImageProcessor
import androidx.camera.core.processing.SurfaceEdge
import androidx.camera.core.processing.SurfaceProcessorNode
import androidx.camera.core.processing.concurrent.DualSurfaceProcessor
import androidx.camera.video.internal.audio.AudioSource
import androidx.camera.video.internal.audio.AudioStream
import androidx.camera.video.internal.audio.BufferedAudioStream
import androidx.lifecycle.C_2
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.sentry.IScope
import io.sentry.ReplayRecording
import io.sentry.SentryOptions
import io.sentry.SpanContext
import io.sentry.android.ndk.NdkScopeObserver
import io.sentry.android.replay.ReplayCache
import io.sentry.android.replay.screenshot.PixelCopyStrategy
import io.sentry.android.replay.util.ExecutorsKt
import io.sentry.android.replay.util.PersistableLinkedList
import io.sentry.android.replay.viewhierarchy.ViewHierarchyNode
import io.sentry.cache.PersistingScopeObserver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.IBinder
import android.os.Parcel
import android.os.RemoteException
import android.util.Log
import android.view.View
import android.view.ViewGroup
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.Serializable
import java.io.Writer
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

/**
 * Runnable that performs one of several deferred actions, selected by [type],
 * on the three captured arguments.
 */
class DispatchTask(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val type: Int
) : java.lang.Runnable {

    /** Told the outcome of branch 0. */
    @JvmField var callback: ScheduleCallback? = null

    /**
     * Selects branch 0; the scheduler, target and event are the three arguments, and [callback] is kept.
     */
    constructor(scheduler: TransportScheduler, target: TransportTarget, callback: ScheduleCallback, event: TransportEvent) : this(
        scheduler,
        target,
        event,
        0
    ) {
        // The secondary constructor delegates to the primary one with selector 0 and then stores
        // the callback. Instances built directly with the primary constructor leave it null, and
        // branch 0 then reports its outcome to no one.
        this.callback = callback
    }

    /**
     * Each branch casts first, second and third before entering any try block. An argument of the
     * wrong type therefore escapes run() as a ClassCastException instead of reaching a callback or
     * result.
     */
    override fun run() {
        when (type) {
            0 -> {
                val scheduler = first as TransportScheduler
                val target = second as TransportTarget
                val backendName = target.backendName
                val event = third as TransportEvent
                // Any exception from lookup, decoration or the guarded write is logged and handed
                // to the callback, not rethrown.
                val logger = TransportScheduler.LOGGER
                try {
                    val backend = scheduler.backendRegistry.get(backendName)
                    // An unregistered backend name is logged and reported to the callback as an
                    // IllegalArgumentException, and nothing is stored.
                    if (backend == null) {
                        val message = "Transport backend '$backendName' is not registered"
                        logger.warning(message)
                        callback?.onSchedule(IllegalArgumentException(message))
                    } else {
                        // SchedulerTask, with selector 0, receives the backend's decorated event
                        // rather than the raw one, and runGuarded executes it against the store.
                        val decorated = (backend as EventUploader).decorate(event)
                        val guard = scheduler.guard
                        val task = SchedulerTask(scheduler, target, decorated, 0)
                        (guard as SqliteEventStore).runGuarded(task)
                        // Success is reported as a null error only after runGuarded returns. If
                        // runGuarded throws, this line is skipped and the catch below reports the
                        // exception.
                        callback?.onSchedule(null)
                    }
                } catch (e: Exception) {
                    logger.warning("Error scheduling event " + e.message)
                    callback?.onSchedule(e)
                }
            }
            1 -> {
                val writer = first as DocumentWriter
                val uri = second as Uri
                val bytes = third as ByteArray
                var success = true
                try {
                    // Mode "wt" opens the URI for writing with truncation, so existing content is
                    // replaced rather than appended to.
                    val stream = writer.context.contentResolver.openOutputStream(uri, "wt")
                    // openOutputStream may return null, for example when the provider supplies no
                    // stream, and that case counts as a failure just like an exception.
                    if (stream == null) {
                        success = false
                    } else {
                        // use closes the stream even when write or flush throws, and the exception
                        // then reaches the catch below, which clears success.
                        stream.use {
                            it.write(bytes)
                            it.flush()
                        }
                    }
                } catch (e: Exception) {
                    success = false
                }
                // The outcome is posted to the writer's handler whether the write succeeded or
                // not, wrapped in ChannelTask with selector 0.
                writer.handler.post(ChannelTask(writer, success, 0))
            }
            2 -> {
                val outcome = first as Serializable
                val manager = second as AppUpdateManager
                val result = third as MethodChannel.Result
                // When exceptionOrNull finds no failure, outcome itself is taken as the success
                // value and sent as a map.
                val error = ResultBox.exceptionOrNull(outcome)
                if (error == null) {
                    result.success(outcome as Map<*, *>)
                } else {
                    val isUpdateError = error is UpdateError
                    // Only errors that are not UpdateError are written to the log. Both kinds
                    // still get a channel error below.
                    if (!isUpdateError) {
                        Log.w("AppUpdate", "startDownload failed", error)
                    }
                    val updateError = error as? UpdateError
                    // An UpdateError supplies its own code; any other throwable yields
                    // "UNAVAILABLE". The message text is the same in both cases.
                    val code = updateError?.code ?: "UNAVAILABLE"
                    result.error(code, "The download could not start", null)
                }
                // Runs after either reply, so the manager is notified whether the download start
                // succeeded or failed.
                manager.onStartHandled()
            }
            3 -> {
                val progress = first as Map<*, *>?
                val manager = second as AppUpdateManager
                val poller = third as ProgressPoller
                // A null progress map skips the emit, but the polling decision below still runs.
                // When there is no event sink, the map is dropped.
                if (progress != null) {
                    val sink = manager.eventSink
                    if (sink != null) {
                        sink.success(progress)
                    }
                }
                // Re-posts the same poller every 500 ms until isDownloading() is false, then
                // clears the polling flag.
                if (manager.isDownloading()) {
                    manager.handler.postDelayed(poller, 500L)
                } else {
                    manager.downloadStarted = false
                }
            }
            4 -> {
                val store = first as PermissionTokenStore
                val token = second as String
                val callback = third as PermissionTokenCallbackProxy
                // commit() writes synchronously and its boolean result is ignored. The token is
                // saved before the remote callback is notified and stays saved if that call fails.
                store.context.getSharedPreferences("PermissionTokenManager.healthdata", Context.MODE_PRIVATE).edit().putString("token", token)
                    .commit()
                try {
                    val parcel = Parcel.obtain()
                    try {
                        // The interface token must match the descriptor the remote binder checks
                        // before it accepts the call.
                        parcel.writeInterfaceToken("androidx.health.platform.client.impl.sdkservice.ISetPermissionTokenCallback")
                        // A one-way call has no reply parcel and does not wait for the remote side.
                        callback.remote.transact(IBinder.FIRST_CALL_TRANSACTION, parcel, null, IBinder.FLAG_ONEWAY)
                    } finally {
                        // Recycling in finally returns the parcel to the pool even when transact
                        // throws.
                        parcel.recycle()
                    }
                } catch (e: RemoteException) {
                    // Only RemoteException is caught here and logged, so other exceptions from the
                    // binder call leave run().
                    Log.e("b", "HealthDataSdkService#setPermissionToken failed: " + e.message)
                }
            }
            5 -> {
                // Forwards the cast arguments unchanged to a static method. Branches 6 to 11 and
                // 16 to 22 follow the same pattern with their own classes.
                MappingRedirectableLiveData.b(first as C_2, second as MappingRedirectableLiveData<*>, third as C_2)
            }
            6 -> {
                DefaultSurfaceProcessor.m(first as DefaultSurfaceProcessor, second as Runnable, third as Runnable)
            }
            7 -> {
                InternalImageProcessor.b(first as InternalImageProcessor, second as ImageProcessor.Request, third as ResultCompleter)
            }
            8 -> {
                SurfaceProcessorNode.a(first as SurfaceProcessorNode, second as SurfaceEdge, third as Map.Entry<*, *>)
            }
            9 -> {
                DualSurfaceProcessor.a(first as DualSurfaceProcessor, second as Runnable, third as Runnable)
            }
            10 -> {
                AudioSource.b(first as AudioSource, second as Executor, third as AudioSource.AudioSourceCallback)
            }
            11 -> {
                BufferedAudioStream.e(first as BufferedAudioStream, second as AudioStream.AudioStreamCallback, third as Executor)
            }
            12 -> {
                val container = first as ViewGroup
                val view = second as View
                val effect = third as e_2
                // The view transition is ended on the container before the effect object is passed
                // to the nested call.
                container.endViewTransition(view)
                effect.c.a.c(effect)
            }
            13 -> {
                val entering = first as D0_2
                val exiting = second as D0_2
                val info = third as m_2
                val inFragment = entering.c
                val outFragment = exiting.c
                val isPop = info.o
                r0.a
                if (isPop) {
                    outFragment.getEnterTransitionCallback()
                } else {
                    inFragment.getEnterTransitionCallback()
                }
            }
            14 -> {
                val service = first as com.google.firebase.messaging.g_2
                val intent = second as Intent
                val completer = third as TaskCompleter
                try {
                    // finally completes the completer with null even when handleIntent throws, so
                    // anything waiting on it is released. The exception still propagates out of
                    // run().
                    service.handleIntent(intent)
                } finally {
                    completer.setResult(null)
                }
            }
            15 -> {
                val config = first as FontLoaderConfig
                val callback = second as LoadCallback
                val executor = third as ThreadPoolExecutor
                try {
                    val metadataLoader = FontConfigs.create(config.context)
                    // A device with no font provider is turned into a RuntimeException, so it
                    // takes the same failure path as any other error.
                    if (metadataLoader == null) {
                        throw RuntimeException("EmojiCompat font provider not available on this device.")
                    }
                    val fontLoader = metadataLoader.loader as FontLoader
                    // The executor is assigned under the loader's own lock, so reads of that field
                    // under the same lock see the new value.
                    synchronized(fontLoader.lock) {
                        fontLoader.executor = executor
                    }
                    metadataLoader.loader.load(FontLoadCallback(callback, executor))
                } catch (e: Throwable) {
                    // On any failure the callback is told and the executor is shut down. On
                    // success the executor is left running for the loader's callback.
                    callback.onFailed(e)
                    executor.shutdown()
                }
            }
            16 -> {
                FlutterFirebaseCorePlugin.f(
                    first as PluginArguments,
                    second as TaskCompleter,
                    third as FlutterFirebaseCorePlugin
                )
            }
            17 -> {
                NdkScopeObserver.h(first as NdkScopeObserver, second as ByteArray, third as String)
            }
            18 -> {
                PixelCopyStrategy.e(first as PixelCopyStrategy, second as View, third as List<*>)
            }
            19 -> {
                PixelCopyStrategy.b(first as PixelCopyStrategy, second as View, third as ViewHierarchyNode)
            }
            20 -> {
                ExecutorsKt.a(first as Runnable, second as SentryOptions, third as String)
            }
            21 -> {
                PersistableLinkedList.b(first as PersistableLinkedList, second as ReplayRecording, third as ReplayCache)
            }
            22 -> {
                PersistingScopeObserver.b(first as PersistingScopeObserver, second as SpanContext, third as IScope)
            }
            23 -> {
                val recorder = first as SessionRecorder
                val config = second as RecordingConfig?
                val screenName = third as String
                // Capture is switched off on every path through this block. pause(false) runs only
                // when the recorder is enabled, the config is present with recordingEnabled set,
                // and matchesScreen accepts the screen name. In that case capturing is cleared
                // first and pause(false) follows.
                if (!recorder.isEnabled()) {
                    if (recorder.capturing) {
                        recorder.setCapturing(false)
                    }
                } else if (config != null && config.recordingEnabled) {
                    if (!config.matchesScreen(screenName)) {
                        if (recorder.capturing) {
                            recorder.setCapturing(false)
                        }
                    } else {
                        if (recorder.capturing) {
                            recorder.setCapturing(false)
                        }
                        recorder.pause(false)
                    }
                } else if (recorder.capturing) {
                    recorder.setCapturing(false)
                }
            }
            24 -> {
                val view = first as View
                val listeners = second as ListenerSet
                val recorder = third as SessionRecorder
                // A view that is not attached to a window is skipped, and its listeners are not
                // removed here.
                if (view.isAttachedToWindow) {
                    try {
                        val viewTreeObserver = view.viewTreeObserver
                        if (viewTreeObserver != null) {
                            // The draw listener is always removed. The global layout listener is
                            // removed only if one was set.
                            viewTreeObserver.removeOnDrawListener(listeners.drawListener)
                        }
                        val layoutListener = listeners.layoutListener
                        if (layoutListener != null) {
                            val layoutObserver = view.viewTreeObserver
                            if (layoutObserver != null) {
                                layoutObserver.removeOnGlobalLayoutListener(layoutListener)
                            }
                        }
                    } catch (e: Throwable) {
                        // A failure while removing listeners is logged through the recorder's
                        // configured logger and not rethrown.
                        ErrorLogger.logError("Removing the viewTreeObserver failed: ", e, '.', recorder.config.logger)
                    }
                }
            }
            25 -> {
                val resultCallback = first as Action
                val mainExecutor = (second as RecorderState).handler
                val result = third as MethodChannel.Result
                RecorderState.instances
                try {
                    resultCallback.invoke()
                    // Success posts ReminderTask with selector 22, and failure posts
                    // BridgeDispatchTask with selector 14 carrying the throwable. Both are wrapped
                    // in MainThreadTask with selector 1 and go through the same handler.
                    mainExecutor.post(MainThreadTask(1, ReminderTask(22, result)))
                } catch (e: Throwable) {
                    mainExecutor.post(
                        MainThreadTask(
                            1,
                            BridgeDispatchTask(14, result, e)
                        )
                    )
                }
            }
            26 -> {
                val mainExecutor = (first as RecorderState).handler
                val bitmap = second as android.graphics.Bitmap
                val result = third as FrameCallback
                RecorderState.instances
                try {
                    // One int per pixel; for example, a 100 by 50 bitmap gives 5000 ints and,
                    // below, 20000 bytes. The stride passed to getPixels equals the width, so the
                    // rows are packed with no gaps.
                    val argbArray = IntArray(bitmap.width * bitmap.height)
                    bitmap.getPixels(argbArray, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                    // The bitmap is recycled as soon as its pixels are copied. The catch therefore
                    // checks isRecycled so that it never recycles twice.
                    bitmap.recycle()

                    // Repack each ARGB pixel as four RGBA bytes
                    val rgbaArray = ByteArray(argbArray.size * 4)
                    for (i in argbArray.indices) {
                        val argb = argbArray[i]
                        // Masking with 0xFF discards the sign bits that shr copies in. For
                        // example, argb 0x80FF0010 yields R=0xFF, G=0x00, B=0x10 and A=0x80, so
                        // alpha moves from the top byte to the last.
                        rgbaArray[i * 4] = ((argb shr 16) and 0xFF).toByte()       // R
                        rgbaArray[i * 4 + 1] = ((argb shr 8) and 0xFF).toByte()   // G
                        rgbaArray[i * 4 + 2] = (argb and 0xFF).toByte()            // B
                        rgbaArray[i * 4 + 3] = ((argb shr 24) and 0xFF).toByte()  // A
                    }
                    // The byte array goes to the frame callback through PayloadTask with selector
                    // 3, posted on the handler.
                    mainExecutor.post(PayloadTask(3, result, rgbaArray))
                } catch (e: Throwable) {
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                    // Any failure, including allocation of the large arrays, is reported through
                    // FrameFailureTask instead of pixel data.
                    mainExecutor.post(FrameFailureTask(result, 1))
                }
            }
            27 -> {
                (first as PushRegistrar).handleRegistration(second as String, third as String)
            }
            else -> {
                // The else branch handles every selector outside 0 to 27.
                val registrar = first as PushRegistrar
                val appIds = second as Set<*>
                val onDone = third as Completion
                try {
                    val subscription = registrar.currentSubscription()
                    // Nothing is done unless a current subscription exists and its app id is in
                    // the given set.
                    if (subscription != null && appIds.contains(subscription.appId())) {
                        if (subscription.token() != null) {
                            // Persist the subscription with its token cleared before re-registering
                            val cleared = PushSubscription.withToken(subscription, null)
                            // The cleared subscription is set in memory before the file write, so
                            // it stays pending even if persisting it fails.
                            registrar.pendingSubscription = cleared
                            // When the subscription file value is null, persistence is skipped,
                            // but re-registration still proceeds.
                            val file = registrar.subscriptionFile.value as java.io.File?
                            if (file != null) {
                                try {
                                    val parentFile = file.parentFile
                                    if (parentFile != null) {
                                        // The result of mkdirs is ignored. If the directory is
                                        // still missing, opening the stream throws, and the catch
                                        // below logs it.
                                        parentFile.mkdirs()
                                    }
                                    // FileOutputStream truncates the file, so the JSON replaces
                                    // any earlier subscription.
                                    FileOutputStream(file).use { stream ->
                                        val jsonWriter = registrar.client.jsonWriter()
                                        val writer = OutputStreamWriter(stream, Charsets.UTF_8)
                                        val bufferedWriter: Writer = BufferedWriter(writer, 8192)
                                        // The TypeToken's type tells Gson how to serialize the
                                        // subscription.
                                        jsonWriter.gson.toJson(cleared, SubscriptionTypeToken().type, bufferedWriter)
                                        // The explicit flush is needed because use closes only the
                                        // FileOutputStream, not the BufferedWriter, and its
                                        // buffered characters would otherwise never reach the
                                        // file.
                                        bufferedWriter.flush()
                                    }
                                } catch (e: Throwable) {
                                    // A persistence failure is logged and the re-registration
                                    // below still runs.
                                    registrar.client.logger.log("Failed to persist push subscription: $e.")
                                }
                            }
                        }
                        // Retry counters and flags are reset whenever the app id matches, whether
                        // or not the subscription had a token to clear.
                        registrar.failureCount = 0
                        registrar.retryAtMillis = 0L
                        registrar.inFlight = false
                        registrar.suspended = false
                        registrar.client.logger.log("Push app_id " + subscription.appId() + " became registerable; re-registering.")
                        registrar.register(true)
                    }
                } finally {
                    // onDone runs in finally, so it fires whether the app id matched, did not
                    // match, or an exception escaped.
                    onDone.invoke()
                }
            }
        }
    }
}
