package fit.aeria.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import app.bridge.AppUpdateManager
import app.bridge.EventStreamHandler
import app.bridge.handlers.MultiCallbackHandler
import app.reminders.ReminderController
import appearance.AppearanceChannel
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel

/** Hosts the Flutter engine and wires the reminders, appearance and update channels to it. */
class MainActivity : FlutterActivity() {
    lateinit var reminders: ReminderController
    lateinit var updateManager: AppUpdateManager

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        val messenger = flutterEngine.dartExecutor.binaryMessenger
        reminders = ReminderController(this) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), NOTIFICATION_REQUEST)
        }
        updateManager = AppUpdateManager(this)
        reminders.flutterChannel = MethodChannel(messenger, REMINDERS_CHANNEL).also {
            it.setMethodCallHandler(MultiCallbackHandler(5, reminders))
        }
        MethodChannel(messenger, APPEARANCE_CHANNEL).setMethodCallHandler(MultiCallbackHandler(4, AppearanceChannel(this)))
        updateManager.methodChannel = MethodChannel(messenger, UPDATE_CHANNEL).also {
            it.setMethodCallHandler(MultiCallbackHandler(0, updateManager))
        }
        updateManager.eventChannel = EventChannel(messenger, UPDATE_EVENTS_CHANNEL).also {
            it.setStreamHandler(EventStreamHandler(updateManager))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A restored activity gets its old launch intent again: that is a repeat, not a new launch.
        val restored = savedInstanceState != null
        reminders.handleIntent(intent, restored, false)
        updateManager.handleIntent(intent, restored)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        reminders.handleIntent(intent, false, true)
        updateManager.handleIntent(intent, false)
    }

    override fun onResume() {
        super.onResume()
        reminders.onForeground(true)
    }

    override fun onDestroy() {
        updateManager.dispose()
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != NOTIFICATION_REQUEST) return
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        // A rationale that was showing before the dialog and is gone after a denial means "don't ask again".
        if (!granted && reminders.rationaleShown &&
            !shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
        ) {
            reminders.store.preferences.edit().putBoolean("permission_blocked", true).apply()
        }
        val result = reminders.pendingResult ?: return
        reminders.pendingResult = null
        result.success(reminders.getPermissionStatus())
    }

    companion object {
        const val REMINDERS_CHANNEL = "fit.aeria.app/reminders"
        const val APPEARANCE_CHANNEL = "fit.aeria.app/appearance"
        const val UPDATE_CHANNEL = "fit.aeria.app/update"
        const val UPDATE_EVENTS_CHANNEL = "fit.aeria.app/update_events"
        const val NOTIFICATION_REQUEST = 7001
    }
}
