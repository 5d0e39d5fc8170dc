package app.tasks2

import app.store.sqlite.SqliteEventStore
import app.uploader.EventUploader
import java.util.logging.Logger
import transport.WorkScheduler

/** Schedules events: the backend named by the target decorates them, and [guard] stores them. */
class TransportScheduler(
    @JvmField val backendRegistry: Map<String, EventUploader>,
    @JvmField val guard: SqliteEventStore,
    @JvmField val workScheduler: WorkScheduler,
) {
    companion object {
        @JvmField val LOGGER: Logger = Logger.getLogger(TransportScheduler::class.java.name)
    }
}
