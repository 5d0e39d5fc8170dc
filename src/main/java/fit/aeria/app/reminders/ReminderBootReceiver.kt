/*
 * Listens for boot-completed, package-replaced, time-zone-changed and time-changed broadcasts and
 * asks ReminderScheduler to re-arm the saved plan; every other action is ignored.
 */
package fit.aeria.app.reminders

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import app.support.ReminderScheduler

/** Re-arms the saved plan after a reboot, a package update or a clock change. */
class ReminderBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED, Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIMEZONE_CHANGED, Intent.ACTION_TIME_CHANGED -> {
                // A failed re-arm is logged, not thrown out of onReceive.
                try {
                    ReminderScheduler.rearm(context)
                } catch (e: Exception) {
                    Log.w("AeriaReminders", "Re-arming reminders failed", e)
                }
            }
        }
    }
}
