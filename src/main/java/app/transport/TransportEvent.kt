package app.transport

/** One event to store and upload; [transportName] is the log source it counts under. */
class TransportEvent(
    @JvmField val transportName: String,
    @JvmField val timestampMs: Long,
    @JvmField val payload: ByteArray,
)

/** Where an event goes: the backend by name, and its priority and extras. */
class TransportTarget(
    @JvmField val backendName: String,
    @JvmField val priority: Int = 0,
    @JvmField val extras: ByteArray? = null,
)
