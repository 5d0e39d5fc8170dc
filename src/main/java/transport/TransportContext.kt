package transport

/** One backend and priority whose stored events are uploaded together (a row of transport_contexts). */
class TransportContext(
    @JvmField val backendName: String,
    @JvmField val priority: Int,
    @JvmField val extras: ByteArray?,
)

/** Arranges an upload of [context]'s events; [force] schedules even when one is already pending. */
fun interface WorkScheduler {
    fun schedule(context: TransportContext, attempt: Int, force: Boolean)
}
