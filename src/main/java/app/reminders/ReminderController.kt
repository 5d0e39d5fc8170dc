/*
 * Connects an Android activity to a Flutter method channel for notification permission,
 * notification channels, settings screens and notification launch intents. Permission state comes
 * from the system, the activity's rationale flag and flags in the ReminderStore preferences.
 * requestPermission keeps the caller's Result in pendingResult until a later step answers it.
 * configureChannels saves a JSON plan, turns its channel entries into notification channels and
 * then schedules reminders. handleIntent consumes a launch intent once and stores the normalized
 * action in pendingAction, and onForeground records the time and can clear delivered reminder
 * notifications.
 */
package app.reminders

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import app.support.NotificationHelper
import app.support.ReminderScheduler
import io.flutter.plugin.common.MethodChannel
import java.util.TimeZone
import org.json.JSONObject

class ReminderController(
    val activity: Activity,
    private val permissionRequester: () -> Unit,
) {
    /**
     * Created on first use, so the preferences file is opened only when a method needs it.
     */
    val store: ReminderStore by lazy { ReminderStore(activity) }
    var flutterChannel: MethodChannel? = null

    /**
     * Holds the Result of the permission request in flight; while it is non-null, further requests
     * are refused with BUSY.
     */
    var pendingResult: MethodChannel.Result? = null

    /**
     * The last launch action accepted by handleIntent, with the keys action, kind, channel and
     * campaign.
     */
    var pendingAction: Map<String, Any?>? = null

    /**
     * Whether the system wanted a rationale at the moment the prompt was requested.
     */
    var rationaleShown = false

    fun requestPermission(result: MethodChannel.Result) {
        val status = getPermissionStatus()
        // Answers at once when there is nothing to ask: below Android 13 there is no runtime
        // prompt, and a prompt cannot change granted or blocked.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || status == "granted" || status == "blocked") {
            result.success(status)
            return
        }
        if (pendingResult != null) {
            result.error("BUSY", "A permission request is already showing", null)
            return
        }
        pendingResult = result
        rationaleShown = activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        // Counts every prompt attempt in preferences, so a stored 2 becomes 3, and the count is
        // saved even if the requester then fails.
        val attempts = store.preferences.getInt("permission_requests", 0) + 1
        store.preferences.edit().putInt("permission_requests", attempts).apply()
        try {
            permissionRequester()
        } catch (e: RuntimeException) {
            Log.w("SampleReminders", "Permission request failed", e)
            // If launching the prompt throws, the slot is freed and the caller gets the current
            // status instead of waiting.
            pendingResult = null
            result.success(getPermissionStatus())
        }
    }

    /**
     * Returns one of granted, blocked, denied or prompt. On Android 13 and later, a held
     * permission still reports blocked when the user has turned app notifications off. Without the
     * permission, a pending rationale means denied, and otherwise the stored permission_blocked
     * flag chooses between blocked and prompt.
     */
    fun getPermissionStatus(): String {
        val notifications = activity.getSystemService(NotificationManager::class.java)
        // A missing NotificationManager counts as disabled.
        val enabled = notifications?.areNotificationsEnabled() ?: false
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return if (enabled) "granted" else "blocked"
        if (activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return if (enabled) "granted" else "blocked"
        }
        if (activity.shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)) return "denied"
        return if (store.preferences.getBoolean("permission_blocked", false)) "blocked" else "prompt"
    }

    /**
     * A null plan is ignored, and malformed JSON throws from the JSONObject constructor before
     * anything is saved.
     */
    fun configureChannels(json: String?) {
        if (json == null) return
        val plan = JSONObject(json)
        // Saved before any channel is built, so the plan is kept even when NotificationManager is
        // unavailable.
        store.savePlan(plan)
        val context = activity
        val notifications = context.getSystemService(NotificationManager::class.java)
        if (notifications != null) {
            // Only the reminders and updates entries are read, and an absent entry is skipped.
            val channels = plan.optJSONObject("channels")
            channels?.optJSONObject("reminders")?.let {
                notifications.createNotificationChannel(NotificationHelper.buildChannel("reminders", it, "Reminders"))
            }
            channels?.optJSONObject("updates")?.let {
                notifications.createNotificationChannel(NotificationHelper.buildChannel("updates", it, "Product updates"))
            }
        }
        // Runs even when no channel was created.
        ReminderScheduler.schedule(context)
    }

    fun openNotificationSettings(channel: String?) {
        val packageName = activity.packageName
        // Opens the settings page for the named channel only if that channel already exists; a
        // null or unknown channel falls back to the app-wide notification settings.
        val intent =
            channel?.let {
                val notifications = activity.getSystemService(NotificationManager::class.java)
                if (notifications?.getNotificationChannel(it) == null) {
                    null
                } else {
                    Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                        .putExtra(Settings.EXTRA_CHANNEL_ID, it)
                }
            } ?: Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS).putExtra(
                Settings.EXTRA_APP_PACKAGE,
                packageName,
            )
        try {
            activity.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // When no activity handles the chosen screen, the app details page opens instead, and
            // a failure here is not caught.
            activity.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
        }
    }

    fun getDiagnostics(): Map<String, Any> {
        val notifications = activity.getSystemService(NotificationManager::class.java)
        return mapOf(
            "permission" to getPermissionStatus(),
            "remindersChannel" to (notifications != null && notifications.getNotificationChannel("reminders")?.importance != NotificationManager.IMPORTANCE_NONE),
            "updatesChannel" to (notifications != null && notifications.getNotificationChannel("updates")?.importance != NotificationManager.IMPORTANCE_NONE),
            "timeZone" to TimeZone.getDefault().id,
        )
    }

    fun handleIntent(intent: Intent?, repeated: Boolean, notify: Boolean) {
        // Only the app's own open action is handled, and any other intent is left untouched.
        if (intent?.action != "fit.aeria.app.action.OPEN") return
        val fromHistory = intent.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY != 0
        val action = intent.getStringExtra("aeria_action")
        val rawKind = intent.getStringExtra("aeria_kind")
        val rawChannel = intent.getStringExtra("aeria_channel")
        val rawCampaign = intent.getStringExtra("aeria_campaign")
        val notificationTag = intent.getStringExtra("aeria_notification_tag")
        val notificationId = intent.getIntExtra("aeria_notification_id", 0)
        // Rewrites the intent to a plain main launch and strips the extras, so the same intent
        // cannot be handled again later.
        intent.action = Intent.ACTION_MAIN
        listOf("aeria_action", "aeria_kind", "aeria_channel", "aeria_campaign", "aeria_notification_tag", "aeria_notification_id").forEach(intent::removeExtra)
        // Launches from recents, repeated deliveries and unknown actions are dropped, after the
        // intent has already been cleared.
        if (fromHistory || repeated || action == null || action !in ReminderKinds.actions) return
        // Cancels the tapped notification only when both a tag and a nonzero id came with the
        // intent.
        if (notificationTag != null && notificationId != 0) {
            activity.getSystemService(NotificationManager::class.java)?.cancel(notificationTag, notificationId)
        }
        pendingAction = mapOf(
            "action" to action,
            "kind" to ((rawKind.takeIf { it in ReminderKinds.kinds || it == "announcement" } ?: "other")),
            "channel" to if (rawChannel == "fcm") "fcm" else "local",
            "campaign" to rawCampaign,
        )
        // Flutter is told only when notify is set; otherwise the action waits in pendingAction.
        if (notify) flutterChannel?.invokeMethod("launchAvailable", null)
    }

    fun onForeground(cancelDelivered: Boolean) {
        // The foreground time is stored in epoch milliseconds on every call.
        store.preferences.edit().putLong("foreground_at", System.currentTimeMillis()).apply()
        // Reminder notifications use the id 7100 plus the index of their kind.
        if (cancelDelivered) activity.getSystemService(NotificationManager::class.java)?.let { notifications ->
            ReminderKinds.kinds.forEach { kind ->
                notifications.cancel("aeria_reminder", 7100 + (ReminderKinds.kinds.indexOf(kind).takeIf { it >= 0 } ?: ReminderKinds.kinds.size))
            }
        }
    }

}
