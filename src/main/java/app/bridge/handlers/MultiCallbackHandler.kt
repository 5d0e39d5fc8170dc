/*
 * Routes many unrelated callback interfaces through one class: each callback method switches on
 * `kind` and casts `target` to the type that branch expects, so `kind` and `target` must be chosen
 * together when the instance is built. Most branches only forward to a helper, but some do the
 * work themselves. These include three Flutter method-channel handlers (appearance, reminders and
 * app updates), a continuation that retries a failed installation-ID request, and maintenance
 * tasks that count, delete and schedule stored events in a database. The two constructor fields
 * are the only state, and no method changes them.
 */
package app.bridge.handlers

import appearance.AppearanceChannel
import com.google.common.util.concurrent.ListenableFuture
import common.DispatchFunctions
import common.ValueHolder
import credentials.CredentialCompletionHandler
import credentials.CredentialResultHandler
import credentials.CredentialSuccessHandler
import eventstore.EventStore
import events.ResultSink
import functions.ValueFunction
import futures.ListenerKey
import guard.GuardedTask
import installations.Installations
import ipc.BinderCall
import listeners.SuccessAction
import metrics.ClientMetrics
import metrics.DropReason
import providers.ProviderFunction
import app.reminders.ReminderController
import app.reminders.ReminderKinds
import shared.CursorHandlers
import shared.FidRequester
import signals.CompletionSignal
import app.support.NotificationHelper
import tasks.CompleteListener
import tasks.Continuation
import tasks.SuccessListener
import tasks.Task
import transforms.ResultTransform
import transforms.Transform
import transport.TransportContext
import app.bridge.AppUpdateManager
import app.bridge.DeferredCall
import app.bridge.UpdateActionTask

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.UiModeManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IInterface
import android.os.RemoteException
import android.provider.Settings
import android.view.View

import androidx.camera.camera2.adapter.CameraControlAdapter
import androidx.camera.camera2.adapter.PipeCameraPresenceSource
import androidx.camera.camera2.adapter.ZslControlImpl
import androidx.camera.camera2.impl.FlashControl
import androidx.camera.core.ImageCapture
import androidx.camera.core.impl.ImageReaderProxy
import androidx.camera.core.impl.utils.futures.AsyncFunction
import androidx.camera.core.internal.ScreenFlashWrapper
import androidx.camera.lifecycle.LifecycleCameraProvider
import androidx.camera.lifecycle.LifecycleCameraProviderImpl
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.internal.audio.AudioSource
import androidx.concurrent.futures.CallbackToFutureAdapter
import androidx.credentials.playservices.CredentialProviderPlayServicesImpl

import com.google.firebase.messaging.I_2
import com.google.firebase.messaging.L_2
import com.google.firebase.messaging.z

import fit.aeria.app.reminders.ReminderReceiver

import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.util.ViewUtils

import org.json.JSONObject

/**
 * An instance only works through the callbacks whose branches match its `kind`; a branch whose
 * cast type `target` does not have throws ClassCastException.
 */
