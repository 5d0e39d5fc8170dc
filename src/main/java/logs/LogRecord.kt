package logs

/** Log severities with their OpenTelemetry numbers. */
enum class LogSeverity(@JvmField val number: Int, @JvmField val text: String) {
    TRACE(1, "TRACE"), DEBUG(5, "DEBUG"), INFO(9, "INFO"), WARN(13, "WARN"), ERROR(17, "ERROR"), FATAL(21, "FATAL"),
}

/** One captured log line and its context; null fields are left out of the logs payload. */
class LogRecord(
    @JvmField val severity: LogSeverity,
    @JvmField val body: String,
    @JvmField val timeUnixNano: Long,
    @JvmField val observedTimeUnixNano: Long = timeUnixNano,
    @JvmField val attributes: Map<String, Any?> = emptyMap(),
    @JvmField val featureFlags: Map<String, Any?> = emptyMap(),
    @JvmField val distinctId: String? = null,
    @JvmField val sessionId: String? = null,
    @JvmField val screenName: String? = null,
    @JvmField val appState: String? = null,
    @JvmField val traceId: String? = null,
    @JvmField val spanId: String? = null,
    @JvmField val flags: Number? = null,
)
