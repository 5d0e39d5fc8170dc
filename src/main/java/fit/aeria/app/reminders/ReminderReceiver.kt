/*
 * Turns a reminder alarm into a posted notification. onReceive accepts only the FIRE action with a
 * kind and hands the kind and the alarm's generation to deliverReminder. deliverReminder reads the
 * plan from ReminderStore, checks expiry and then, unless the plan is relaxed or time-scaled,
 * quiet hours, foreground grace and the 20-hour limit. Each of these checks either re-arms one
 * alarm through ReminderScheduler.schedule or drops the kind's entries. The last_posted_at and
 * foreground_at time stamps live in the store's preferences.
 */
package fit.aeria.app.reminders

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import fit.aeria.app.R
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONArray
import app.reminders.ReminderKinds
import app.reminders.ReminderStore
import app.support.NotificationHelper
import app.support.ReminderScheduler
import app.support.ReminderTiming

/** Receives reminder alarms and posts the due reminder notification. */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != "fit.aeria.app.reminders.FIRE") return
        val kind = intent.getStringExtra("aeria_kind") ?: return
        // A missing extra gives -1, so such an alarm stops at the generation check unless the
        // saved plan itself holds -1.
        val generation = intent.getIntExtra("aeria_generation", -1)
        try {
            // An exception from delivery is logged rather than thrown out of onReceive.
            deliverReminder(context, generation, kind)
        } catch (e: Exception) {
            Log.w("AeriaReminders", "Reminder $kind failed", e)
        }
    }

    companion object {
        /**
         * Posts the reminder of [kind] from the saved plan. Unless the plan is relaxed or
         * time-scaled, quiet hours and a recent foreground use defer it while it is not
         * expired, and a reminder posted within the last 20 hours drops it.
         */
        @JvmStatic
        fun deliverReminder(context: Context, generation: Int, kind: String) {
            val store = ReminderStore(context)
            val plan = store.getPlan() ?: return
            // An alarm armed for another generation of the plan is ignored.
            if (plan.optInt("generation", 0) != generation) return
            val entries = plan.optJSONArray("entries") ?: return
            // Elements that are not objects are skipped and only the first entry of the kind is
            // used; with none, nothing happens.
            val entry = List(entries.length()) { entries.optJSONObject(it) }
                .filterNotNull()
                .firstOrNull { it.optString("kind") == kind }
                ?: return
            // Without a fire time the method returns and leaves the entry in the plan.
            val fireAtMillis = ReminderTiming.fireTimeMillis(entry) ?: return
            val now = System.currentTimeMillis()
            // Expiry always applies: a reminder out of its window is dropped.
            val expiresAt = fireAtMillis + entry.optLong("expiresAfterMinutes", 2160) * 60_000L
            if (now > expiresAt) {
                store.removeEntriesOfKind(kind)
                return
            }
            val prefs = store.preferences
            // Only when relaxed is false and timeScale is 1 or less do the deferrals and the rate
            // limit apply; otherwise the reminder posts at once.
            if (!plan.optBoolean("relaxed", false) && plan.optInt("timeScale", 1) <= 1) {
                // Quiet hours, in minutes of the day; the range may wrap past midnight.
                val nowTime = LocalDateTime.now()
                val time = nowTime.toLocalTime()
                val quietStart = plan.optInt("quietStart", 1290)
                val quietEnd = plan.optInt("quietEnd", 540)
                val minutes = time.hour * 60 + time.minute
                // With the defaults 1290 and 540, 21:30 to 09:00, the start exceeds the end, so
                // the wrapping test is used: 23:00 is 1380 and 08:00 is 480, both quiet, while
                // 12:00 is 720 and not quiet. Equal bounds mean no quiet hours.
                val inQuietHours = quietStart != quietEnd && (
                    if (quietStart < quietEnd) minutes >= quietStart && minutes < quietEnd
                    else minutes >= quietStart || minutes < quietEnd
                    )
                if (inQuietHours) {
                    val end = plan.optInt("quietEnd", 540)
                    // Resume at quietEnd today if that is still ahead, otherwise tomorrow: at
                    // 23:00 the 09:00 of today has passed, so the alarm goes to 09:00 the next
                    // day, while at 08:00 it goes to 09:00 today.
                    val resume = nowTime.toLocalDate()
                        .atTime(end / 60, end % 60)
                        .let { if (it.isAfter(nowTime)) it else it.plusDays(1) }
                        .atZone(ZoneId.systemDefault())
                        .toInstant()
                        .toEpochMilli()
                    // A deferral past the expiry would come too late, so the kind is dropped
                    // instead; the new alarm keeps the same generation and so passes the check
                    // above.
                    if (resume < expiresAt) {
                        ReminderScheduler.schedule(
                            context, context.getSystemService(AlarmManager::class.java) ?: return,
                            kind, generation, resume, ReminderTiming.graceMillis(entry)
                        )
                    } else {
                        store.removeEntriesOfKind(kind)
                    }
                    return
                }
                // Foreground grace: no reminder within two hours of the app being in use.
                val foregrounded =
                    ActivityManager.RunningAppProcessInfo().also {
                        ActivityManager.getMyMemoryState(it)
                    }.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                // In the foreground the reminder moves two hours, 7,200,000 ms, from now;
                // otherwise the stored foreground_at counts, and an unset 0 puts reopenAt far in
                // the past, so nothing is deferred.
                val foregroundAt = if (foregrounded) now else prefs.getLong("foreground_at", 0)
                val reopenAt = foregroundAt + 7_200_000L
                if (now < reopenAt) {
                    if (reopenAt < expiresAt) {
                        ReminderScheduler.schedule(
                            context, context.getSystemService(AlarmManager::class.java) ?: return,
                            kind, generation, reopenAt, ReminderTiming.graceMillis(entry)
                        )
                    } else {
                        store.removeEntriesOfKind(kind)
                    }
                    return
                }
                // At most one reminder every 20 hours.
                if (now - prefs.getLong("last_posted_at", 0) < 72_000_000L) {
                    store.removeEntriesOfKind(kind)
                    return
                }
            }
            // Having no notification service, or not being allowed to post on the reminders
            // channel, drops the kind too.
            val manager = context.getSystemService(NotificationManager::class.java) ?: run {
                store.removeEntriesOfKind(kind)
                return
            }
            NotificationHelper.prepare(context, plan)
            if (!NotificationHelper.canPost(context, "reminders")) {
                store.removeEntriesOfKind(kind)
                return
            }
            val title = entry.optString("title")
            val body = entry.optString("body")
            val reminderKind = entry.optString("kind")
            val episodeId = entry.optString("episode")
            // One notification id per kind, so a reminder replaces its predecessor of the same kind.
            val notificationId = 7100 +
                (ReminderKinds.kinds.indexOf(reminderKind).takeIf { it >= 0 } ?: ReminderKinds.kinds.size)
            // Request codes are spaced ten apart per notification: the content intent uses the
            // base, other actions use base plus one plus their index, and snooze uses base plus
            // nine.
            val requestCode = notificationId * 10
            val notificationBuilder = Notification.Builder(context, "reminders")
                .setSmallIcon(R.drawable.ic_aeria_notification)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(Notification.BigTextStyle().bigText(body))
                .setCategory(Notification.CATEGORY_REMINDER)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(
                    NotificationHelper.publicVersion(
                        context, "reminders",
                        plan.optString("publicBody")
                    )
                )
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                // And when it is obsolete, at its expiry, it disappears by itself.
                .setTimeoutAfter(expiresAt - now)
                .setContentIntent(
                    NotificationHelper.pendingAction(
                        context, entry.optString("action", "compose"), reminderKind,
                        "local", null, "aeria_reminder", notificationId, requestCode
                    )
                )
            // Actions with a non-object element, a blank label, or an id that is neither snooze
            // nor in ReminderKinds.actionKinds are left out; a missing array adds none.
            val actions = entry.optJSONArray("actions") ?: JSONArray()
            for (index in 0 until actions.length()) {
                val option = actions.optJSONObject(index) ?: continue
                val actionId = option.optString("id")
                val label = option.optString("label")
                if (label.isBlank()) continue
                // The snooze action carries the kind, episode and notification id to
                // ReminderActionReceiver, so that receiver can cancel this notification by tag and
                // id.
                val pendingIntent = if (actionId == "snooze") {
                    PendingIntent.getBroadcast(
                        context, requestCode + 9,
                        Intent(context, ReminderActionReceiver::class.java)
                            .setAction("fit.aeria.app.reminders.SNOOZE")
                            .putExtra("aeria_kind", reminderKind)
                            .putExtra("aeria_episode", episodeId)
                            .putExtra("aeria_notification_id", notificationId),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                    )
                } else if (actionId in ReminderKinds.actionKinds) {
                    NotificationHelper.pendingAction(
                        context, actionId, reminderKind, "local", null,
                        "aeria_reminder", notificationId, requestCode + 1 + index
                    )
                } else continue
                notificationBuilder.addAction(
                    Notification.Action.Builder(null, label, pendingIntent).build()
                )
            }
            manager.notify("aeria_reminder", notificationId, notificationBuilder.build())
            // This time stamp feeds the 20-hour limit on the next delivery.
            prefs.edit().putLong("last_posted_at", now).apply()
            store.logEvent("delivered", kind, entry.optString("episode"), now)
            // After removal, a repeated alarm for this kind finds no entry at the lookup and
            // returns.
            store.removeEntriesOfKind(kind)
        }
    }
}
