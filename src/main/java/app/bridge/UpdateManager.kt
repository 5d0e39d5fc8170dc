package app.bridge

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import app.support.ApkTransfer
import app.support.UpdateCallbacks
import app.support.UpdateNotifications
import app.util.UpdatePrefs
import java.io.File
import java.io.IOException
import java.io.InterruptedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The app update state (idle, downloading, verifying, ready, installing, failed), kept in
 * SharedPreferences, and the downloaded APK under filesDir/app_update.
 */
class UpdateManager private constructor(@JvmField val context: Context) {
    @JvmField val lock = Any()
    @JvmField val store = Store(context.getSharedPreferences("aeria_update", Context.MODE_PRIVATE))

    /** The running download; a cancel or a new start replaces it, which stops the old one. */
    @Volatile private var worker: Thread? = null
    @Volatile private var downloadedBytes = 0L

    class Store(@JvmField val prefs: SharedPreferences) {
        fun readState(): String = prefs.getString("state", "idle") ?: "idle"
        fun getStatus(): String = readState()
        fun setState(state: String) { prefs.edit().putString("state", state).commit() }
        fun setReason(reason: String) { prefs.edit().putString("reason", reason).commit() }
        fun setSessionId(id: Int) { prefs.edit().putInt("sessionId", id).commit() }

        /** Back to idle; the updatedFrom/updatedTo summary is kept for consumeUpdated. */
        fun clear() {
            val edit = prefs.edit()
            for (key in arrayOf("state", "reason", "sessionId", "size", "sha256", "install", "fromVersionCode", "userActionSeen")) {
                edit.remove(key)
            }
            edit.commit()
        }
    }

    /**
     * Starts downloading on a background thread and returns the status. [args]: "url" (http or
     * https), "size" (bytes) and "sha256" (hex) of the APK. Throws UpdateError with code
     * INVALID_ARGUMENT, BUSY (a download or install runs) or STORAGE (not enough space).
     * A size or digest mismatch ends in state failed with reason "checksum".
     */
    fun startUpdate(args: JSONObject): HashMap<String, Any?> {
        val url = args.optString("url")
        val size = args.optLong("size", 0L)
        val sha256 = args.optString("sha256").trim().lowercase()
        if (!(url.startsWith("http://") || url.startsWith("https://")) || size <= 0 || sha256.length != 64) {
            throw UpdateError("INVALID_ARGUMENT", "url, size and sha256 are required")
        }
        val file = getApkFile() ?: throw UpdateError("STORAGE", "No storage for the update")
        synchronized(lock) {
            if (store.readState() in setOf("downloading", "verifying", "installing")) {
                throw UpdateError("BUSY", "An update is already in progress")
            }
            cleanupFiles(null)
            if (getAvailableSpace() < size) throw UpdateError("STORAGE", "Not enough free space")
            store.clear()
            store.prefs.edit().putLong("size", size).putString("sha256", sha256).commit()
            downloadedBytes = 0L
            store.setState("downloading")
            val thread = Thread({ download(url, file, size, sha256) }, "app-update-download")
            worker = thread
            thread.start()
        }
        notifyState(this)
        return buildStatus(null)
    }

    private fun download(url: String, file: File, size: Long, sha256: String) {
        val self = Thread.currentThread()
        val ok = try {
            file.parentFile?.mkdirs()
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.connectTimeout = 15_000
            connection.readTimeout = 30_000
            try {
                if (connection.responseCode != HttpURLConnection.HTTP_OK) {
                    throw IOException("HTTP " + connection.responseCode)
                }
                val digest = connection.inputStream.use { input ->
                    file.outputStream().use { output ->
                        ApkTransfer.copy(input, output, size) {
                            if (worker !== self) throw InterruptedIOException("cancelled")
                            downloadedBytes = it
                        }
                    }
                }
                synchronized(lock) {
                    if (worker !== self) return
                    store.setState("verifying")
                }
                notifyState(this)
                ApkTransfer.verify(digest, size, sha256)
            } finally {
                connection.disconnect()
            }
        } catch (error: IOException) {
            if (worker !== self) return
            Log.w("AeriaUpdate", "Download failed", error)
            null
        }
        synchronized(lock) {
            if (worker !== self) return
            worker = null
            when (ok) {
                true -> {
                    store.setReason("none")
                    store.setState("ready")
                    // Posted under the lock and before the state goes out: a cancel either stops it or clears it.
                    val texts = UpdatePrefs(store.prefs)
                    UpdateNotifications.showUpdateNotification(
                        context, texts, 7300,
                        texts.getString("notifReady", "Update ready · Tap to install"),
                        UpdateNotifications.createLaunchPendingIntent(context, 7300, openUpdateAction = true),
                    )
                }
                false -> fail("checksum", "none")
                null -> fail("network", "none")
            }
            if (ok != true) file.delete()
        }
        notifyState(this)
    }