class MultiCallbackHandler(
    @JvmField val kind: Int,
    /** The receiver the dispatch forwards to. */
    @JvmField val target: Any,
) : GuardedTask,
    MethodChannel.MethodCallHandler,
    BinderCall,
    ViewUtils.ViewVisitor,
    SuccessListener,
    AsyncFunction<Any?, Any?>,
    CallbackToFutureAdapter.Resolver<Any?>,
    ImageReaderProxy.OnImageAvailableListener,
    ImageCapture.ScreenFlashListener,
    ValueFunction,
    Continuation,
    CompleteListener {

    @Suppress("UNCHECKED_CAST")
    override fun applyValue(value: Any?): Any? {
        // Kind 6 stores the value in a ValueHolder and returns what the holder then reads back,
        // kinds 21 and 23 forward to camera-provider helpers, and any other kind treats target as
        // a ProviderFunction.
        return when (kind) {
            6 -> {
                val holder = target as ValueHolder
                // Throws if value is not an Int or null. The value is stored in the holder and then
                // read back as the result.
                val tag = value as Int?

                holder.value = tag
                holder.value
            }

            21 -> LifecycleCameraProvider.Companion.b(target as Transform, value)
            23 -> LifecycleCameraProviderImpl.e(target as ResultTransform, value)
            else -> ProcessCameraProvider.Companion.a(target as ProviderFunction, value)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun attachCompleter(completer: CallbackToFutureAdapter.Completer<Any?>): Any? =
        when (kind) {
            // Kind 17 forwards to the presence source; any other kind treats target as an
            // AudioSource.
            17 -> PipeCameraPresenceSource.b(target as PipeCameraPresenceSource, completer)
            else -> AudioSource.a(target as AudioSource, completer)
        }

    @Suppress("UNCHECKED_CAST")
    override fun apply(input: Any?): ListenableFuture<Any?> =
        when (kind) {
            // Kind 16 forwards to the camera control adapter; any other kind treats target as a
            // Transform.
            16 -> CameraControlAdapter.b(target as androidx.camera.camera2.adapter.a_2, input)
            else -> LifecycleCameraProviderImpl.a(target as Transform, input)
        }

    override fun onComplete(task: Task) {
        // Kind 28 passes target as an Intent; any other kind completes the `b` member of an L_2
        // target with a null result.
        when (kind) {
            28 -> I_2.b(target as Intent)
            else -> (target as L_2).b.trySetResult(null)
        }
    }

    override fun onImageAvailable(imageReader: ImageReaderProxy) {
        // This callback ignores `kind`, so any instance used as an image listener must hold a
        // ZslControlImpl.
        ZslControlImpl.b(target as ZslControlImpl, imageReader)
    }

    override fun then(task: Task): Any? {
        // This continuation ignores `kind` and retries only one failure: a failed task whose
        // exception message contains "FID_ALREADY_USED:". Successful tasks and all other failures
        // are returned unchanged.
        val fetcher = target as FidRequester
        if (!task.isSuccessful()) {
            val exception = task.getException()

            // The null and empty checks run before `!!` and short-circuit, so `!!` is reached only
            // with a non-empty message. For example, a failure with message "FID_ALREADY_USED: x"
            // takes the retry path, and a failure with no message returns the task.
            if (exception == null || android.text.TextUtils.isEmpty(exception.message) || !exception.message!!.contains(
                    "FID_ALREADY_USED:",
                )
            ) {
                return task
            } else {
                android.util.Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!")

                (fetcher.installations as Installations).persistence.dataFile().delete()

                // The returned task replaces the original, so callers chained after this
                // continuation see the result of the retry.
                return fetcher.requestFid()
            }
        } else {
            return task
        }
    }

    override fun onCompleted() {
        when (kind) {
            // Kind 19 signals the flash control; any other kind treats target as a
            // ScreenFlashWrapper.
            19 -> FlashControl.b(target as CompletionSignal)
            else -> ScreenFlashWrapper.a(target as ScreenFlashWrapper)
        }
    }

    @Throws(RemoteException::class)
    override fun onBinderReply(remote: IInterface, key: ListenerKey) {
        target as DispatchFunctions

        // Reading the reply may throw RemoteException, which the method declares and passes to its
        // caller instead of completing `key`.
        val reply = DispatchFunctions.readReply(remote)

        key.setResult(reply)
    }

    @Suppress("UNCHECKED_CAST")
    override fun run(view: View): Boolean = ViewUtils.b(target as Array<Class<*>>, view)

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (kind) {
            // Kind 4 answers the appearance channel, and setNightMode is its only method.
            4 -> {
                val channel = target as AppearanceChannel
                if (call.method == "setNightMode") {
                    val appearance = call.argument<String>("mode")
                    // A missing `mode` argument is null and falls into the else branch like any
                    // unknown string. That branch reports the error and returns, so `result` is
                    // answered only once.
                    val nightMode = when (appearance) {
                        "system" -> UiModeManager.MODE_NIGHT_AUTO
                        "light" -> UiModeManager.MODE_NIGHT_NO
                        "dark" -> UiModeManager.MODE_NIGHT_YES
                        else -> {
                            result.error("INVALID_MODE", "Unknown appearance", null)
                            return
                        }
                    }
                    // UiModeManager.setApplicationNightMode is only available from API 31, so
                    // older devices skip the call.
                    val api31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

                    // This stays false when the API level is too low, the service is unavailable
                    // or the call throws. In all three cases the caller gets success(false) and no
                    // error; "dark" on API 30, for example, yields false.
                    var applied = false

                    if (api31) {
                        (channel.context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager)?.let { manager ->
                            try {
                                manager.setApplicationNightMode(nightMode)

                                applied = true
                            } catch (_: Exception) {
                            }
                        }
                    }

                    result.success(applied)
                } else {
                    result.notImplemented()
                }
            }

            // Kind 5 answers the reminders channel. An exception thrown by any method is caught,
            // logged and reported as a single REMINDERS_FAILED error.
            5 -> {
                val reminders = target as ReminderController

                val context = reminders.activity

                try {
                    when (call.method) {
                        "cancelAll" -> {
                            val alarms = context.getSystemService(AlarmManager::class.java)
                            // Without an AlarmManager the alarm loop is skipped, but notifications
                            // and stored state are still cleared.
                            if (alarms != null) {
                                var i = 0

                                // Slots 4100..4100 + size are used for reminder alarms.
                                while (i <= ReminderKinds.kinds.size) {
                                    // FLAG_NO_CREATE returns null when no matching PendingIntent
                                    // exists, so this lookup never creates new intents. A match
                                    // needs the same request code, component and action.
                                    val broadcast = PendingIntent.getBroadcast(
                                        context,
                                        i + 4100,
                                        Intent(context, ReminderReceiver::class.java).setAction("fit.aeria.app.reminders.FIRE"),
                                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
                                    )

                                    if (broadcast != null) {
                                        alarms.cancel(broadcast)

                                        // The PendingIntent itself is also cancelled, so a later
                                        // FLAG_NO_CREATE lookup for the same request code returns
                                        // null.
                                        broadcast.cancel()
                                    }

                                    i++
                                }
                            }

                            val notifications = context.getSystemService(NotificationManager::class.java)

                            // NotificationManager.cancelAll removes every notification this app
                            // has shown, not only reminder ones.
                            notifications?.cancelAll()

                            val stateBag =
                                context.applicationContext.getSharedPreferences(
                                    "aeria_reminders",
                                    Context.MODE_PRIVATE,
                                )

                            // Only these three keys are removed and other entries in the file are
                            // kept. apply() writes asynchronously, so success is sent before the
                            // write is on disk.
                            stateBag.edit()
                                .remove("plan")
                                .remove("events")
                                .remove("last_posted_at")
                                .apply()

                            result.success(null)
                        }

                        "consumeLaunchAction" -> {
                            // The action is sent before it is cleared, so each pending action is
                            // delivered once and a second call returns null.
                            result.success(reminders.pendingAction)

                            reminders.pendingAction = null
                        }

                        "drainEvents" -> {
                            val prefs = reminders.store.preferences

                            val items = prefs.getString("events", null)

                            // With nothing stored, the caller receives the string "[]". Otherwise
                            // the stored string is removed and returned, so each batch of events
                            // is drained only once.
                            if (items == null) {
                                "[]"
                            } else {
                                prefs.edit().remove("events").apply()

                                items
                            }.let {
                                result.success(it)
                            }
                        }

                        "openSettings" -> {
                            // The channel argument may be null, and it is passed on as is.
                            reminders.openNotificationSettings(call.argument<String>("channel"))

                            result.success(null)
                        }

                        "replacePlan" -> {
                            // Arguments that are not a String reach configureChannels as null.
                            val json = call.arguments as? String

                            reminders.configureChannels(json)

                            result.success(null)
                        }

                        "requestPermission" -> reminders.requestPermission(result)

                        "showUpdate" -> result.success(
                            NotificationHelper.postUpdate(
                                context,
                                reminders.store.getPlan(),
                                call.argument<String>("title").orEmpty(),
                                call.argument<String>("body").orEmpty(),
                                call.argument<String>("action") ?: "open",
                                call.argument<String>("campaign"),
                            ),
                        )

                        "status" -> result.success(reminders.getDiagnostics())

                        else -> result.notImplemented()
                    }
                } catch (e: Exception) {
                    // Only the method name and exception go to the log. The error sent back
                    // carries a fixed message and no details.
                    android.util.Log.w("NimboReminders", call.method + " failed", e)

                    result.error("REMINDERS_FAILED", "Reminders are unavailable", null)
                }
            }

            else -> {
                // After this cast, `target` is smart-cast to AppUpdateManager for the rest of the
                // branch. Any kind other than 4 or 5 is handled as the update channel.
                target as AppUpdateManager
                when (call.method) {
                    "consumeLaunch" -> {
                        // This uses the same send-then-clear pattern as consumeLaunchAction, so
                        // the deferred flag is reported true at most once until it is set again.
                        result.success(target.updateDeferred)

                        target.updateDeferred = false
                    }

                    "environment" -> target.runUpdateCall(result, UpdateActionTask(target, 2))

                    "info" -> target.runUpdateCall(result, UpdateActionTask(target, 1))

                    "status" -> target.runUpdateCall(result, UpdateActionTask(target, 3))

                    "cancel" -> target.runUpdateCall(result, UpdateActionTask(target, 4))

                    "cleanup" -> target.runUpdateCall(result, UpdateActionTask(target, 6))

                    "consumeUpdated" -> target.runUpdateCall(result, UpdateActionTask(target, 7))

                    "install" -> target.runUpdateCall(result, UpdateActionTask(target, 5))

                    "openInstallSettings" -> {
                        val update = target.activity

                        // The package: URI points both settings screens at this app's own entry.
                        val uri = Uri.parse("package:" + update.packageName)

                        try {
                            // Not every device has an activity for the unknown-sources screen, so
                            // a missing one falls back to the app details screen.
                            update.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    uri,
                                ),
                            )
                        } catch (_: ActivityNotFoundException) {
                            try {
                                update.startActivity(
                                    Intent(
                                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                        uri,
                                    ),
                                )
                            } catch (e: ActivityNotFoundException) {
                                android.util.Log.w("NimboUpdate", "No settings screen", e)
                            }
                        }

                        // Success is reported even when neither screen could be opened; that case
                        // is only logged.
                        result.success(null)
                    }

                    "startDownload" -> {
                        // Arguments that are not a map give an empty JSONObject instead of
                        // failing.
                        val map = call.arguments as? Map<*, *>

                        val params = JSONObject(
                            map ?: emptyMap<String, Any?>(),
                        )

                        // `result` is passed into the DeferredCall and is not answered in this
                        // method.
                        target.tryExecute(DeferredCall(target, params, result))
                    }

                    else -> result.notImplemented()
                }
            }
        }
    }

    override fun onSuccess(value: Any?) {
        // Kinds 10 to 12 go to the credential provider's handlers, kinds 13 and 14 both invoke a
        // ResultSink, and any other kind invokes a SuccessAction.
        when (kind) {
            10 -> CredentialProviderPlayServicesImpl.`$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc`(target as CredentialSuccessHandler, value)
            11 -> CredentialProviderPlayServicesImpl.`$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8`(target as CredentialResultHandler, value)
            12 -> CredentialProviderPlayServicesImpl.`$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y`(target as CredentialCompletionHandler, value)
            13 -> (target as ResultSink).invoke(value)
            14 -> (target as ResultSink).invoke(value)
            else -> (target as SuccessAction).invoke(value)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun runTask(): Any? {
        // Kind 0 returns ClientMetrics and kind 1 returns the count of deleted events; every other
        // kind returns null.
        when (kind) {
            0 -> {
                val store = target as EventStore

                // Reads a ClientMetrics static so the class is initialised.
                ClientMetrics.initToken

                // The builder's fields are reset to default values before the cursor handler fills
                // it from the query rows.
                val builder = z()
                builder.d = null
                builder.e = ArrayList()
                builder.f = null
                builder.c = ""

                // This map is shared with the cursor handler, which uses it to collect drop counts
                // per log source while reading rows.
                val sourceCounts = HashMap<Any?, Any?>()
                val database = store.openDatabase()

                database.beginTransaction()

                val metrics: ClientMetrics

                try {
                    metrics = EventStore.withCursor(
                        database.rawQuery(
                            "SELECT log_source, reason, events_dropped_count FROM log_event_dropped",
                            arrayOf<String>(),
                        ),
                        CursorHandlers(store, sourceCounts, builder, 3),
                    ) as ClientMetrics

                    database.setTransactionSuccessful()
                } finally {
                    // endTransaction runs even if the query or handler throws. When
                    // setTransactionSuccessful was not reached, the transaction is rolled back.
                    database.endTransaction()
                }

                return metrics
            }

            1 -> {
                val store = target as EventStore

                // Rows older than the retention window are expired. For example, a time of
                // 1,000,000 ms with a retention of 600,000 ms gives a cutoff of 400,000, so every
                // event with timestamp_ms below 400,000 is counted and then deleted.
                val cutoffTime = store.clock.time() - store.eventStore.maxRetentionDurationMs
                val database = store.openDatabase()

                database.beginTransaction()

                try {
                    val selectionArgs = arrayOf(cutoffTime.toString())

                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        selectionArgs,
                    )

                    // Counting per transport happens before the delete because the rows are gone
                    // afterwards. Each group is recorded as dropped with reason MESSAGE_TOO_OLD.
                    try {
                        while (cursor.moveToNext()) {
                            val eventCount = cursor.getInt(0)

                            store.recordLogEventDropped(
                                eventCount,
                                DropReason.MESSAGE_TOO_OLD,
                                cursor.getString(1),
                            )
                        }
                    } finally {
                        // The cursor is closed even if recording a drop throws.
                        cursor.close()
                    }

                    // The delete reuses the same cutoff argument, so it removes exactly the rows
                    // that were counted.
                    val eventsDeletedCount = database.delete("events", "timestamp_ms < ?", selectionArgs)

                    database.setTransactionSuccessful()

                    // The return happens inside the try block, and the finally block still ends
                    // the transaction after setTransactionSuccessful.
                    return eventsDeletedCount
                } finally {
                    database.endTransaction()
                }
            }

            // Kind 2 clears all drop counts and stamps the upload time. Both statements run in one
            // transaction, so they commit together or not at all.
            2 -> {
                val store = (target as MetricsUploader).store as EventStore

                val database = store.openDatabase()

                database.beginTransaction()

                try {
                    database.compileStatement("DELETE FROM log_event_dropped").execute()

                    // The timestamp is a number from the store's clock and is formatted straight
                    // into the statement text.
                    database.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=${store.clock.time()}",
                    ).execute()

                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }
            }

            else -> {
                val pending = target as PendingWorkScheduler

                // Work is scheduled once for each transport context that the store returns for the
                // given DispatchFunctions selector.
                for (context in (pending.store as EventStore).loadTransportContexts(DispatchFunctions(2)) as Iterable<TransportContext>) {
                    pending.workScheduler.schedule(context, 1, false)
                }
            }
        }

        // Every kind other than 0 and 1 reaches this line and returns null.
        return null
    }
}
