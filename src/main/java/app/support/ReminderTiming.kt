package app.support

import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject

object ReminderTiming {
    /** The entry's `fireAt` local date-time in epoch millis, or null when it is missing or unreadable. */
    fun fireTimeMillis(entry: JSONObject): Long? = try {
        LocalDateTime.parse(entry.optString("fireAt")).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
    } catch (e: RuntimeException) {
        null
    }

    /** How late the alarm may fire: the entry's `graceMinutes`, 15 by default. */
    fun graceMillis(entry: JSONObject): Long = entry.optLong("graceMinutes", 15) * 60_000L
}
