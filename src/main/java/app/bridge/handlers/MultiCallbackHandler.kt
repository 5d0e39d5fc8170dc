package app.bridge.handlers

import appearance.AppearanceChannel
import com.google.common.util.concurrent.ListenableFuture
import common.DispatchFunctions
import common.ValueHolder
import credentials.CredentialCompletionHandler
import credentials.CredentialResultHandler
import credentials.CredentialSuccessHandler
import defaults.Fallbacks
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
 * One handler serves many callback interfaces. `kind` decides how `target` is cast and which call
 * runs, so a kind paired with the wrong target type throws ClassCastException.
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
    override fun applyValue(p0: Any?): Any? {
        return when (kind) {
            6 -> {
                val holder = target as ValueHolder
                // Throws if p0 is not an Int or null. The value is stored in the holder and then
                // read back as the result.
                val tag = p0 as Int?

                holder.value = tag
                holder.value
            }

            21 -> LifecycleCameraProvider.Companion.b(target as Transform, p0)
            23 -> LifecycleCameraProviderImpl.e(target as ResultTransform, p0)
            else -> ProcessCameraProvider.Companion.a(target as ProviderFunction, p0)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun attachCompleter(p0: CallbackToFutureAdapter.Completer<Any?>): Any? =
        when (kind) {
            17 -> PipeCameraPresenceSource.b(target as PipeCameraPresenceSource, p0)
            else -> AudioSource.a(target as AudioSource, p0)
        }

    @Suppress("UNCHECKED_CAST")
    override fun apply(p0: Any?): ListenableFuture<Any?> =
        when (kind) {
            16 -> CameraControlAdapter.b(target as androidx.camera.camera2.adapter.a_2, p0)
            else -> LifecycleCameraProviderImpl.a(target as Transform, p0)
        }

    override fun onComplete(p0: Task) {
        when (kind) {
            28 -> I_2.b(target as Intent)
            else -> (target as L_2).b.trySetResult(null)
        }
    }

    override fun onImageAvailable(p0: ImageReaderProxy) {
        when (kind) {
            else -> ZslControlImpl.b(target as ZslControlImpl, p0)
        }
    }

    override fun then(p0: Task): Any? {
        val fetcher = target as FidRequester
        if (!p0.isSuccessful()) {
            val exception = p0.getException()

            // A retry happens only when the failure message contains "FID_ALREADY_USED:". Any
            // other failure, or a missing or empty message, returns the original task unchanged.
            if (exception == null || android.text.TextUtils.isEmpty(exception.message) || !exception.message!!.contains(
                    "FID_ALREADY_USED:",
                )
            ) {
                return p0
            } else {
                android.util.Log.w("FirebaseMessaging", "FID_ALREADY_USED Detected. Retrying with FID cache clearing!")

                (fetcher.installations as Installations).persistence.dataFile().delete()

                return fetcher.requestFid()
            }
        } else {
            return p0
        }
    }

    override fun onCompleted() {
        when (kind) {
            19 -> FlashControl.b(target as CompletionSignal)
            else -> ScreenFlashWrapper.a(target as ScreenFlashWrapper)
        }
    }

    @Throws(RemoteException::class)
    override fun onBinderReply(p0: IInterface, p1: ListenerKey) {
        target as DispatchFunctions

        val reply = DispatchFunctions.readReply(p0)

        p1.setResult(reply)
    }

    @Suppress("UNCHECKED_CAST")
    override fun run(p0: View): Boolean =
        when (kind) {
            else -> ViewUtils.b(target as Array<Class<*>>, p0)
        }

    override fun onMethodCall(p0: MethodCall, p1: MethodChannel.Result) {
        when (kind) {
            4 -> {
                val channel = target as AppearanceChannel
                if (p0.method == "setNightMode") {
                    val appearance = p0.argument<String>("mode")
                    val nightMode = when (appearance) {
                        "system" -> UiModeManager.MODE_NIGHT_AUTO
                        "light" -> UiModeManager.MODE_NIGHT_NO
                        "dark" -> UiModeManager.MODE_NIGHT_YES
                        else -> {
                            // Returns at once so the result is never answered twice.
                            p1.error("INVALID_MODE", "Unknown appearance", null)
                            return
                        }
                    }
                    // setApplicationNightMode exists only from API 31. On older devices the call
                    // reports false.
                    val api31 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S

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

                    // Reports false when the API is unavailable, the service is missing, or the
                    // call threw.
                    p1.success(applied)
                } else {
                    p1.notImplemented()
                }
            }

            5 -> {
                val reminders = target as ReminderController

                val context = reminders.activity

                try {
                    when (p0.method) {
                        "cancelAll" -> {
                            val m = context.getSystemService(AlarmManager::class.java)
                            if (m != null) {
                                var i = 0

                                // Slots 4100..4100 + size are used for reminder alarms.
                                while (i <= ReminderKinds.kinds.size) {
                                    // FLAG_NO_CREATE returns null when no matching PendingIntent
                                    // exists, so this loop never creates one. The action and
                                    // receiver must match those used when the alarm was scheduled,
                                    // or nothing matches.
                                    val broadcast = PendingIntent.getBroadcast(
                                        context,
                                        i + 4100,
                                        Intent(context, ReminderReceiver::class.java).setAction("fit.aeria.app.reminders.FIRE"),
                                        PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
                                    )

                                    if (broadcast != null) {
                                        // Cancels the alarm and then the PendingIntent itself, so
                                        // the same lookup returns null afterwards.
                                        m.cancel(broadcast)

                                        broadcast.cancel()
                                    }

                                    i++
                                }
                            }

                            val notifications = context.getSystemService(NotificationManager::class.java)

                            notifications?.cancelAll()

                            val stateBag =
                                context.applicationContext.getSharedPreferences(
                                    "aeria_reminders",
                                    Context.MODE_PRIVATE,
                                )

                            // Only these keys are cleared. Other entries in "aeria_reminders"
                            // stay.
                            stateBag.edit()
                                .remove("plan")
                                .remove("events")
                                .remove("last_posted_at")
                                .apply()

                            p1.success(null)
                        }

                        "consumeLaunchAction" -> {
                            // The action is reported before it is cleared, so a second call
                            // returns null.
                            p1.success(reminders.pendingAction)

                            reminders.pendingAction = null
                        }

                        "drainEvents" -> {
                            val prefs = reminders.store.preferences

                            val items = prefs.getString("events", null)

                            // With no stored events the reply is the JSON empty array "[]". The
                            // key is removed only when it was present.
                            if (items == null) {
                                "[]"
                            } else {
                                prefs.edit().remove("events").apply()

                                items
                            }.let {
                                p1.success(it)
                            }
                        }

                        "openSettings" -> {
                            reminders.openNotificationSettings(p0.argument<String>("channel"))

                            p1.success(null)
                        }

                        "replacePlan" -> {
                            // Arguments that are not a String arrive as null.
                            val json = p0.arguments as? String

                            reminders.configureChannels(json)

                            p1.success(null)
                        }

                        "requestPermission" -> reminders.requestPermission(p1)

                        "showUpdate" -> p1.success(
                            NotificationHelper.postUpdate(
                                context,
                                reminders.store.getPlan(),
                                p0.argument<String>("title").orEmpty(),
                                p0.argument<String>("body").orEmpty(),
                                p0.argument<String>("action") ?: "open",
                                p0.argument<String>("campaign"),
                            ),
                        )

                        "status" -> p1.success(reminders.getDiagnostics())

                        else -> p1.notImplemented()
                    }
                } catch (e: Exception) {
                    // Any failure in these methods is logged with the method name. The caller gets
                    // only a generic error with no details.
                    android.util.Log.w("NimboReminders", p0.method + " failed", e)

                    p1.error("REMINDERS_FAILED", "Reminders are unavailable", null)
                }
            }

            else -> {
                target as AppUpdateManager
                when (p0.method) {
                    "consumeLaunch" -> {
                        // One-shot flag: it is reported once and then reset to false.
                        p1.success(target.updateDeferred)

                        target.updateDeferred = false
                    }

                    "environment" -> target.runUpdateCall(p1, UpdateActionTask(target, 2))

                    "info" -> target.runUpdateCall(p1, UpdateActionTask(target, 1))

                    "status" -> target.runUpdateCall(p1, UpdateActionTask(target, 3))

                    "cancel" -> target.runUpdateCall(p1, UpdateActionTask(target, 4))

                    "cleanup" -> target.runUpdateCall(p1, UpdateActionTask(target, 6))

                    "consumeUpdated" -> target.runUpdateCall(p1, UpdateActionTask(target, 7))

                    "install" -> target.runUpdateCall(p1, UpdateActionTask(target, 5))

                    "openInstallSettings" -> {
                        val update = target.activity

                        val uri = Uri.parse("package:" + update.packageName)

                        try {
                            update.startActivity(
                                Intent(
                                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                    uri,
                                ),
                            )
                        } catch (_: ActivityNotFoundException) {
                            // Falls back to the app details screen when the unknown-sources screen
                            // is missing.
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

                        // Success is reported even when neither settings screen could be opened.
                        p1.success(null)
                    }

                    "startDownload" -> {
                        // Arguments that are not a Map give an empty JSON object.
                        val map = p0.arguments as? Map<*, *>

                        val params = JSONObject(
                            map ?: Fallbacks.EMPTY_MAP,
                        )

                        target.tryExecute(DeferredCall(target, params, p1))
                    }

                    else -> p1.notImplemented()
                }
            }
        }
    }

    override fun onSuccess(p0: Any?) {
        when (kind) {
            // Kinds 10 to 12 each pass the value to a different credential handler.
            10 -> CredentialProviderPlayServicesImpl.`$r8$lambda$wNyRQU4FRR3qZkFIXqBcIQRWXcc`(target as CredentialSuccessHandler, p0)
            11 -> CredentialProviderPlayServicesImpl.`$r8$lambda$wBiSTxUbOhG0ep8ucfM6ivfiSz8`(target as CredentialResultHandler, p0)
            12 -> CredentialProviderPlayServicesImpl.`$r8$lambda$NQbSk4pvJcM237tlhW3qXRMIF0Y`(target as CredentialCompletionHandler, p0)
            // Kinds 13 and 14 both forward the value to the same sink call.
            13 -> (target as ResultSink).invoke(p0)
            14 -> (target as ResultSink).invoke(p0)
            else -> (target as SuccessAction).invoke(p0)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun runTask(): Any? {
        when (kind) {
            0 -> {
                val store = target as EventStore

                // Reads a ClientMetrics static so the class is initialised.
                ClientMetrics.initToken

                // The builder starts empty: no entries, null fields and an empty string. The
                // cursor handler fills it from the query.
                val builder = z()
                builder.d = null
                builder.e = ArrayList()
                builder.f = null
                builder.c = ""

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

                    // Reached only if the cursor handler returned. Otherwise endTransaction rolls
                    // back.
                    database.setTransactionSuccessful()
                } finally {
                    database.endTransaction()
                }

                return metrics
            }

            1 -> {
                val store = target as EventStore

                // Events older than now minus the retention are expired. With the time at
                // 1,000,000 and a retention of 600,000, events before 400,000 qualify.
                val cutoffTime = store.clock.time() - store.eventStore.maxRetentionDurationMs
                val database = store.openDatabase()

                database.beginTransaction()

                try {
                    val selectionArgs = arrayOf(cutoffTime.toString())

                    val cursor = database.rawQuery(
                        "SELECT COUNT(*), transport_name FROM events WHERE timestamp_ms < ? GROUP BY transport_name",
                        selectionArgs,
                    )

                    try {
                        // Each transport's expired count is recorded as dropped for being too old
                        // before the rows are deleted. Both steps use the same cutoff inside one
                        // transaction, so the counts match the deletions.
                        while (cursor.moveToNext()) {
                            val eventCount = cursor.getInt(0)

                            store.recordLogEventDropped(
                                eventCount,
                                DropReason.MESSAGE_TOO_OLD,
                                cursor.getString(1),
                            )
                        }
                    } finally {
                        cursor.close()
                    }

                    val eventsDeletedCount = database.delete("events", "timestamp_ms < ?", selectionArgs)

                    database.setTransactionSuccessful()

                    // Returns the number of deleted rows. The finally block still ends the
                    // transaction.
                    return eventsDeletedCount
                } finally {
                    database.endTransaction()
                }
            }

            2 -> {
                val store = (target as MetricsUploader).store as EventStore

                val database2 = store.openDatabase()

                database2.beginTransaction()

                try {
                    // Clearing the dropped counters and stamping the upload time happen in one
                    // transaction, so neither applies without the other.
                    database2.compileStatement("DELETE FROM log_event_dropped").execute()

                    database2.compileStatement(
                        "UPDATE global_log_event_state SET last_metrics_upload_ms=${store.clock.time()}",
                    ).execute()

                    database2.setTransactionSuccessful()
                } finally {
                    database2.endTransaction()
                }
            }

            else -> {
                val pending = target as PendingWorkScheduler

                // Every stored transport context is handed to the scheduler again.
                for (context in (pending.store as EventStore).loadTransportContexts(DispatchFunctions(2)) as Iterable<TransportContext>) {
                    pending.workScheduler.schedule(context, 1, false)
                }
            }
        }

        // Kinds 0 and 1 return earlier. The others always yield null.
        return null
    }
}
