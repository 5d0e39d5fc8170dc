/*
 * Wraps Android logging so each message is written only when Log.isLoggable allows that level.
 * Every helper except logDebug uses the fixed "ServiceConnection" tag.
 */
package app.support

import android.util.Log

internal fun logError(message: String) {
    if (Log.isLoggable("ServiceConnection", Log.ERROR)) {
        Log.e("ServiceConnection", message)
    }
}

internal fun logWarning(message: String, e: Exception?) {
    if (Log.isLoggable("ServiceConnection", Log.WARN)) {
        Log.w("ServiceConnection", message, e)
    }
}

/**
 * The caller's tag is used both for the check and for the write.
 */
internal fun logDebug(tag: String?, message: String) {
    if (Log.isLoggable(tag, Log.DEBUG)) {
        Log.d(tag, message)
    }
}

internal fun logException(message: String?, e: Exception?) {
    if (Log.isLoggable("ServiceConnection", Log.ERROR)) {
        Log.e("ServiceConnection", message, e)
    }
}
