/*
 * Exercises the reminder pipeline under Robolectric. A plan saved through ReminderStore or sent
 * over the reminders channel arms alarms, and a FIRE broadcast to ReminderReceiver decides whether
 * to post, defer or drop the due entry. Action broadcasts, boot and clock changes, taps and
 * activity resume then update the saved plan, the event log and the posted notifications. All
 * tests share one ReminderStore whose preferences hold the plan, the event log and timestamps such
 * as foreground_at and last_posted_at, and they read alarms and notifications back through
 * Robolectric shadows. Each broadcast is followed by idling the main looper so its receiver has
 * run before anything is checked.
 */
package fit.aeria.app.reminders

import android.Manifest
import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.Process
import android.provider.Settings
import app.reminders.ReminderStore
import app.support.NotificationHelper
import fit.aeria.app.MainActivity
import java.time.LocalDateTime
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.call

@RunWith(RobolectricTestRunner::class)
class RemindersTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Reads the same preferences the app writes, so tests can seed and inspect the plan and
     * timestamps directly.
     */
    private val store = ReminderStore(context)
    private val manager = context.getSystemService(NotificationManager::class.java)!!
    /**
     * These getters re-query the shadows on each use, so every assertion sees the alarms and
     * notifications current at that point.
     */
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java)).scheduledAlarms
    private val notifications get() = shadowOf(manager).allNotifications

    @Before
    fun setUp() {
        // Granted up front so posting is allowed unless a test revokes it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The app is in the background when its alarms fire.
        shadowOf(context.getSystemService(ActivityManager::class.java)).setProcesses(
            listOf(ActivityManager.RunningAppProcessInfo().apply {
                processName = context.packageName
                // Package name and this pid make the entry describe the test's own process.
                pid = Process.myPid()
                importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
            }),
        )
    }

    /**
     * fireAt is cut to whole seconds and written in ISO form, and title, body and episode derive
     * from the kind, so a streak entry gets title "T streak" and episode "e-streak"; extra can add
     * fields such as actions.
     */
    private fun entry(kind: String, fireAt: LocalDateTime, extra: JSONObject.() -> Unit = {}) =
        JSONObject().put("kind", kind).put("fireAt", fireAt.withNano(0).toString()).put("title", "T $kind").put("body", "B $kind")
            .put("episode", "e-$kind").apply(extra)

    /** A plan with no quiet hours (start equals end), generation 1. */
    private fun plan(vararg entries: JSONObject, extra: JSONObject.() -> Unit = {}) =
        JSONObject().put("generation", 1).put("quietStart", 0).put("quietEnd", 0).put("entries", JSONArray(entries.toList())).apply(extra)

    /**
     * Sends the same FIRE broadcast an armed alarm carries, naming the kind and the plan
     * generation it was armed for.
     */
    private fun fire(kind: String, generation: Int = 1) {
        context.sendBroadcast(
            Intent(context, ReminderReceiver::class.java).setAction("fit.aeria.app.reminders.FIRE")
                .putExtra("aeria_kind", kind).putExtra("aeria_generation", generation),
        )
        // Broadcasts are delivered on the main looper; idling runs the receiver before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Kinds of the saved plan's entries in stored order; fails with a null error if no plan is
     * saved.
     */
    private fun kinds() = store.getPlan()!!.getJSONArray("entries").let { a -> List(a.length()) { a.getJSONObject(it).getString("kind") } }

    private fun messenger() = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor.binaryMessenger

    @Test
    fun replacePlanSavesThePlanMakesTheChannelsAndArmsOneAlarmPerEntry() {
        val messenger = messenger()
        val soon = LocalDateTime.now().plusHours(3)
        // The reminders channel takes its name from the plan; the empty updates object leaves that
        // channel with its default name.
        val plan = plan(entry("checkin", soon), entry("streak", soon.plusDays(1)))
            .put("channels", JSONObject().put("reminders", JSONObject().put("name", "Nudges")).put("updates", JSONObject()))
        // The plan travels as a JSON string over the channel.
        assertTrue(messenger.call(MainActivity.REMINDERS_CHANNEL, "replacePlan", plan.toString()).answered)
        assertEquals(listOf("checkin", "streak"), kinds())
                assertEquals("Nudges", manager.getNotificationChannel("reminders").name)
        assertEquals("Product updates", manager.getNotificationChannel("updates").name)
        // One alarm per entry: two entries, two alarms.
        assertEquals(2, alarms.size)
        // Unparseable JSON comes back as a REMINDERS_FAILED error rather than an exception.
        assertEquals("REMINDERS_FAILED", messenger.call(MainActivity.REMINDERS_CHANNEL, "replacePlan", "{not json").errorCode)
    }

    @Test
    fun aDueAlarmPostsTheReminderWithItsButtonsLogsItAndRemovesTheEntry() {
        // Three actions are offered, but the posted notification carries only snooze and compose,
        // so the unknown dance id is left out.
        val actions = JSONArray().put(JSONObject().put("id", "snooze").put("label", "Later"))
            .put(JSONObject().put("id", "compose").put("label", "Write")).put(JSONObject().put("id", "dance").put("label", "No"))
        // The streak entry is five minutes overdue, so firing it posts at once; the checkin a day
        // ahead must survive.
        store.savePlan(plan(entry("streak", LocalDateTime.now().minusMinutes(5)) { put("actions", actions) }, entry("checkin", LocalDateTime.now().plusDays(1))))
        fire("streak")
        val posted = notifications.single()
        assertEquals("T streak", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(listOf("Later", "Write"), posted.actions.map { it.title.toString() })
        assertNotNull(shadowOf(manager).getNotification("aeria_reminder", 7101))
        // The event log is a JSON array string under the events key; delivery appends a delivered
        // entry.
        assertEquals("delivered", JSONArray(store.preferences.getString("events", null)).getJSONObject(0).getString("type"))
        // The fired entry leaves the plan while the future one stays.
        assertEquals(listOf("checkin"), kinds())
    }

    @Test
    fun deliveryRulesDeferOrDropWithoutPosting() {
        val now = LocalDateTime.now()
        // Minutes since midnight, the unit of quietStart and quietEnd.
        val minutes = now.hour * 60 + now.minute
        // Quiet hours around now: deferred to their end, the entry kept.
        store.savePlan(plan(entry("streak", now.minusMinutes(1))).put("quietStart", (minutes + 1430) % 1440).put("quietEnd", (minutes + 60) % 1440))
        fire("streak")
        assertEquals(listOf("streak"), kinds())
        // The kept entry is re-armed with one alarm for the deferred time.
        assertEquals(1, alarms.size)
        // The app was used an hour ago: deferred until two hours after that.
        store.preferences.edit().putLong("foreground_at", System.currentTimeMillis() - 3_600_000L).apply()
        store.savePlan(plan(entry("streak", now.minusMinutes(1))))
        fire("streak")
        assertEquals(listOf("streak"), kinds())
        // Two hours after use is about an hour from now; the 3,000,000 ms (50 minute) bound leaves
        // room for time spent in the test.
        assertTrue(alarms.any { it.triggerAtTime > System.currentTimeMillis() + 3_000_000L })
        // Cleared so the following cases are not deferred by recent use.
        store.preferences.edit().remove("foreground_at").apply()
        // An alarm of another generation is ignored.
        fire("streak", generation = 2)
        assertEquals(listOf("streak"), kinds())
        // A reminder posted within 20 hours drops this one.
        store.preferences.edit().putLong("last_posted_at", System.currentTimeMillis() - 3_600_000L).apply()
        fire("streak")
        assertTrue(kinds().isEmpty())
        // An expired reminder is dropped even in a relaxed plan.
        store.savePlan(plan(entry("checkin", now.minusHours(40))) { put("relaxed", true) })
        fire("checkin")
        assertTrue(kinds().isEmpty())
        // None of the cases above posted anything.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun snoozeDropsTheKindAndMovesTheOthersAWeekOn() {
        // Nanos are cut so the expected dates' toString matches what entry stored.
        val now = LocalDateTime.now().withNano(0)
        val tomorrow = now.plusDays(1)
        val later = now.plusDays(10)
        // The fourth entry's fireAt is not a date; after the snooze it is no longer in the plan.
        store.savePlan(plan(entry("checkin", now), entry("streak", tomorrow), entry("comeback", later), JSONObject().put("kind", "other").put("fireAt", "soon")))
        // A reminder posted under the id the snooze intent names, so its removal can be seen.
        manager.notify("aeria_reminder", 7100, Notification.Builder(context, "reminders").setSmallIcon(1).build())
        context.sendBroadcast(
            Intent(context, ReminderActionReceiver::class.java).setAction("fit.aeria.app.reminders.SNOOZE")
                .putExtra("aeria_kind", "checkin").putExtra("aeria_episode", "e-checkin").putExtra("aeria_notification_id", 7100),
        )
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(notifications.isEmpty())
        val entries = store.getPlan()!!.getJSONArray("entries")
        // The snoozed kind checkin is gone along with the malformed entry.
        assertEquals(listOf("streak", "comeback"), kinds())
        // The entry one day away is pushed seven more days, to eight days from now.
        assertEquals(tomorrow.plusDays(7).toString(), entries.getJSONObject(0).getString("fireAt"))
        // The entry ten days away keeps its time.
        assertEquals(later.toString(), entries.getJSONObject(1).getString("fireAt"))
        assertEquals("snoozed", JSONArray(store.preferences.getString("events", null)).getJSONObject(0).getString("type"))
        // Alarms are re-armed for the two remaining entries.
        assertEquals(2, alarms.size)
    }

    @Test
    fun bootAndClockChangesRearmTheSavedPlan() {
        store.savePlan(plan(entry("checkin", LocalDateTime.now().plusHours(1)), entry("streak", LocalDateTime.now().plusHours(2))))
        // setPackage directs the system broadcast to the app's own receivers.
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, alarms.size)
        context.sendBroadcast(Intent(Intent.ACTION_TIME_CHANGED).setPackage(context.packageName))
        shadowOf(Looper.getMainLooper()).idle()
        // Still two after the second broadcast: re-arming replaces the existing alarms rather than
        // adding to them.
        assertEquals(2, alarms.size)
    }

    @Test
    fun aTapOnAReminderIsConsumedOnce() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        // Builds the tap's PendingIntent from action, kind, channel, campaign and the
        // notification's tag and id; its saved intent is what a tap delivers.
        val tap = NotificationHelper.pendingAction(context, "compose", "streak", "fcm", "spring", "aeria_reminder", 7101, 71010)
        // Delivered as a new intent to the running activity, as when a tap brings it back.
        controller.newIntent(shadowOf(tap).savedIntent)
        // Dart is only told an action is waiting and must fetch it with consumeLaunchAction.
        assertEquals("launchAvailable", messenger.callsToDart.last().second.method)
        val expected = mapOf("action" to "compose", "kind" to "streak", "channel" to "fcm", "campaign" to "spring")
        // The action comes back as a map of the four launch fields.
        assertEquals(expected, messenger.call(MainActivity.REMINDERS_CHANNEL, "consumeLaunchAction").value)
        // A second consume finds nothing, so one tap is handled once.
        assertNull(messenger.call(MainActivity.REMINDERS_CHANNEL, "consumeLaunchAction").value)
    }

    @Test
    fun drainEventsAnswersTheLogOnceThenAnEmptyArray() {
        val messenger = messenger()
        store.logEvent("delivered", "streak", "e1", 5L)
        // The log is answered as a JSON array string.
        assertEquals("streak", JSONArray(messenger.call(MainActivity.REMINDERS_CHANNEL, "drainEvents").value as String).getJSONObject(0).getString("kind"))
        // Draining cleared the log, so the next drain answers an empty array.
        assertEquals("[]", messenger.call(MainActivity.REMINDERS_CHANNEL, "drainEvents").value)
    }

    @Test
    fun cancelAllRemovesAlarmsNotificationsAndThePlanKeys() {
        val messenger = messenger()
        messenger.call(MainActivity.REMINDERS_CHANNEL, "replacePlan", plan(entry("checkin", LocalDateTime.now().plusHours(1))).toString())
        store.logEvent("delivered", "checkin", "e", 1L)
        // Seeds both timestamps so the test can see which one survives.
        store.preferences.edit().putLong("last_posted_at", 1L).putLong("foreground_at", 2L).apply()
        manager.notify("aeria_reminder", 7100, Notification.Builder(context, "reminders").setSmallIcon(1).build())
        messenger.call(MainActivity.REMINDERS_CHANNEL, "cancelAll")
        assertTrue(alarms.isEmpty())
        assertTrue(notifications.isEmpty())
        // Only foreground_at is left: plan, event log and last_posted_at are removed;
        // permission_requests is ignored whether present or not.
        assertEquals(setOf("foreground_at"), store.preferences.all.keys.filter { it != "permission_requests" }.toSet())
    }

    @Test
    fun permissionAndStatusAnswerFromTheSystemState() {
        val messenger = messenger()
        // Permission was granted in setUp, so the request answers at once without a dialog.
        assertEquals("granted", messenger.call(MainActivity.REMINDERS_CHANNEL, "requestPermission").value)
        val status = messenger.call(MainActivity.REMINDERS_CHANNEL, "status").value as Map<*, *>
        assertEquals("granted", status["permission"])
        assertEquals(true, status["remindersChannel"])
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Denied and not marked blocked reads as prompt.
        assertEquals("prompt", (messenger.call(MainActivity.REMINDERS_CHANNEL, "status").value as Map<*, *>)["permission"])
        store.preferences.edit().putBoolean("permission_blocked", true).apply()
        // With permission_blocked set, a request answers blocked instead of prompting.
        assertEquals("blocked", messenger.call(MainActivity.REMINDERS_CHANNEL, "requestPermission").value)
    }

    @Test
    fun openSettingsOpensTheChannelPageOnlyForAnExistingChannel() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val messenger = activity.flutterEngine!!.dartExecutor.binaryMessenger
        messenger.call(MainActivity.REMINDERS_CHANNEL, "openSettings", mapOf("channel" to "reminders"))
        // No reminders channel exists yet, so the app-wide notification page opens instead.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        // After prepare the reminders channel exists, so the same call now opens that channel's
        // own page.
        NotificationHelper.prepare(context, null)
        messenger.call(MainActivity.REMINDERS_CHANNEL, "openSettings", mapOf("channel" to "reminders"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, opened.action)
        assertEquals("reminders", opened.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }

    @Test
    fun showUpdatePostsOnTheUpdatesChannelWhenAllowed() {
        val messenger = messenger()
        val args = mapOf("title" to "New", "body" to "Dark mode", "campaign" to "c1")
        // true means the update notification was posted.
        assertEquals(true, messenger.call(MainActivity.REMINDERS_CHANNEL, "showUpdate", args).value)
        assertEquals("updates", notifications.single().channelId)
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Without permission nothing is posted and the call answers false.
        assertEquals(false, messenger.call(MainActivity.REMINDERS_CHANNEL, "showUpdate", args).value)
    }

    @Test
    fun resumingRecordsTheTimeAndClearsDeliveredReminders() {
        // Paused first so the resume below is a fresh return to the foreground.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().pause()
        manager.notify("aeria_reminder", 7102, Notification.Builder(context, "reminders").setSmallIcon(1).build())
        // Removed so a nonzero value afterwards can only come from the resume.
        store.preferences.edit().remove("foreground_at").apply()
        controller.resume()
        // Resuming clears the reminder notification that was showing.
        assertTrue(notifications.isEmpty())
        assertFalse(store.preferences.getLong("foreground_at", 0) == 0L)
    }
}
