/*
 * Posts app-update notifications on the "app_update" channel and builds the activity intents they
 * open. showUpdateNotification returns false in four cases: the manager is missing, notifications
 * are off, POST_NOTIFICATIONS is denied on Android 13+, or the user silenced the channel.
 * Otherwise it recreates the channel with texts from UpdatePrefs and posts under the
 * "aeria_app_update" tag. notifyAppUpdated clears ids 7300 and 7301 under that tag, then posts id
 * 7302, which opens the launcher entry.
 */
package app.support

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import app.util.UpdatePrefs
import fit.aeria.app.MainActivity
import fit.aeria.app.R

internal object UpdateNotifications {
    fun showUpdateNotification(
        context: Context,
        store: UpdatePrefs,
        notificationId: Int,
        text: String,
        contentIntent: PendingIntent,
    ): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return false
        if (!manager.areNotificationsEnabled()) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            return false
        }

        // Nothing is posted while the user has blocked the channel
        val existing = manager.getNotificationChannel("app_update")
        if (existing != null && existing.importance == NotificationManager.IMPORTANCE_NONE) return false

        // Re-creating an existing channel keeps the user's importance but refreshes its name and
        // description from the store on each call.
        val channel = NotificationChannel(
            "app_update",
            store.getString("channelName", "App updates"),
            NotificationManager.IMPORTANCE_LOW,
        )
        channel.description = store.getString("channelDescription", "")
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        channel.setShowBadge(false)
        manager.createNotificationChannel(channel)

        // Because the notification is private, a secure lock screen shows this title-only copy
        // instead of the text.
        val publicVersion =
            Notification.Builder(context, "app_update")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Nimbus")
                .build()

        val notification =
            Notification.Builder(context, "app_update")
                .setSmallIcon(R.drawable.ic_notification)
                .setContentTitle("Nimbus")
                .setContentText(text)
                .setCategory(Notification.CATEGORY_STATUS)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setPublicVersion(publicVersion)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(contentIntent)
                .build()

        // Returning false on SecurityException lets callers treat a refused post like any other
        // skipped notification.
        try {
            manager.notify("aeria_app_update", notificationId, notification)
            return true
        } catch (_: SecurityException) {
            return false
        }
    }

    fun notifyAppUpdated(context: Context, store: UpdatePrefs) {
        // A cancel must name the same tag and id used at notify time, or the old notification
        // stays.
        context.getSystemService(NotificationManager::class.java)?.cancel("aeria_app_update", 7300)
        context.getSystemService(NotificationManager::class.java)?.cancel("aeria_app_update", 7301)
        showUpdateNotification(
            context,
            store,
            7302,
            store.getString("notifUpdated", "Nimbus is updated · Tap to open"),
            createLaunchPendingIntent(context, 7302, openUpdateAction = false),
        )
    }

    fun createLaunchPendingIntent(context: Context, requestCode: Int, openUpdateAction: Boolean): PendingIntent {
        val launch = Intent(context, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a running MainActivity instead of stacking a new
            // one. NEW_TASK permits starting it from a non-activity context.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
            if (openUpdateAction) {
                action = "fit.aeria.app.action.APP_UPDATE"
            } else {
                action = Intent.ACTION_MAIN
                addCategory(Intent.CATEGORY_LAUNCHER)
            }
        }
        // FLAG_UPDATE_CURRENT replaces a pending intent's contents when one already exists for the
        // same request code, for example 7302 from notifyAppUpdated.
        return PendingIntent.getActivity(
            context,
            requestCode,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
