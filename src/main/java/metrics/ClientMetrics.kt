package metrics

/** Dropped-event counts per log source, as read from log_event_dropped. */
class ClientMetrics(
    @JvmField val window: Any?,
    @JvmField val logSourceMetrics: List<SourceMetrics>,
    @JvmField val globalMetrics: Any?,
    @JvmField val appNamespace: Any?,
) {
    class SourceMetrics(@JvmField val logSource: String, @JvmField val dropped: List<Dropped>)

    class Dropped(@JvmField val reason: DropReason, @JvmField val count: Long)

    companion object {
        /** Read only so the class is initialised before a metrics read. */
        @JvmField val initToken = Any()
    }
}

/** Why events were dropped; [number] is the value stored in log_event_dropped.reason. */
enum class DropReason(@JvmField val number: Int) {
    UNKNOWN(0),
    MESSAGE_TOO_OLD(1);

    companion object {
        fun of(number: Int): DropReason = entries.firstOrNull { it.number == number } ?: UNKNOWN
    }
}
