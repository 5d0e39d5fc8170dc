package app.common

/** Told the outcome when an event is scheduled (see app.tasks2.DispatchTask): null on success, else the failure. */
fun interface ScheduleCallback {
    fun onSchedule(error: Exception?)
}
