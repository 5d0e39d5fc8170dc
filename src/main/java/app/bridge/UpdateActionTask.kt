/*
 * Runs one of several app-update actions chosen by a numeric code against the holder's updater:
 * posting a status snapshot, reporting install-source and signing facts, reporting network
 * conditions, recovering or resetting state, installing the downloaded APK, cleaning up files and
 * sessions, or reading a one-time summary of the last update. Results come back as maps, status
 * objects, Unit or null. Changes to the update store happen while manager.lock is held, and
 * notifyState is called only after the lock is released. Installing moves the store from "ready"
 * to "installing", streams the file into a PackageInstaller session, checks its digest and
 * commits; any failure puts the store back to "ready" with a reason.
 */
package app.bridge

import compat.InstallSessionCompat
import app.functions.ActionRunnable
import app.support.ApkTransfer
import app.support.UpdateCallbacks
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.util.Log
import fit.aeria.app.update.AppUpdateInstallReceiver
import java.io.IOException

/**
 * Runs one of the app update actions, selected by [kind], against [holder].
 */
class UpdateActionTask(val holder: AppUpdateManager, val kind: Int) : ActionRunnable {

    override operator fun invoke(): Any? {
        return when (kind) {
            0 -> {
                // If buildStatus throws or returns null, nothing is posted; the status is not
                // saved directly here but handed to the holder's handler inside a SaveSession.
                runCatching { holder.updater.buildStatus(null) }.getOrNull()
                    ?.let { holder.handler.post(SaveSession(holder, it, 0)) }
                return Unit
            }
            1 -> {
                val activity = holder.activity
                val mgr = holder.updater
                val pkgInfo = mgr.getInstalledPackageInfo(0)
                val context = mgr.context
                val pm = context.packageManager
                val sdk = Build.VERSION.SDK_INT

                // API 30+ reads getInstallSourceInfo, and only API 34+ has an update owner; older
                // releases use getInstallerPackageName. Any exception gives (null, null), which
                // later maps to installer "none" and updateOwnerIsOther false.
                val sourcePair = try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val info = pm.getInstallSourceInfo(context.packageName)
                        val owner = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) info.updateOwnerPackageName else null
                        Pair<String?, String?>(info.installingPackageName, owner)
                    } else {
                        Pair<String?, String?>(
                            pm.getInstallerPackageName(context.packageName), null
                        )
                    }
                } catch (_: Exception) {
                    Pair<String?, String?>(null, null)
                }
                val installerName = sourcePair.first
                val owner = sourcePair.second

                val code = mgr.getInstalledVersionCode()
                val verName = pkgInfo?.versionName ?: ""

                // The order of checks matters: a null or empty name gives "none" before any
                // comparison, and the app's own package gives "self" before the store and system
                // lists are checked.
                fun map(installer: String?): String = when {
                    installer.isNullOrEmpty() -> "none"
                    installer == activity.packageName -> "self"
                    installer == "com.android.vending" -> "play"
                    installer in InstallerSources.storeInstallers -> "store"
                    installer in InstallerSources.systemInstallers -> "system_installer"
                    else -> "other"
                }

                val bucket = map(installerName)

                val ownerPresent = !owner.isNullOrEmpty()
                // True only when an update owner is set and it is not this app. Below API 34 the
                // owner is always null, so this is false there.
                val ownerIsOther = (owner != activity.packageName) && ownerPresent

