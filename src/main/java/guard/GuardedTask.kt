package guard

/** Work run inside the store's guard (one database transaction); see SqliteEventStore.runGuarded. */
fun interface GuardedTask {
    fun runTask(): Any?
}
