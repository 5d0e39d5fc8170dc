/*
 * Handles the status broadcast of a package-installer session and records its outcome. It ignores
 * broadcasts with another action or no status, then writes the outcome to the update preferences
 * and the manager's store while holding the manager's lock. Pending user action marks the install
 * as waiting and opens the system's confirmation screen. Success records the from and to version
 * codes and whether the install needed no confirmation, then resets the manager. Any other status
 * closes the session and sets a retryable "ready" or final "failed" state with a reason. The
 * success notification and the state broadcast come after the lock is released.
 */
package fit.aeria.app.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import app.bridge.UpdateManager
import app.support.UpdateNotifications
import app.util.UpdatePrefs

/** Receives the outcome of the install session committed by UpdateActionTask (install). */
class AppUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a status carries no outcome.
        if (intent.action != "fit.aeria.app.update.INSTALL_STATUS" || !intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return
        val manager = UpdateManager.factory.from(context)
        val prefs = manager.store.prefs
        // The STATUS_FAILURE default is never used, because the extra's presence was already
        // checked.
        val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
        // Holding manager.lock keeps one outcome's preference and store writes together for any
        // other code that takes the same lock.
        synchronized(manager.lock) {
            when (status) {
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    // The session stays open while the system asks the user to confirm it.
                    prefs.edit().putString("install", "pending_user").putBoolean("userActionSeen", true).commit()
                    @Suppress("DEPRECATION")
                    val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    // A null confirmation intent starts nothing. If no activity can take it, the
                    // failure is only logged and the install stays "pending_user".
                    try {
                        // FLAG_ACTIVITY_NEW_TASK is needed because a receiver's context is not an
                        // activity.
                        confirm?.let { context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
                    } catch (error: RuntimeException) {
                        Log.w("AeriaUpdate", "No install confirmation screen", error)
                    }
                }
                PackageInstaller.STATUS_SUCCESS -> {
                    // fromVersionCode reads as 0 when it was never stored. The installed version
                    // code is read at this point, after the new package is in place.
                    prefs.edit()
                        .putLong("updatedFrom", prefs.getLong("fromVersionCode", 0L))
                        .putLong("updatedTo", manager.getInstalledVersionCode())
                        .putBoolean("updatedSilent", !prefs.getBoolean("userActionSeen", false))
                        .commit()
                    // The reset comes after the commit, so the success facts are already saved
                    // when the state is cleared.
                    manager.resetState()
                }
                else -> {
                    // A declined, interrupted or storage-bound install can be retried from the same
                    // file; a package the system rejects cannot.
                    val (state, reason) = when (status) {
                        // For example, an aborted install gives state "ready" with reason
                        // "aborted", while an unlisted status gives "ready" with "failure".
                        PackageInstaller.STATUS_FAILURE_ABORTED -> "ready" to "aborted"
                        PackageInstaller.STATUS_FAILURE_STORAGE -> "ready" to "storage"
                        PackageInstaller.STATUS_FAILURE_BLOCKED -> "failed" to "blocked"
                        PackageInstaller.STATUS_FAILURE_CONFLICT -> "failed" to "conflict"
                        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "failed" to "incompatible"
                        PackageInstaller.STATUS_FAILURE_INVALID -> "failed" to "invalid"
                        else -> "ready" to "failure"
                    }
                    prefs.edit().putString("install", "none").commit()
                    // A session id of -1 marks that no session is open. The reason is written
                    // before the state.
                    manager.store.setSessionId(-1)
                    manager.store.setReason(reason)
                    manager.store.setState(state)
                }
            }
        }
        // This runs after the lock is released, so posting the notification does not hold up other
        // users of the lock.
        if (status == PackageInstaller.STATUS_SUCCESS) {
            UpdateNotifications.notifyAppUpdated(context, UpdatePrefs(prefs))
        }
        // This runs for every handled status, pending user action included.
        UpdateManager.notifyState(manager)
    }
}
