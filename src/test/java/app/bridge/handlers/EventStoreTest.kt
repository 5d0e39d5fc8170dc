/*
 * Checks a SQLite-backed event store through the dispatch paths that use it: scheduling a
 * transport event, scheduling stored contexts again, expiring old rows, and reading and resetting
 * drop metrics. Each test has one store whose clock reads the mutable `now` field, so a test can
 * move time forward between calls. It also has one work scheduler that records each request as a
 * backend/priority/attempt/force string. The `rows` helper queries the store's own database, so
 * assertions see exactly what was written. MultiCallbackHandler is driven by an integer kind, and
 * each test pairs a kind with the object that kind acts on.
 */
package app.bridge.handlers

import android.app.job.JobService
import app.store.sqlite.SqliteEventStore
import app.tasks.TaskDispatcher
import app.tasks2.DispatchTask
import app.tasks2.TransportScheduler
import app.transport.TransportEvent
import app.transport.TransportTarget
import app.uploader.EventUploader
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import eventstore.EventStore
import metrics.ClientMetrics
import metrics.DropReason
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import transport.WorkScheduler

@RunWith(RobolectricTestRunner::class)
class EventStoreTest {
    /**
     * The store reads this through its clock lambda on every call, so reassigning it changes the
     * time that later operations see.
     */
    private var now = 1_000_000L
    /**
     * Config carries the 600,000 ms retention the expiry test relies on, and the clock is a lambda
     * over `now` rather than a fixed value.
     */
    private val store = SqliteEventStore(RuntimeEnvironment.getApplication(), { now }, EventStore.Config(600_000L), null)
    private val scheduled = ArrayList<String>()
    /**
     * Each call appends one string. Backend "cct", priority 2, first attempt and no force gives
     * "cct/2/1/false", so the list shows both how many schedules happened and with which
     * arguments.
     */
    private val workScheduler = WorkScheduler { c, attempt, force -> scheduled += "${c.backendName}/${c.priority}/$attempt/$force" }

    /**
     * Returns every row of the query as a list of column strings read with getString, so numbers
     * compare as text such as "5"; `use` closes the cursor once the rows are copied.
     */
    private fun rows(sql: String): List<List<String?>> = store.openDatabase().rawQuery(sql, null).use { c ->
        buildList { while (c.moveToNext()) add((0 until c.columnCount).map { c.getString(it) }) }
    }

    @Test
    fun schedulingStoresTheDecoratedEventAndReschedulesStoredContexts() {
        // The backend decorates each event by appending byte 9 to its payload, so a one-byte
        // payload is stored with length 2; that is how the test tells the stored event is the
        // decorated one.
        val backend = EventUploader { TransportEvent(it.transportName, it.timestampMs, it.payload + 9) }
        val scheduler = TransportScheduler(mapOf("cct" to backend), store, workScheduler)
        val logged = ArrayList<String>()
        val outcomes = ArrayList<Exception?>()
        // Captures the scheduler logger's messages so the unknown-backend message can be compared
        // word for word.
        val handler = object : java.util.logging.Handler() {
            override fun publish(record: java.util.logging.LogRecord) { logged += record.message }
            override fun flush() {}
            override fun close() {}
        }
        TransportScheduler.LOGGER.addHandler(handler)
        // The handler is removed in finally so a failing dispatch cannot leave it attached to the
        // static logger for later tests.
        try {
            DispatchTask(scheduler, TransportTarget("cct", 2), { outcomes += it }, TransportEvent("log", 5, byteArrayOf(1))).run()
            // "nobody" has no backend in the map, so this dispatch reports an exception to its
            // callback and logs it, and nothing is stored or scheduled for it.
            DispatchTask(scheduler, TransportTarget("nobody"), { outcomes += it }, TransportEvent("log", 6, byteArrayOf(2))).run()
        } finally {
            TransportScheduler.LOGGER.removeHandler(handler)
        }
        // Only the first event reached the table: timestamp 5, with its payload grown from 1 to 2
        // bytes.
        assertEquals(listOf(listOf("log", "5", "2")), rows("SELECT transport_name, timestamp_ms, length(payload) FROM events"))
        assertEquals(listOf(listOf("cct", "2")), rows("SELECT backend_name, priority FROM transport_contexts"))
        assertEquals(listOf("cct/2/1/false"), scheduled)
        assertEquals(listOf("Transport backend 'nobody' is not registered"), logged)
        // The successful dispatch reports null, and the failed one reports the same message that
        // was logged.
        assertEquals(listOf(null, "Transport backend 'nobody' is not registered"), outcomes.map { it?.message })

        // Kind 3 hands every stored transport context to the scheduler again.
        scheduled.clear()
        // With the list cleared, the single entry shows that the one stored context was scheduled
        // again with the same attempt and force values.
        MultiCallbackHandler(3, PendingWorkScheduler(store, workScheduler)).runTask()
        assertEquals(listOf("cct/2/1/false"), scheduled)
    }

