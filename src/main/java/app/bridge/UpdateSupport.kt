package app.bridge

import app.functions.ActionRunnable

/** Runs [action] (kind 0) on the thread that runs this task, e.g. the update executor. */
class ActionTask(@JvmField val kind: Int, @JvmField val action: ActionRunnable) : Runnable {
    override fun run() {
        action.invoke()
    }
}

/** Runs [action] (kind 1) on the thread whose handler this task is posted to. */
class MainThreadTask(@JvmField val kind: Int, @JvmField val action: () -> Any?) : Runnable {
    override fun run() {
        action.invoke()
    }
}

/** Sends [status] (kind 0) to the update event sink, if Dart still listens. */
class SaveSession(
    @JvmField val manager: AppUpdateManager,
    @JvmField val status: Map<String, Any?>,
    @JvmField val kind: Int,
) : Runnable {
    override fun run() {
        manager.eventSink?.success(status)
    }
}

/**
 * Progress poller (also imported as ProgressPoller): reads the status on the update executor,
 * which posts it back as tasks2 DispatchTask kind 3; that one re-posts this poller while
 * AppUpdateManager.isDownloading().
 */
class UpdateCheckTask(private val manager: AppUpdateManager) : Runnable {
    override fun run() {
        manager.tryExecute(DispatchTask(0, this, manager))
    }
}

/** An expected update failure; [code] is the error code Dart receives. */
class UpdateError(@JvmField val code: String, message: String) : Exception(message)

/** Installer package names, by the bucket "info" reports. */
object InstallerSources {
    @JvmField val storeInstallers: Set<String> = setOf(
        "com.amazon.venezia",
        "com.sec.android.app.samsungapps",
        "com.huawei.appmarket",
        "com.xiaomi.market",
        "org.fdroid.fdroid",
        "com.aurora.store",
    )
    @JvmField val systemInstallers: Set<String> = setOf(
        "com.android.packageinstaller",
        "com.google.android.packageinstaller",
        "com.android.shell",
    )
}
