package app.fonts

import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import app.support.LoadCallback
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

/** Reads the font at [fontUri] on [executor], which must be set (under [lock]) before [load]. */
class FontLoader(private val context: Context, private val fontUri: Uri) {
    @JvmField
    val lock = Any()

    var executor: Executor? = null

    fun load(callback: FontLoadCallback) {
        val runOn = synchronized(lock) { checkNotNull(executor) { "No executor set" } }
        runOn.execute {
            try {
                val typeface = checkNotNull(context.contentResolver.openFileDescriptor(fontUri, "r")) { "No font at $fontUri" }
                    .use { Typeface.Builder(it.fileDescriptor).build() }
                callback.onLoaded(typeface)
            } catch (e: Throwable) {
                callback.onFailed(e)
            }
        }
    }
}

/** Passes the outcome on to [callback], then shuts down [executor], which only served this load. */
class FontLoadCallback(private val callback: LoadCallback, private val executor: ThreadPoolExecutor) : LoadCallback {
    override fun onLoaded(typeface: Typeface) {
        try {
            callback.onLoaded(typeface)
        } finally {
            executor.shutdown()
        }
    }

    override fun onFailed(error: Throwable) {
        try {
            callback.onFailed(error)
        } finally {
            executor.shutdown()
        }
    }
}
