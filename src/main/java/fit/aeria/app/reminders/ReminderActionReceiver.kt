package fit.aeria.app.reminders

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import java.time.LocalDateTime
import org.json.JSONArray
import app.reminders.ReminderStore
import app.support.ReminderScheduler

/**
 * Handles the snooze action on reminder notifications: dismisses the notification,
 * drops that kind from the saved plan, moves every other entry due within the next
 * seven days to the same time of day at least seven days from now and re-arms the alarms.
 */
class ReminderActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Only the snooze action is handled, and an intent without a kind returns before the
        // notification or plan is touched.
        if (intent.action != "fit.aeria.app.reminders.SNOOZE") return
        val kind = intent.getStringExtra("aeria_kind") ?: return
        val episode = intent.getStringExtra("aeria_episode").orEmpty()
        // Tag and id must equal those passed to notify in ReminderReceiver, or the cancel leaves
        // the notification shown.
        val notificationId = intent.getIntExtra("aeria_notification_id", 0)
        try {
            context.getSystemService(NotificationManager::class.java)
                ?.cancel("aeria_reminder", notificationId)
            val store = ReminderStore(context)
            store.logEvent("snoozed", kind, episode, System.currentTimeMillis())
            // The other kinds keep their times, first occurrence one week later;
            // the snoozed kind and entries without a readable time are dropped.
            val plan = store.getPlan() ?: return
            // Example: snoozed Monday 10:00 gives a target of next Monday 10:00. An entry due
            // Tuesday 08:00 first becomes next Monday 08:00, which is before the target, so it
            // lands on next Tuesday 08:00. Wednesday 12:00 becomes next Monday 12:00. Entries at
            // or after the target are kept unchanged.
            val target = LocalDateTime.now().plusDays(7)
            val entries = JSONArray()
            val array = plan.optJSONArray("entries")
            val all = if (array == null) {
                emptyList()
            } else {
                List(array.length()) { array.optJSONObject(it) }.filterNotNull()
            }
            for (entry in all) {
                if (entry.optString("kind") == kind) continue
                val fireAt = try {
                    LocalDateTime.parse(entry.optString("fireAt"))
                } catch (e: RuntimeException) {
                    null
                } ?: continue
                if (fireAt.isBefore(target)) {
                    var moved = target.toLocalDate().atTime(fireAt.toLocalTime())
                    if (moved.isBefore(target)) moved = moved.plusDays(1)
                    // Seconds are kept but fractional seconds are dropped from the stored time.
                    entry.put("fireAt", moved.withNano(0).toString())
                }
                entries.put(entry)
            }
            plan.put("entries", entries)
            // The generation stays: this is the same plan, scheduled later.
            store.savePlan(plan)
            ReminderScheduler.rearm(context)
        } catch (e: Exception) {
            Log.w("AeriaReminders", "Snoozing $kind failed", e)
        }
    }
}
