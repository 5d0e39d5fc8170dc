package app.support

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import app.reminders.ReminderKinds
import app.reminders.ReminderStore
import fit.aeria.app.reminders.ReminderReceiver

object ReminderScheduler {
    /** Arms one alarm per entry of the saved plan; entries without a readable time are skipped. */
    fun schedule(context: Context) {
        val plan = ReminderStore(context).getPlan() ?: return
        val alarms = context.getSystemService(AlarmManager::class.java) ?: return
        val entries = plan.optJSONArray("entries") ?: return
        for (index in 0 until entries.length()) {
            val entry = entries.optJSONObject(index) ?: continue
            val at = ReminderTiming.fireTimeMillis(entry) ?: continue
            schedule(context, alarms, entry.optString("kind"), plan.optInt("generation", 0), at, ReminderTiming.graceMillis(entry))
        }
    }

    /**
     * Arms the alarm of [kind] in its slot, 4100 plus the kind's index (the list's size for an unknown
     * kind), replacing the one armed before; it may fire up to [graceMillis] late.
     */
    fun schedule(context: Context, alarmManager: AlarmManager, kind: String, generation: Int, atMillis: Long, graceMillis: Long) {
        val slot = ReminderKinds.kinds.indexOf(kind).takeIf { it >= 0 } ?: ReminderKinds.kinds.size
        val intent = Intent(context, ReminderReceiver::class.java)
            .setAction("fit.aeria.app.reminders.FIRE")
            .putExtra("aeria_kind", kind)
            .putExtra("aeria_generation", generation)
        val broadcast = PendingIntent.getBroadcast(
            context, 4100 + slot, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        alarmManager.setWindow(AlarmManager.RTC_WAKEUP, atMillis, graceMillis, broadcast)
    }

    /** Arms the saved plan again, after a reboot, a clock change or a snooze. */
    fun rearm(context: Context) = schedule(context)
}
