package app.common

/** Handed in when an event is scheduled (see app.tasks2.DispatchTask); the scheduling itself does not call it. */
interface ScheduleCallback