                // API 28+ asks for signing certificates, and older releases ask for signatures; if
                // the lookup returns null, the signer list is empty.
                val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    PackageManager.GET_SIGNING_CERTIFICATES
                } else
                    @Suppress("DEPRECATION") PackageManager.GET_SIGNATURES
                val pi = mgr.getInstalledPackageInfo(flags)
                val hashes = if (pi == null) emptyList<String>() else UpdateManager.getSignatureHashes(pi)

                // A SecurityException is reported as false, the same as not being allowed to
                // request installs.
                val canInstall = try {
                    pm.canRequestPackageInstalls()
                } catch (_: SecurityException) {
                    false
                }
                return mapOf(
                    "packageName" to activity.packageName,
                    "versionCode" to code,
                    "versionName" to verName,
                    "sdkInt" to sdk,
                    "installer" to bucket,
                    "updateOwnerIsOther" to ownerIsOther,
                    "signerSha256" to hashes,
                    "canRequestInstalls" to canInstall,
                    "abis" to Build.SUPPORTED_ABIS.toList(),
                )
            }
            2 -> {
                val activity = holder.activity
                val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                var activeNetwork: android.net.NetworkCapabilities? = null
                if (cm != null) {
                    try {
                        val net = cm.activeNetwork
                        if (net != null) {
                            activeNetwork = cm.getNetworkCapabilities(net)
                        }
                    } catch (_: SecurityException) {
                    }
                }
                // Offline needs a ConnectivityManager with no capabilities for the active network.
                // That includes having no active network or a SecurityException while reading it.
                // Without a manager at all, offline stays false.
                val offline = cm != null && activeNetwork == null

                // Metered is reported as false when offline or when there is no manager, so it is
                // never true without a usable network.
                val metered = if (offline || cm == null) false else try {
                    cm.isActiveNetworkMetered
                } catch (_: SecurityException) {
                    false
                }

                // True only for RESTRICT_BACKGROUND_STATUS_ENABLED. A whitelisted or disabled
                // status both count as false.
                val dataSaver = cm != null && cm.restrictBackgroundStatus == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED

                // With no capabilities, roaming is false. On API 28+ it is true when NOT_ROAMING
                // is missing. Older releases fall back to the deprecated NetworkInfo flag.
                val roaming: Boolean = when {
                    activeNetwork == null -> false
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ->
                        !activeNetwork.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING)
                    cm == null -> false
                    else -> {
                        @Suppress("DEPRECATION")
                        try {
                            cm.activeNetworkInfo?.isRoaming ?: false
                        } catch (_: SecurityException) {
                            false
                        }
                    }
                }
                return mapOf(
                    "metered" to metered,
                    "dataSaver" to dataSaver,
                    "roaming" to roaming,
                    "offline" to offline,
                    "allocatableBytes" to holder.updater.getAvailableSpace(),
                )
            }
            3 -> {
                val manager = holder.updater
                // Recovers the stored state first, so the returned status shows the recovered
                // state rather than what was stored before.
                manager.recoverState()
                return manager.buildStatus(null)
            }
            4 -> {
                val manager = holder.updater
                // The reset runs under the lock. The update notification (tag "aeria_app_update",
                // id 7300) is cancelled and listeners are notified after the lock is released.
                synchronized(manager.lock) {
                    manager.resetState()
                }
                manager.context.getSystemService(NotificationManager::class.java)
                    ?.cancel("aeria_app_update", 7300)
                UpdateManager.notifyState(manager)
                return null
            }
            5 -> {
                return runInstall()
            }
            6 -> {
                val manager = holder.updater
                synchronized(manager.lock) {
                    // Cleanup depends on the stored state. In any other state, such as
                    // "installing", no files or sessions are touched.
                    when (manager.store.readState()) {
                        "verifying", "downloading", "ready" -> {
                            manager.cleanupFiles(manager.getApkFile())
                            val install = manager.store.prefs.getString("install", "none") ?: "none"
                            // Keep the session while the system waits for the user to confirm it.
                            if (install != "pending_user") {
                                manager.abandonStaleSessions()
                            }
                        }
                        "failed", "idle" -> {
                            manager.cleanupFiles(null)
                            manager.abandonStaleSessions()
                        }
                        else -> {
                        }
                    }
                }
                return null
            }
            else -> {
                val prefs: SharedPreferences = holder.updater.store.prefs
                // Handles every code other than 0–6. The summary can be read only once: its keys
                // are removed with a synchronous commit, so the next call returns null. An
                // updatedTo of 0 or below means there is no summary.
                val updatedTo = prefs.getLong("updatedTo", 0L)
                val summary = if (updatedTo <= 0L) {
                    null
                } else {
                    Triple(prefs.getLong("updatedFrom", 0L), updatedTo, prefs.getBoolean("updatedSilent", false)).also {
                        prefs.edit().remove("updatedFrom").remove("updatedTo").remove("updatedSilent").commit()
                    }
                }
                // For example, stored values 41, 42 and false give {from=41, to=42, silent=false}.
                return summary?.let { mapOf("from" to it.first, "to" to it.second, "silent" to it.third) }
            }
        }
    }

    /**
     * Installs the APK from "ready". The first step runs under the lock and produces a plan of
     * (file, expected size, expected SHA-256). Streaming and committing then happen outside the
     * lock.
     */
    private fun runInstall(): Any? {
        val manager = holder.updater
        val plan = synchronized(manager.lock) {
            // The return inside the inline synchronized block leaves runInstall itself. Any state
            // other than "ready" returns the current status unchanged.
            if (manager.store.readState() != "ready") return manager.buildStatus(null)
            val file = manager.getApkFile()
            // A missing APK clears the store, and the listener gets the resulting status as well
            // as the caller.
            if (file == null || !file.isFile) {
                manager.store.clear()
                return manager.buildStatus(null).also { UpdateCallbacks.listener?.invoke(it) }
            }
            val size = manager.store.prefs.getLong("size", 0)
            val hash = manager.store.prefs.getString("sha256", "") ?: ""
            // Old sessions are abandoned before a new one is created. The starting version code is
            // recorded, userActionSeen is reset and the state becomes "installing", all before the
            // lock is released.
            manager.abandonStaleSessions()
            val versionCode = manager.getInstalledVersionCode()
            manager.store.prefs.edit().putLong("fromVersionCode", versionCode).commit()
            manager.store.prefs.edit().putBoolean("userActionSeen", false).commit()
            manager.store.setReason("none")
            manager.store.setState("installing")
            Triple(file, size, hash)
        }
        UpdateManager.notifyState(manager)

        val context = manager.context
        (context.getSystemService(NotificationManager::class.java))
            ?.cancel("aeria_app_update", 7300)

        val packageInstaller = context.packageManager.packageInstaller
        val sdk = Build.VERSION.SDK_INT

        // Stays -1 until createSession succeeds, which tells abandonAndReport whether there is a
        // session to abandon.
        var sessionId = -1
        try {
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                // The size comes from prefs and defaults to 0 when missing. The same value bounds
                // the copy and is checked in verify.
                setSize(plan.second)
                setInstallReason(PackageManager.INSTALL_REASON_USER)
                if (sdk >= Build.VERSION_CODES.S) {
                    InstallSessionCompat.applyPolicy(this)
                }
            }
            sessionId = packageInstaller.createSession(params)
            // The session id is saved before any bytes are written, so it is on record even if the
            // write fails.
            manager.store.setSessionId(sessionId)
            // The file is written as "base.apk" with the expected length, and fsync runs before
            // the output stream closes, so the data is on disk before verification and commit.
            packageInstaller.openSession(sessionId).use { s ->
                val digest = plan.first.inputStream().use { input ->
                    s.openWrite("base.apk", 0, plan.second).use { output ->
                        ApkTransfer.copy(input, output, plan.second).also { s.fsync(output) }
                    }
                }
                // On a digest or size mismatch the session is abandoned and the update fails with
                // reason "checksum". The return inside use still closes the session.
                if (!ApkTransfer.verify(digest, plan.second, plan.third)) {
                    s.abandon()
                    synchronized(manager.lock) { manager.fail("checksum", "none") }
                    UpdateManager.notifyState(manager)
                    return manager.buildStatus(null)
                }
                // The request code is the session id, so each session gets its own PendingIntent.
                // FLAG_MUTABLE on API 31+ lets the installer add result extras. The result arrives
                // later at AppUpdateInstallReceiver, so this method returns while the state is
                // still "installing".
                s.commit(
                    Intent(context, AppUpdateInstallReceiver::class.java)
                        .setAction("fit.aeria.app.update.INSTALL_STATUS")
                        .setPackage(context.packageName)
                        .let { intent ->
                            PendingIntent.getBroadcast(
                                context,
                                sessionId,
                                intent,
                                PendingIntent.FLAG_UPDATE_CURRENT or
                                    if (sdk >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
                            ).intentSender
                        }
                )
            }
        } catch (error: IOException) {
            // An IOException is reported as "storage", and any other RuntimeException as
            // "failure".
            return abandonAndReport(manager, packageInstaller, sessionId, error, "storage")
        } catch (error: RuntimeException) {
            return abandonAndReport(manager, packageInstaller, sessionId, error, "failure")
        }
        return manager.buildStatus(null)
    }

    /**
     * Abandons the session if one was created, ignoring errors while doing so. It clears the saved
     * id, records the reason and returns the state to "ready" so the install can be tried again,
     * then notifies listeners after the lock is released.
     */
    private fun abandonAndReport(
        manager: UpdateManager,
        packageInstaller: PackageInstaller,
        sessionId: Int,
        error: Exception,
        reason: String,
    ): Any? {
        Log.w("AeriaUpdate", "Install session failed", error)
        if (sessionId >= 0) {
            try {
                packageInstaller.abandonSession(sessionId)
            } catch (_: RuntimeException) {
            }
        }
        synchronized(manager.lock) {
            manager.store.setSessionId(-1)
            manager.store.setReason(reason)
            manager.store.setState("ready")
        }
        UpdateManager.notifyState(manager)
        return manager.buildStatus(null)
    }

}
