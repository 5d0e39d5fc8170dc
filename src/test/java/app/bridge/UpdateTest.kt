/*
 * Robolectric tests of the in-app update flow as Dart sees it. Each call goes through
 * MainActivity's Flutter engine messenger on UPDATE_CHANNEL, and the state events it emits are
 * collected from UPDATE_EVENTS_CHANNEL into events. A local HttpServer serves a 3000-byte APK
 * whose SHA-256 the test computes, so downloads run end to end into filesDir/app_update. Install
 * outcomes are injected by broadcasting INSTALL_STATUS intents to AppUpdateInstallReceiver.
 * Installer, version, connectivity and notification state come from Robolectric shadows. start
 * builds the server and the activity before every test, and stop tears both down afterwards.
 */
package app.bridge

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInstaller
import android.content.pm.ResolveInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import fit.aeria.app.MainActivity
import fit.aeria.app.update.AppUpdateInstallReceiver
import io.flutter.plugin.common.BinaryMessenger
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import testing.Reply
import testing.call
import testing.idleUntil

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The bytes 0 to 255 repeat; the content matters only through its size and its hash.
     */
    private val apk = ByteArray(3000) { it.toByte() }
    /**
     * Lowercase hex SHA-256, 64 characters, which is the form the sha256 argument of startDownload
     * takes.
     */
    private val apkSha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    private val events = Reply()
    private val installer get() = app.packageManager.packageInstaller
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    /**
     * The directory the manager downloads into; tests check that it holds only update.apk or
     * nothing.
     */
    private val dir get() = File(app.filesDir, "app_update")
    private lateinit var server: HttpServer
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var messenger: BinaryMessenger

    @Before
    fun start() {
        // Granted so the manager can post the notifications that several tests look up by tag and
        // id.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Port 0 lets the OS pick a free port; tests read it back from server.address to build the
        // URL.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // Serves the whole APK with its exact length, so the downloaded byte count can be
            // compared with size.
            createContext("/app.apk") { ex -> ex.sendResponseHeaders(200, apk.size.toLong()); ex.responseBody.use { it.write(apk) } }
            start()
        }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        messenger = controller.get().flutterEngine!!.dartExecutor.binaryMessenger
        // Subscribes before any call, so the first downloading event is captured.
        messenger.listen(MainActivity.UPDATE_EVENTS_CHANNEL, null, events)
    }

    @After
    fun stop() {
        server.stop(0)
        // Pausing, stopping and destroying the activity releases it before the next test builds a
        // new one.
        controller.pause().stop().destroy()
    }

    private fun update(method: String, args: Any? = null) = messenger.call(MainActivity.UPDATE_CHANNEL, method, args)
    private fun status() = update("status").value as Map<*, *>
    private fun installState() = (update("install").value as Map<*, *>)["state"]
    private fun stateOf(event: Any?) = (event as Map<*, *>)["state"]

    /** Dart starts a download of the served file and waits until it settles; returns the status then. */
    private fun download(sha: String = apkSha, size: Long = apk.size.toLong()): Map<*, *> {
        // Cleared so idleUntil waits for this download's own final event and not one left by an
        // earlier download in the same test.
        events.events.clear()
        val url = "http://127.0.0.1:${server.address.port}/app.apk"
        // startDownload answers downloading at once, and the transfer carries on after the reply.
        assertEquals("downloading", stateOf(update("startDownload", mapOf("url" to url, "size" to size, "sha256" to sha)).value))
        // Either ready or failed ends the wait, so checksum failures return here too.
        idleUntil { events.events.any { stateOf(it) == "ready" || stateOf(it) == "failed" } }
        return status()
    }

    private fun setVersion(code: Long) {
        // Changes the version code and name the package manager reports for the app; the install
        // test uses 41 and then 42 to check from and to.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).apply { longVersionCode = code; versionName = "v$code" }
    }

    /** The installer reports an outcome to the receiver. */
    private fun outcome(status: Int, extras: Intent.() -> Unit = {}) {
        // Explicit intent to the receiver, with the INSTALL_STATUS action and the given
        // PackageInstaller status plus any extras.
        app.sendBroadcast(
            Intent(app, AppUpdateInstallReceiver::class.java).setAction("fit.aeria.app.update.INSTALL_STATUS")
                .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extras),
        )
        // Delivers the broadcast before the caller reads status.
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun infoDescribesTheInstalledApp() {
        setVersion(41)
        // The Play Store package is set as installer and reported as play.
        shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val info = update("info").value as Map<*, *>
        assertEquals(
            listOf(app.packageName, 41L, "v41", Build.VERSION.SDK_INT, "play", false, true, Build.SUPPORTED_ABIS.toList()),
            listOf("packageName", "versionCode", "versionName", "sdkInt", "installer", "updateOwnerIsOther", "canRequestInstalls", "abis").map { info[it] },
        )
    }

    @Test
    fun infoBucketsTheInstallerAndUpdateOwner() {
        // The expected bucket for each installer: null is none, the app itself is self, Play is
        // play, another store is store, the system installer is system_installer, and anything
        // else is other.
        val buckets = mapOf(
            null to "none", app.packageName to "self", "com.android.vending" to "play", "com.amazon.venezia" to "store",
            "com.android.packageinstaller" to "system_installer", "com.example.sideloader" to "other",
        )
        for ((name, bucket) in buckets) {
            shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, null, null, null, name, name, 0)
            val info = update("info").value as Map<*, *>
            assertEquals(name, bucket, info["installer"])
            // The update owner counts as other only when it is set and is not the app itself.
            assertEquals(name, name != null && name != app.packageName, info["updateOwnerIsOther"])
        }
    }

    @Test
    fun environmentDescribesTheActiveNetwork() {
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        // A connected Wi-Fi network; with NOT_ROAMING added below it reads as not metered and not
        // roaming.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true))
        val caps = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING) }
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        // Background data is restricted, which environment reports as dataSaver true.
        shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED)
        val env = update("environment").value as Map<*, *>
        // allocatableBytes depends on the host disk, so only its sign is checked.
        assertEquals(mapOf("metered" to false, "dataSaver" to true, "roaming" to false, "offline" to false), env.filterKeys { it != "allocatableBytes" })
        assertTrue(env["allocatableBytes"] as Long > 0)
    }

    @Test
    fun environmentTellsMeteredRoamingAndOffline() {
        // Robolectric's default network is mobile, without NOT_ROAMING.
        val mobile = update("environment").value as Map<*, *>
        assertEquals(listOf(true, true, false), listOf("metered", "roaming", "offline").map { mobile[it] })
        // With no active default network, all three flags flip: not metered, not roaming, offline.
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).setDefaultNetworkActive(false)
        val offline = update("environment").value as Map<*, *>
        assertEquals(listOf(false, false, true), listOf("metered", "roaming", "offline").map { offline[it] })
    }

    @Test
    fun startDownloadSendsDownloadingVerifyingReady() {
        // A matching hash and size end in ready with all 3000 bytes counted.
        val status = download()
        assertEquals(listOf("ready", apk.size.toLong()), listOf(status["state"], status["downloaded"]))
        val states = events.events.map { stateOf(it) }
        assertEquals(0, states.indexOf("downloading"))
        // verifying must come after the first event, downloading, and before ready; the state list
        // is printed if the check fails.
        assertTrue(states.toString(), states.indexOf("verifying") in 1 until states.indexOf("ready"))
        assertArrayEquals(apk, File(dir, "update.apk").readBytes())
        // A ready download leaves a notification with tag aeria_app_update and id 7300.
        assertNotNull(notifications.getNotification("aeria_app_update", 7300))
    }

    @Test
    fun downloadRejectsBadArgumentsAndChecksumOrSizeMismatch() {
        // A wrong hash, a size one byte too large and a size one byte too small all fail with the
        // reason checksum.
        for ((sha, size) in listOf("0".repeat(64) to apk.size.toLong(), apkSha to apk.size + 1L, apkSha to apk.size - 1L)) {
            val status = download(sha, size)
            assertEquals("$size", listOf("failed", "checksum"), listOf(status["state"], status["reason"]))
            // A failed download leaves no file behind.
            assertTrue(dir.list().isNullOrEmpty())
        }
        val url = "http://127.0.0.1:${server.address.port}/app.apk"
        // A hash that is not 64 hex characters is refused with INVALID_ARGUMENT, with no download
        // started.
        assertEquals("INVALID_ARGUMENT", update("startDownload", mapOf("url" to url, "size" to 3000, "sha256" to "abc")).errorCode)
        // A size no device can hold is refused with STORAGE.
        assertEquals("STORAGE", update("startDownload", mapOf("url" to url, "size" to Long.MAX_VALUE, "sha256" to apkSha)).errorCode)
    }

    @Test
    fun statusCancelAndCleanup() {
        download()
        // Stray file that cleanup must remove while it keeps the ready update.apk.
        File(dir, "old.apk").writeText("stale")
        update("cleanup")
        assertEquals(listOf("update.apk"), dir.list()!!.toList())
        assertEquals("ready", status()["state"])

        // Cancel answers, emits idle, removes the notification and empties the directory.
        assertTrue(update("cancel").answered)
        assertEquals("idle", stateOf(events.events.last()))
        assertEquals("idle", status()["state"])
        assertNull(notifications.getNotification("aeria_app_update", 7300))
        assertTrue(dir.list().isNullOrEmpty())

        // A download no thread runs any more (the process stopped) reads as interrupted.
        UpdateManager.factory.from(app).store.setState("downloading")
        assertEquals(listOf("failed", "interrupted"), status().let { listOf(it["state"], it["reason"]) })
        // After a failure cleanup removes every file and session.
        File(dir, "update.apk").writeText("partial")
        // A leftover installer session, which the cleanup below must also remove.
        installer.createSession(PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        update("cleanup")
        assertTrue(dir.list().isNullOrEmpty())
        assertTrue(installer.mySessions.isEmpty())
    }

    @Test
    fun anUpdateCallThatThrowsACheckedExceptionStillAnswers() {
        val reply = Reply()
        // runUpdateCall has to catch a checked IOException as well as runtime exceptions and
        // answer with UPDATE_FAILED.
        controller.get().updateManager.runUpdateCall(reply) { throw java.io.IOException("disk") }
        idleUntil { reply.answered }
        assertEquals("UPDATE_FAILED", reply.errorCode)
    }

    @Test
    fun installCommitsASessionAndTheReceiverRecordsTheOutcome() {
        setVersion(41)
        download()
        // install from ready commits at once and reports installing.
        assertEquals("installing", installState())
        // The committed session's id is kept in the store's prefs under sessionId, and -1 is read
        // when it is absent.
        val session = UpdateManager.factory.from(app).store.prefs.getInt("sessionId", -1)
        assertNotNull(installer.getSessionInfo(session))
        // Committing the session caused an INSTALL_STATUS broadcast to be sent.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "fit.aeria.app.update.INSTALL_STATUS" })
        // The notification with id 7300 is removed once installing starts.
        assertNull(notifications.getNotification("aeria_app_update", 7300))

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action keeps the state installing, marks install as pending_user and starts
        // the confirm intent carried in EXTRA_INTENT.
        outcome(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        assertEquals(listOf("installing", "pending_user"), status().let { listOf(it["state"], it["install"]) })
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)

        // The version is raised before success so the outcome records 41 as from and 42 as to.
        setVersion(42)
        outcome(PackageInstaller.STATUS_SUCCESS)
        assertEquals("idle", status()["state"])
        // Success returns the state to idle and posts the notification with id 7302.
        assertNotNull(notifications.getNotification("aeria_app_update", 7302))
        assertEquals(mapOf("from" to 41L, "to" to 42L, "silent" to false), update("consumeUpdated").value)
        // consumeUpdated returns the record once; the second call gets null.
        assertNull(update("consumeUpdated").value)
    }

    @Test
    fun installRunsOnlyFromReadyAndOnceAtATime() {
        // With nothing downloaded, install stays idle and opens no session.
        assertEquals("idle", installState())
        assertTrue(installer.mySessions.isEmpty())
        download()
        assertEquals("installing", installState())
        // A second install, or a download, while installing starts nothing.
        assertEquals("installing", installState())
        // Still one session after the repeated install.
        assertEquals(1, installer.mySessions.size)
        val url = "http://127.0.0.1:${server.address.port}/app.apk"
        // startDownload while installing is refused with BUSY.
        assertEquals("BUSY", update("startDownload", mapOf("url" to url, "size" to 3000, "sha256" to apkSha)).errorCode)

        // A declined install can be retried from the same file; a rejected package cannot.
        outcome(PackageInstaller.STATUS_FAILURE_ABORTED)
        // An aborted install goes back to ready, so the next install commits again.
        assertEquals(listOf("ready", "aborted"), status().let { listOf(it["state"], it["reason"]) })
        assertEquals("installing", installState())
        outcome(PackageInstaller.STATUS_FAILURE_INVALID)
        assertEquals(listOf("failed", "invalid"), status().let { listOf(it["state"], it["reason"]) })
        // An invalid package leaves the state failed, and install from failed starts nothing.
        assertEquals("failed", installState())
    }

    @Test
    fun openInstallSettingsOpensUnknownSourcesElseAppDetails() {
        val activity = shadowOf(controller.get())
        // By default the unknown-sources settings screen opens for this package.
        assertTrue(update("openInstallSettings").answered)
        val opened = activity.nextStartedActivity
        assertEquals(listOf(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, "package:${app.packageName}"), listOf(opened.action, opened.dataString))

        // From here on only activities that resolve can start; nothing resolves the
        // unknown-sources screen, so the app details screen registered below opens instead.
        shadowOf(app).checkActivities(true)
        val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
        shadowOf(app.packageManager).addResolveInfoForIntent(
            details, ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" } },
        )
        assertTrue(update("openInstallSettings").answered)
        assertEquals(details.action, activity.nextStartedActivity.action)
    }

    @Test
    fun tapOnTheUpdateNotificationIsReportedOnce() {
        download()
        // The saved intent behind the notification's tap PendingIntent.
        val tap = shadowOf(notifications.getNotification("aeria_app_update", 7300).contentIntent).savedIntent
        // Reopened from the recents list: not a tap.
        controller.newIntent(Intent(tap).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY))
        // consumeLaunch is false, so the flagged intent recorded nothing.
        assertEquals(false, update("consumeLaunch").value)

        controller.newIntent(Intent(tap))
        shadowOf(Looper.getMainLooper()).idle()
        // A real tap emits an event with launch set to true.
        assertEquals(true, (events.events.last() as Map<*, *>)["launch"])
        assertEquals(true, update("consumeLaunch").value)
        // consumeLaunch clears the flag as it reads it, so it is true once and then false.
        assertEquals(false, update("consumeLaunch").value)
    }
}
