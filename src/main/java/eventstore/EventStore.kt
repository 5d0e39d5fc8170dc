package eventstore

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import metrics.DropReason

/**
 * The app's event store: a SQLite database holding stored events, the transport contexts they
 * upload through, dropped-event counts per log source and the time of the last metrics upload.
 */
open class EventStore(
    context: Context,
    @JvmField val clock: Clock,
    /** The store's settings. */
    @JvmField val eventStore: Config,
    name: String? = "event_store.db",
) : SQLiteOpenHelper(context, name, null, 1) {

    fun interface Clock {
        fun time(): Long
    }

    class Config(@JvmField val maxRetentionDurationMs: Long)

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE transport_contexts (_id INTEGER PRIMARY KEY, backend_name TEXT NOT NULL, " +
                "priority INTEGER NOT NULL, extras BLOB, UNIQUE (backend_name, priority))",
        )
        db.execSQL(
            "CREATE TABLE events (_id INTEGER PRIMARY KEY, transport_name TEXT NOT NULL, " +
                "timestamp_ms INTEGER NOT NULL, payload BLOB)",
        )
        db.execSQL("CREATE INDEX events_timestamp ON events (timestamp_ms)")
        db.execSQL(
            "CREATE TABLE log_event_dropped (log_source TEXT NOT NULL, reason INTEGER NOT NULL, " +
                "events_dropped_count INTEGER NOT NULL, PRIMARY KEY (log_source, reason))",
        )
        db.execSQL("CREATE TABLE global_log_event_state (last_metrics_upload_ms INTEGER NOT NULL)")
        db.execSQL("INSERT INTO global_log_event_state VALUES (?)", arrayOf<Any>(clock.time()))
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit

    fun openDatabase(): SQLiteDatabase = writableDatabase

    /** Adds [count] to the dropped total of [logSource] for [reason]. */
    fun recordLogEventDropped(count: Int, reason: DropReason, logSource: String) {
        val db = openDatabase()
        db.beginTransaction()
        try {
            val update = db.compileStatement(
                "UPDATE log_event_dropped SET events_dropped_count = events_dropped_count + ? " +
                    "WHERE log_source = ? AND reason = ?",
            )
            update.bindLong(1, count.toLong())
            update.bindString(2, logSource)
            update.bindLong(3, reason.number.toLong())
            if (update.executeUpdateDelete() == 0) {
                val row = ContentValues()
                row.put("log_source", logSource)
                row.put("reason", reason.number)
                row.put("events_dropped_count", count)
                db.insertOrThrow("log_event_dropped", null, row)
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /** Every stored transport context, read by [reader] (a cursor over backend_name, priority, extras). */
    fun loadTransportContexts(reader: (Cursor) -> Any?): Any? =
        withCursor(
            openDatabase().rawQuery("SELECT backend_name, priority, extras FROM transport_contexts", arrayOf<String>()),
            reader,
        )

    companion object {
        /** Runs [handler] on [cursor] and closes the cursor afterwards. */
        @JvmStatic
        fun withCursor(cursor: Cursor, handler: (Cursor) -> Any?): Any? = cursor.use { handler(it) }
    }
}
