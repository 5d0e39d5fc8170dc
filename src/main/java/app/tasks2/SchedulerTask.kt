package app.tasks2

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import app.transport.TransportEvent
import app.transport.TransportTarget
import guard.GuardedTask
import transport.TransportContext

/** Guarded work for [scheduler]; kind 0 stores [event] for [target] and schedules its upload. */
class SchedulerTask(
    @JvmField val scheduler: TransportScheduler,
    @JvmField val target: TransportTarget,
    @JvmField val event: TransportEvent,
    @JvmField val kind: Int,
) : GuardedTask {
    override fun runTask(): Any? {
        when (kind) {
            0 -> {
                val db = scheduler.guard.openDatabase()
                val context = ContentValues()
                context.put("backend_name", target.backendName)
                context.put("priority", target.priority)
                context.put("extras", target.extras)
                db.insertWithOnConflict("transport_contexts", null, context, SQLiteDatabase.CONFLICT_IGNORE)
                val row = ContentValues()
                row.put("transport_name", event.transportName)
                row.put("timestamp_ms", event.timestampMs)
                row.put("payload", event.payload)
                val id = db.insertOrThrow("events", null, row)
                scheduler.workScheduler.schedule(TransportContext(target.backendName, target.priority, target.extras), 1, false)
                return id
            }
            else -> throw IllegalArgumentException("Unknown scheduler task $kind")
        }
    }
}
