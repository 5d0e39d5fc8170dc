package app.store.sqlite

import android.content.Context
import eventstore.EventStore
import guard.GuardedTask

/** The SQLite event store that also guards work: each guarded task runs in one transaction. */
class SqliteEventStore(
    context: Context,
    clock: EventStore.Clock,
    config: EventStore.Config,
    name: String? = "event_store.db",
) : EventStore(context, clock, config, name) {

    /** Runs [task] in a transaction that commits only when the task returns. */
    fun runGuarded(task: GuardedTask): Any? {
        val db = openDatabase()
        db.beginTransaction()
        try {
            val result = task.runTask()
            db.setTransactionSuccessful()
            return result
        } finally {
            db.endTransaction()
        }
    }
}
