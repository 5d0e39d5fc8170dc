// Stand-ins for the camera pipeline's thread, debug and duration helpers (outside code, not served).
package androidx.camera.camera2.pipe.core

import android.os.Process

object AndroidThreads {
    /** Runs [target] on the calling thread at [priority]. */
    @JvmStatic fun a(priority: Int, target: Runnable) {
        Process.setThreadPriority(priority)
        target.run()
    }
}

class TimestampNs(val value: Long)

class SystemTimeSource {
    fun now() = TimestampNs(System.nanoTime())
}

object Debug {
    val systemTimeSource = SystemTimeSource()
}

class DurationNs(val value: Long)
