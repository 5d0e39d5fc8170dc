package app.reminders

object ReminderKinds {
    /** The reminder kinds a plan's entries name; a kind's index gives its notification id and alarm slot. */
    @JvmField val kinds = listOf("checkin", "streak", "comeback")

    /** Launch actions a notification tap may carry: reminders default to "compose", update notices to "open". */
    @JvmField val actions = setOf("compose", "open")

    /** Action ids that may be shown as notification buttons (snooze is handled on its own). */
    @JvmField val actionKinds = setOf("compose", "open")
}
