package app.logging

import app.analytics.Logger

object ErrorLogger {
    /** Logs [prefix], the error and [suffix] as one message, e.g. "Removing failed: java.io.IOException: x." */
    @JvmStatic
    fun logError(prefix: String, error: Throwable, suffix: Char, logger: Logger) {
        logger.log(prefix + error + suffix)
    }
}