    /** The status polled while downloading. */
    fun read(): HashMap<String, Any?> = buildStatus(null)

    /** State, reason, install, total and downloaded bytes, plus [extra]. */
    fun buildStatus(extra: Map<String, Any?>?): HashMap<String, Any?> {
        val state = store.readState()
        val total = store.prefs.getLong("size", 0L)
        val status = hashMapOf<String, Any?>(
            "state" to state,
            "reason" to (store.prefs.getString("reason", "none") ?: "none"),
            "install" to (store.prefs.getString("install", "none") ?: "none"),
            "total" to total,
            "downloaded" to when (state) {
                "downloading" -> downloadedBytes
                "verifying", "ready", "installing" -> total
                else -> 0L
            },
        )
        if (extra != null) status.putAll(extra)
        return status
    }

    /** Mends a state left behind by a stopped process: a lost download, a missing file, a gone session. */
    fun recoverState() {
        synchronized(lock) {
            when (store.readState()) {
                "downloading", "verifying" -> if (worker?.isAlive != true) fail("interrupted", "none")
                "ready" -> if (getApkFile()?.isFile != true) store.clear()
                "installing" -> {
                    val id = store.prefs.getInt("sessionId", -1)
                    if (id < 0 || context.packageManager.packageInstaller.getSessionInfo(id) == null) {
                        store.setSessionId(-1)
                        if (getApkFile()?.isFile == true) store.setState("ready") else store.clear()
                    }
                }
            }
        }
    }

    /** Stops a running download, deletes the files and returns to idle (caller holds [lock]). */
    fun resetState() {
        worker = null
        cleanupFiles(null)
        store.clear()
    }

    fun fail(reason: String, install: String) {
        store.prefs.edit().putString("install", install).commit()
        store.setReason(reason)
        store.setState("failed")
    }

    fun getApkFile(): File? = File(File(context.filesDir, "app_update"), "update.apk")

    /** Deletes every update file except [keep]. */
    fun cleanupFiles(keep: File?) {
        File(context.filesDir, "app_update").listFiles()?.forEach { if (it != keep) it.delete() }
    }

    fun abandonStaleSessions() {
        val installer = context.packageManager.packageInstaller
        for (session in installer.mySessions) {
            try {
                installer.abandonSession(session.sessionId)
            } catch (_: RuntimeException) {
            }
        }
    }

    fun getInstalledPackageInfo(flags: Int): PackageInfo? = try {
        context.packageManager.getPackageInfo(context.packageName, flags)
    } catch (_: PackageManager.NameNotFoundException) {
        null
    }

    fun getInstalledVersionCode(): Long {
        val info = getInstalledPackageInfo(0) ?: return 0L
        @Suppress("DEPRECATION")
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    }

    fun getAvailableSpace(): Long = context.filesDir.usableSpace

    /** One manager per application context, shared by the update channel and the install receiver. */
    class Factory {
        private var instance: UpdateManager? = null

        @Synchronized
        fun from(context: Context): UpdateManager {
            val app = context.applicationContext ?: context
            return instance?.takeIf { it.context === app } ?: UpdateManager(app).also { instance = it }
        }
    }

    companion object {
        @JvmField val factory = Factory()

        /** SHA-256 (lower-case hex) of each signing certificate of [info]. */
        @JvmStatic
        fun getSignatureHashes(info: PackageInfo): List<String> {
            @Suppress("DEPRECATION")
            val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.signingInfo?.let { if (it.hasMultipleSigners()) it.apkContentsSigners else it.signingCertificateHistory }
            } else {
                info.signatures
            }
            return signatures.orEmpty().map { sig ->
                MessageDigest.getInstance("SHA-256").digest(sig.toByteArray()).joinToString("") { "%02x".format(it) }
            }
        }

        /** Tells the UpdateCallbacks listener the current status. */
        @JvmStatic
        fun notifyState(manager: UpdateManager) {
            UpdateCallbacks.listener?.invoke(manager.buildStatus(null))
        }
    }
}