    @Test
    fun expiryDeletesOnlyOlderRowsAndCountsThemTooOldPerTransport() {
        // Rows are inserted straight into the table, bypassing the scheduler, so their timestamps
        // can be chosen freely.
        val db = store.openDatabase()
        for ((name, ts) in listOf("a" to 100_000L, "a" to 399_999L, "b" to 200_000L, "a" to 400_000L, "b" to 900_000L)) {
            db.execSQL("INSERT INTO events (transport_name, timestamp_ms) VALUES (?, ?)", arrayOf<Any>(name, ts))
        }
        // Gives "a" an existing count of 5, so the assertion shows that expiry adds to it rather
        // than replacing it.
        store.recordLogEventDropped(5, DropReason.MESSAGE_TOO_OLD, "a")

        // Retention 600,000 at time 1,000,000: rows before 400,000 expire.
        assertEquals(3, MultiCallbackHandler(1, store).runTask())
        // The row at exactly 400,000 survives, so only timestamps strictly below the cutoff are
        // deleted: a@100,000, a@399,999 and b@200,000 go.
        assertEquals(listOf(listOf("a", "400000"), listOf("b", "900000")), rows("SELECT transport_name, timestamp_ms FROM events ORDER BY _id"))
        // Drop counts add up per transport: "a" had 5 and lost 2 rows, giving 7, and "b" lost 1.
        // MESSAGE_TOO_OLD is stored as reason 1.
        assertEquals(
            listOf(listOf("a", "1", "7"), listOf("b", "1", "1")),
            rows("SELECT log_source, reason, events_dropped_count FROM log_event_dropped ORDER BY log_source"),
        )
    }

    @Test
    fun metricsReadGroupsBySourceAndResetClearsThemAndStampsTheUpload() {
        // Four records over two sources. The two MESSAGE_TOO_OLD records for "b" (4 and 1) must
        // merge into one count of 5, while "a" keeps one entry per reason.
        store.recordLogEventDropped(3, DropReason.MESSAGE_TOO_OLD, "a")
        store.recordLogEventDropped(2, DropReason.UNKNOWN, "a")
        store.recordLogEventDropped(4, DropReason.MESSAGE_TOO_OLD, "b")
        store.recordLogEventDropped(1, DropReason.MESSAGE_TOO_OLD, "b")

        // Kind 0 returns the metrics snapshot. Each source is reduced to a set of "reason=count"
        // strings, so the order within a source does not matter.
        fun read() = (MultiCallbackHandler(0, store).runTask() as ClientMetrics).logSourceMetrics
            .associate { s -> s.logSource to s.dropped.map { "${it.reason}=${it.count}" }.toSet() }
        assertEquals(mapOf("a" to setOf("MESSAGE_TOO_OLD=3", "UNKNOWN=2"), "b" to setOf("MESSAGE_TOO_OLD=5")), read())

        // Moving the clock before the reset lets the upload stamp be checked against a known
        // value.
        now = 2_000_000L
        MultiCallbackHandler(2, MetricsUploader(store)).runTask()
        assertEquals(emptyMap<String, Set<String>>(), read())
        // The reset stored the clock value at the moment of upload, 2,000,000.
        assertEquals(listOf(listOf("2000000")), rows("SELECT last_metrics_upload_ms FROM global_log_event_state"))
    }

    @Test
    fun finishedJobIsNotRescheduled() {
        val service = JobInfoSchedulerService()
        // Kind 1 with a null argument must still end the job, without asking the system to run it
        // again.
        TaskDispatcher(1, service, null).run()
        assertTrue(shadowOf(service as JobService).isJobFinished)
        assertFalse(shadowOf(service as JobService).isRescheduleNeeded)
    }
}
