package app.analytics

import android.util.Log

/** Receives the analytics SDK's diagnostic messages. */
fun interface Logger {
    fun log(message: String)
}

/** Supplies the current time; set one on the config to replace the system clock. */
fun interface DateProvider {
    fun currentTimeMillis(): Long
}

/** Settings shared by the analytics client and the session recorder. */
open class AnalyticsConfig(@JvmField val apiKey: String, @JvmField val host: String) {
    @JvmField var logger: Logger = Logger { Log.d("Analytics", it) }
    @JvmField var dateProvider: DateProvider? = null
    /** The current session; [SessionReplaySupport.refresh] starts a new one. */
    @JvmField var sessionId: String? = null
}
