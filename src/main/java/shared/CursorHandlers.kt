/*
 * Turns a cursor over log_event_dropped rows into one ClientMetrics value. Kind 3 groups each
 * row's reason and count under its log source in sourceCounts, adds one SourceMetrics per source
 * to the builder's list, and builds ClientMetrics from the builder's other fields. Any other kind
 * throws.
 */
package shared

import android.database.Cursor
import com.google.firebase.messaging.z
import metrics.ClientMetrics
import metrics.DropReason

/** A cursor reader chosen by [kind]; kind 3 reads log_event_dropped rows into [ClientMetrics]. */
class CursorHandlers(
    @JvmField val store: Any?,
    @JvmField val sourceCounts: MutableMap<Any?, Any?>,
    @JvmField val builder: z,
    @JvmField val kind: Int,
) : (Cursor) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(cursor: Cursor): Any? = when (kind) {
        3 -> {
            // Rows are (log_source, reason, events_dropped_count), grouped here by source.
            while (cursor.moveToNext()) {
                // getOrPut makes a source's list on its first row. For example, rows (a,1,5) and
                // (a,0,2) give a: [MESSAGE_TOO_OLD 5, UNKNOWN 2]. Unknown reason numbers map to
                // UNKNOWN.
                val dropped = sourceCounts.getOrPut(cursor.getString(0)) { ArrayList<ClientMetrics.Dropped>() }
                    as MutableList<ClientMetrics.Dropped>
                dropped.add(ClientMetrics.Dropped(DropReason.of(cursor.getInt(1)), cursor.getLong(2)))
            }
            // The builder's list is made and stored only when it is null; an existing list keeps
            // its entries and is added to.
            val entries = builder.e ?: ArrayList<Any?>().also { builder.e = it }
            // Sources follow sourceCounts' iteration order.
            for ((source, dropped) in sourceCounts) {
                entries.add(ClientMetrics.SourceMetrics(source as String, dropped as List<ClientMetrics.Dropped>))
            }
            ClientMetrics(builder.d, entries as List<ClientMetrics.SourceMetrics>, builder.f, builder.c)
        }
        else -> throw IllegalArgumentException("Unknown cursor handler $kind")
    }
}
