/*
 * Drives MainActivity through Robolectric with a launch intent carrying a compose action. The
 * first test checks which Flutter channels get handlers and that the launch action and foreground
 * time are recorded. It also checks that a notification permission request is answered only after
 * the system result arrives. A second test calls the appearance channel directly with one known
 * and one unknown night mode.
 */
package fit.aeria.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.Reply
import testing.call

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * The aeria_ extras carry the launch action; the test expects "compose" to surface as the
     * pending action.
     */
    private val launch = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .setAction("fit.aeria.app.action.OPEN")
        .putExtra("aeria_action", "compose")
        .putExtra("aeria_kind", "streak")

    @Test
    fun startWiresChannelsHandsOnTheLaunchAndAnswersThePermissionRequest() {
        // setup() runs create, start and resume, so handlers are wired and the foreground time
        // stored before any assertion.
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        val activity = controller.get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        assertEquals(
            setOf(MainActivity.REMINDERS_CHANNEL, MainActivity.APPEARANCE_CHANNEL, MainActivity.UPDATE_CHANNEL),
            messenger.methodHandlers.keys,
        )
        assertEquals(setOf(MainActivity.UPDATE_EVENTS_CHANNEL), messenger.streamHandlers.keys)
        assertEquals("compose", activity.reminders.pendingAction!!["action"])
        assertTrue(activity.reminders.store.preferences.getLong("foreground_at", 0) > 0)

        val reply = Reply()
        messenger.send(MainActivity.REMINDERS_CHANNEL, "requestPermission", null, reply)
        // The call stays pending while the system dialog is up; no reply is sent until the result
        // arrives.
        assertEquals(false, reply.answered)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        // Granted before the result is delivered, so a check of the system state also reads
        // granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("granted", reply.value)

        controller.pause().stop().destroy()
        // Tearing down through destroy must shut the update manager's executor, so no background
        // work outlives the activity.
        assertTrue(activity.updateManager.executor.isShutdown)
    }

    @Test
    fun appearanceSetsNightModeAndRejectsUnknownModes() {
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger
        assertEquals(true, messenger.call(MainActivity.APPEARANCE_CHANNEL, "setNightMode", mapOf("mode" to "dark")).value)
        // An unknown mode is answered with the INVALID_MODE error instead of a value.
        assertEquals("INVALID_MODE", messenger.call(MainActivity.APPEARANCE_CHANNEL, "setNightMode", mapOf("mode" to "sepia")).errorCode)
    }
}
